/*
 * Contract for per-uri cache state: status, file path, progress and downloaded flag. It also gives
 * the cache folder and helpers that derive the final and partial file paths for a uri.
 */
package com.welvetor.doaqunutmp3terbaruoffline;

public interface CacheManager {

    /**
     * Called for status changes only. AudioCacheMap fires it from setStatus and setProgressStatus,
     * not from the other setters.
     */
    interface CacheListener {
        void onStatusChanged(String uri, CacheItem.CacheStatus status);
    }

    CacheItem getItem(String uri);

    String getCacheDirectory();

    void setListener(CacheListener listener);

    void setProgress(String uri, int percentage);

    void setProgressStatus(String uri, int percentage, CacheItem.CacheStatus status);

    void setStatus(String uri, CacheItem.CacheStatus status);

    void setFilePath(String uri, String path);

    void setDownloaded(String uri, boolean downloadStatus);

    boolean hasItem(String uri);

    boolean isCached(String uri);

    CacheItem.CacheStatus getStatus(String uri);

    String getFilePath(String uri);

    String getPartialPath(String uri);

    String getNewPath(String uri);
}
