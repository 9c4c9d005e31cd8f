/*
 * Holds per-uri download state for the audio cache and can be flattened into a Parcel and rebuilt
 * from one. Reads go through getItem, which hands back a fresh default CacheItem for an unknown
 * uri without storing it. Every setter goes through item, which creates and stores the entry
 * first, so hasItem turns true only after a write. Only status changes reach the listener.
 * writeToParcel and CREATOR must keep the same field order, because AudioCacheSaver and
 * AudioCacheLoader store that byte layout in a file.
 */
package com.welvetor.doaqunutmp3terbaruoffline;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache: a map from uri to CacheItem, with the folder the files are kept in. It is
 * parcelled whole (folder and items, not the listener) to be saved and loaded.
 */
public class AudioCacheMap implements CacheManager, Parcelable {

    /**
     * A single shared instance built with the default constructor, so it uses the external cache
     * folder.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private static final String PACKAGE_NAME = "com.welvetor.doaqunutmp3terbaruoffline";

    /**
     * Set once at construction. A map rebuilt from a parcel keeps the folder it was saved with
     * rather than computing it again.
     */
    private final String cacheDirectory;

    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();

    private CacheListener listener;

    /**
     * No Context reaches here, so the folder is the app's own external cache folder, found from
     * the external storage directory.
     */
    public AudioCacheMap() {
        // For example, with external storage at /storage/emulated/0 this gives
        // /storage/emulated/0/Android/data/com.welvetor.doaqunutmp3terbaruoffline/cache.
        this(new File(Environment.getExternalStorageDirectory(), "Android/data/" + PACKAGE_NAME + "/cache").getPath());
    }

    private AudioCacheMap(String cacheDirectory) {
        this.cacheDirectory = cacheDirectory;
    }

    /**
     * Get-or-create: unlike getItem, this stores a new default entry for an unseen uri, so callers
     * can change the returned object in place.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public final CacheItem getItem(String uri) {
        final CacheItem item = items.get(uri);
        // The default returned for an unknown uri is not stored. Changes made to it are lost, and
        // hasItem stays false.
        return (item != null) ? item : CacheItem.empty();
    }

    @Override
    public final String getCacheDirectory() {
        return cacheDirectory;
    }

    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setProgress(String uri, int percentage) {
        item(uri).progress = percentage;
    }

    @Override
    public final void setProgressStatus(String uri, int percentage, CacheItem.CacheStatus status) {
        item(uri).progress = percentage;
        // Progress is written before setStatus, so a listener called from there already sees the
        // new percentage.
        setStatus(uri, status);
    }

    @Override
    public final void setStatus(String uri, CacheItem.CacheStatus status) {
        item(uri).status = status;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    @Override
    public final void setFilePath(String uri, String path) {
        item(uri).filePath = path;
    }

    @Override
    public final void setDownloaded(String uri, boolean downloadStatus) {
        item(uri).downloaded = downloadStatus;
    }

    @Override
    public final boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public final boolean isCached(String uri) {
        return getItem(uri).downloaded;
    }

    @Override
    public final CacheItem.CacheStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    @Override
    public final String getFilePath(String uri) {
        return getItem(uri).filePath;
    }

    /**
     * The name FileDownloader writes to until the file is whole.
     */
    @Override
    public final String getPartialPath(String uri) {
        final String path = getFilePath(uri);
        // Example: /cache/x.mp3 gives /cache/x.mp3.part, while a null or empty path gives an empty
        // string.
        return (path != null && path.length() > 0) ? path + ".part" : "";
    }

    /**
     * A path in the cache folder that no earlier call gave, keeping the uri's extension.
     */
    @Override
    public final String getNewPath(String uri) {
        final String name = Uri.parse(uri).getLastPathSegment();
        final int dot = (name != null) ? name.lastIndexOf('.') : -1;
        final String extension = (dot >= 0) ? name.substring(dot) : "";
        return new File(cacheDirectory, UUID.randomUUID() + extension).getPath();
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cacheDirectory);
        // The count is written first so the reader knows how many five-field records follow.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            // Status is stored by enum name. Renaming or removing a constant makes valueOf throw
            // when an older file is read back.
            dest.writeString(item.status.name());
            dest.writeString(item.filePath);
            dest.writeInt(item.progress);
            dest.writeInt(item.downloaded ? 1 : 0);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            final AudioCacheMap map = new AudioCacheMap(source.readString());
            // A count of zero or less yields an empty map. Going through item stores each record
            // under its uri key.
            for (int count = source.readInt(); count > 0; count--) {
                final CacheItem item = map.item(source.readString());
                item.status = CacheItem.CacheStatus.valueOf(source.readString());
                item.filePath = source.readString();
                item.progress = source.readInt();
                item.downloaded = source.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
