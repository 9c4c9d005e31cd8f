package com.welvetor.doaqunutmp3terbaruoffline;

/**
 * One entry of the audio cache: its status, the local file path, the download progress and
 * whether the file is whole on disk.
 */
public class CacheItem {

    /**
     * AudioCacheMap saves these constants by name. Renaming one stops files saved under the old
     * name from loading.
     */
    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
    }

    /**
     * These defaults are what AudioCacheMap.getItem returns for an unknown uri. The fields are
     * package-private, so setters in this package write them directly.
     */
    CacheStatus status = CacheStatus.NONE;
    String filePath = "";
    int progress = 0;
    boolean downloaded = false;

    public static CacheItem empty() {
        return new CacheItem();
    }

    public final CacheStatus getStatus() {
        return status;
    }

    public final String getFilePath() {
        return filePath;
    }

    public final int getProgress() {
        return progress;
    }

    public final boolean isDownloaded() {
        return downloaded;
    }
}
