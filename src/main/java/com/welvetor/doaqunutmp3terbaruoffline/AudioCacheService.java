/*
 * Runs an Android service that tracks which audio URIs have local cached copies and drives the
 * work for them: downloads, file deletes, and saving or loading the whole cache map. The work
 * itself runs in separate FileDownloader, AudioCacheSaver and AudioCacheLoader services that this
 * one starts by intent. Their results come back as broadcasts, which three inner receivers turn
 * into cache updates and into this service's own broadcasts. Every status change the cache reports
 * is re-broadcast and passed to one optional listener. The saving and loading fields keep a load
 * from starting while a save is running.
 */
package com.welvetor.doaqunutmp3terbaruoffline;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Bound clients use this service as a CacheManager; every interface method forwards to the cache
 * field. When the cache is null, getters return a default (empty string, false, NONE or an empty
 * item) and setters do nothing.
 */
public class AudioCacheService extends Service implements CacheManager {

    /**
     * Sent by broadcastStatusChange for each status change the cache reports, with the status
     * under STATUS_PARAM and the URI under FILENAME_PARAM.
     */
    private static final String AUDIO_CACHE_STATUS_CHANGE_BROADCAST = "com.welvetor.doaqunutmp3terbaruoffline.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Sent by FileDownloaderReceiver after it updates the cache, so clients hear about download
     * progress from this service rather than from the downloader.
     */
    private static final String AUDIO_CACHE_DOWNLOADING_BROADCAST = "com.welvetor.doaqunutmp3terbaruoffline.AudioCache.broadcast.DOWNLOADING";
    private static final String AUDIO_CACHE_DOWNLOADED_BROADCAST = "com.welvetor.doaqunutmp3terbaruoffline.AudioCache.broadcast.DOWNLOADED";

    private static final String AUDIO_CACHE_ERROR_BROADCAST = "com.welvetor.doaqunutmp3terbaruoffline.AudioCache.broadcast.ERROR";

    /**
     * Sent by download when the URI is cached and its file still exists, so no download is
     * started.
     */
    private static final String AUDIO_CACHE_ALREADY_IN_CACHE_BROADCAST = "com.welvetor.doaqunutmp3terbaruoffline.AudioCache.broadcast.ALREADY_IN_CACHE";

    private static final String AUDIO_CACHE_CANCELLED_BROADCAST = "com.welvetor.doaqunutmp3terbaruoffline.AudioCache.broadcast.CANCELLED";
    private static final String AUDIO_CACHE_DELETED_BROADCAST = "com.welvetor.doaqunutmp3terbaruoffline.AudioCache.broadcast.DELETED";

    private static final String AUDIO_CACHE_SAVED_BROADCAST = "com.welvetor.doaqunutmp3terbaruoffline.AudioCache.broadcast.SAVED";
    private static final String AUDIO_CACHE_LOADED_BROADCAST = "com.welvetor.doaqunutmp3terbaruoffline.AudioCache.broadcast.LOADED";

    /**
     * Actions registered in onCreate for FileDownloaderReceiver, which maps each one to a cache
     * status.
     */
    private static final String FILE_DOWNLOADER_DOWNLOADED_BROADCAST = "com.welvetor.doaqunutmp3terbaruoffline.FileDownloader.broadcast.DOWNLOADED";
    private static final String FILE_DOWNLOADER_DOWNLOADING_BROADCAST = "com.welvetor.doaqunutmp3terbaruoffline.FileDownloader.broadcast.DOWNLOADING";
    private static final String FILE_DOWNLOADER_CANCELLED_BROADCAST = "com.welvetor.doaqunutmp3terbaruoffline.FileDownloader.broadcast.CANCELLED";
    private static final String FILE_DOWNLOADER_ERROR_BROADCAST = "com.welvetor.doaqunutmp3terbaruoffline.FileDownloader.broadcast.ERROR";

    /**
     * Results of a save started by saveCache; the receiver acts only on the one whose name matches
     * savingFileName.
     */
    private static final String AUDIO_CACHE_SAVER_SAVED_BROADCAST = "com.welvetor.doaqunutmp3terbaruoffline.AudioCacheSaver.broadcast.SAVED";
    private static final String AUDIO_CACHE_SAVER_CANCELLED_BROADCAST = "com.welvetor.doaqunutmp3terbaruoffline.AudioCacheSaver.broadcast.CANCELLED";
    private static final String AUDIO_CACHE_SAVER_ERROR_BROADCAST = "com.welvetor.doaqunutmp3terbaruoffline.AudioCacheSaver.broadcast.ERROR";

    /**
     * Results of a load started by loadCache; only the one whose name matches loadingFileName is
     * used.
     */
    private static final String AUDIO_CACHE_LOADER_LOADED_BROADCAST = "com.welvetor.doaqunutmp3terbaruoffline.AudioCacheLoader.broadcast.LOADED";
    private static final String AUDIO_CACHE_LOADER_CANCELLED_BROADCAST = "com.welvetor.doaqunutmp3terbaruoffline.AudioCacheLoader.broadcast.CANCELLED";
    private static final String AUDIO_CACHE_LOADER_ERROR_BROADCAST = "com.welvetor.doaqunutmp3terbaruoffline.AudioCacheLoader.broadcast.ERROR";

    /**
     * Extra keys used both in intents sent to the worker services and in broadcasts read back from
     * them, so the same key must be used on both sides.
     */
    private static final String FROM_URI_PARAM = "com.welvetor.doaqunutmp3terbaruoffline.extra.FROM_URI";
    private static final String TO_PATH_PARAM = "com.welvetor.doaqunutmp3terbaruoffline.extra.TO_PATH";

    private static final String AUTOPLAY_PARAM = "com.welvetor.doaqunutmp3terbaruoffline.extra.AUTOPLAY";
    private static final String OVERWRITE_PARAM = "com.welvetor.doaqunutmp3terbaruoffline.extra.OVERWRITE";

    private static final String ACCEPT_HEADER_PARAM = "com.welvetor.doaqunutmp3terbaruoffline.extra.ACCEPT_HEADER";
    private static final String UNACCEPTABLE_MIME_TYPES_PARAM = "com.welvetor.doaqunutmp3terbaruoffline.extra.UNACCEPTABLE_MIME_TYPES";

    private static final String FILE_PARAM = "com.welvetor.doaqunutmp3terbaruoffline.extra.FILE";
    private static final String STATUS_PARAM = "com.welvetor.doaqunutmp3terbaruoffline.extra.STATUS";
    private static final String ERROR_MESSAGE_PARAM = "com.welvetor.doaqunutmp3terbaruoffline.extra.ERROR_MESSAGE";

    /**
     * Public, so callers can name the cache file in SAVE and LOAD intents; status-change
     * broadcasts reuse this key for the URI.
     */
    public static final String FILENAME_PARAM = "com.welvetor.doaqunutmp3terbaruoffline.extra.FILENAME";

    /**
     * Used by onStartCommand when a SAVE or LOAD intent has no file name or an empty one.
     */
    private static final String DEFAULT_FILENAME = "com.welvetor.doaqunutmp3terbaruoffline_cache.dat";

    private static final String AUDIO_CACHE_PARAM = "com.welvetor.doaqunutmp3terbaruoffline.extra.AUDIO_CACHE";

    /**
     * Actions handled in onStartCommand; any other action falls through and does nothing.
     */
    public static final String ACTION_INIT = "com.welvetor.doaqunutmp3terbaruoffline.AudioCache.action.START";

    public static final String ACTION_SAVE_CACHE = "com.welvetor.doaqunutmp3terbaruoffline.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.welvetor.doaqunutmp3terbaruoffline.AudioCache.action.LOAD_CACHE";

    public static final String ACTION_SET_ITEM = "com.welvetor.doaqunutmp3terbaruoffline.AudioCache.action.SET_ITEM";

    public static final String ACTION_DOWNLOAD = "com.welvetor.doaqunutmp3terbaruoffline.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.welvetor.doaqunutmp3terbaruoffline.AudioCache.action.DELETE";

    /**
     * Name of the last file loaded by the loader receiver; onDestroy saves to it. While it is
     * still empty, that final save is skipped because saveCache rejects empty names.
     */
    String loadedFileName = "";
    /**
     * A load requested while a save was running; the saver receiver starts it once the save ends.
     * Only the latest request is kept.
     */
    String pendingLoadFileName = "";

    /**
     * The map that holds the items. The loader receiver replaces it with the map read from a file,
     * and onDestroy sets it to null.
     */
    CacheManager cache = new AudioCacheMap();

    /**
     * Outside listener, called after the status broadcast for each change.
     */
    private CacheManager.CacheListener listener;

    private final Handler handler = new Handler();

    public AudioCacheService() {

    }

    /**
     * Each bind returns a new ServiceBinder that wraps this service, so clients can call the
     * CacheManager methods directly.
     */
    @Override
    public final IBinder onBind(Intent intent) {

        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind, rather than onBind, when clients bind again
     * later.
     */
    @Override
    public final boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Sets up the cache and the three receivers before any onStartCommand runs. Each receiver is
     * registered only if its field is null, so a second call does not register it twice.
     */
    @Override
    public final void onCreate() {
        // AudioCacheMap.EMPTY is treated like null and replaced with a new map that can be
        // changed.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Bridge listener: each status change becomes a broadcast first and then a call to the
        // outside listener.
        cache.setListener(new CacheManager.CacheListener() {
            @Override
            public final void onStatusChanged(String uri, CacheItem.CacheStatus status) {
                broadcastStatusChange(uri, status);

                if (listener != null) {
                    listener.onStatusChanged(uri, status);
                }
            }
        });

        // Register the receivers for the downloader, saver and loader broadcasts
        if (downloaderReceiver == null) {
            // Broadcasts this class sends all add CATEGORY_DEFAULT. A filter matches an intent
            // only if it holds every category the intent has, so the filter adds DEFAULT as well.
            final IntentFilter filter = new IntentFilter(FILE_DOWNLOADER_DOWNLOADED_BROADCAST);
            filter.addAction(FILE_DOWNLOADER_DOWNLOADING_BROADCAST);
            filter.addAction(FILE_DOWNLOADER_CANCELLED_BROADCAST);
            filter.addAction(FILE_DOWNLOADER_ERROR_BROADCAST);

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerPrivateReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter(AUDIO_CACHE_SAVER_SAVED_BROADCAST);
            filter.addAction(AUDIO_CACHE_SAVER_CANCELLED_BROADCAST);
            filter.addAction(AUDIO_CACHE_SAVER_ERROR_BROADCAST);

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheService.AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerPrivateReceiver(saverReceiver, filter);
                // A new saver receiver starts with no save in progress, so saveCache and loadCache
                // are not blocked by an old name.
                saving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter(AUDIO_CACHE_LOADER_LOADED_BROADCAST);
            filter.addAction(AUDIO_CACHE_LOADER_CANCELLED_BROADCAST);
            filter.addAction(AUDIO_CACHE_LOADER_ERROR_BROADCAST);

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerPrivateReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    private void registerPrivateReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From Android 13 (TIRAMISU), a receiver registered at runtime must state whether it is
        // exported. RECEIVER_NOT_EXPORTED limits it to broadcasts from this app's own components.
        // Older versions take no flag; there the manifest's signature permission, which only this
        // app holds, keeps other apps' broadcasts out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    /**
     * START_NOT_STICKY: if the process is killed, the system does not restart the service just to
     * call this again with a null intent.
     */
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if (action.equals(ACTION_INIT)) {
            // nothing to do, the receivers are registered in onCreate
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // Example: a SAVE intent without FILENAME_PARAM saves to DEFAULT_FILENAME. LOAD below
            // uses the same rule, so the two actions read and write the same file by default.
            String filename = intent.getStringExtra(FILENAME_PARAM);
            if (filename == null || (filename.length() == 0)) {
                filename = DEFAULT_FILENAME;
            }

            saveCache(filename);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(FILENAME_PARAM);
            if (filename == null || (filename.length() == 0)) {
                filename = DEFAULT_FILENAME;
            }

            loadCache(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // not handled
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // Missing OVERWRITE and AUTOPLAY extras both default to false.
            download(intent.getStringExtra(FROM_URI_PARAM), intent.getBooleanExtra(OVERWRITE_PARAM, false), intent.getBooleanExtra(AUTOPLAY_PARAM, false));
        } else if (action.equals(ACTION_DELETE)) {
            deleteCachedFile(intent.getStringExtra(FROM_URI_PARAM));
        }
        return START_NOT_STICKY;
    }

    /**
     * Unregisters the receivers first, so no worker result changes state after this point. It then
     * clears savingFileName, so the final saveCache cannot be dropped as a repeat of a save
     * already running. Saving happens before the cache is set to null, because saveCache does
     * nothing without a cache.
     */
    @Override
    public final void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        saveCache(loadedFileName);
        // Detaches the bridge listener, so later status changes on this map object no longer
        // broadcast or call the outside listener.
        if (cache != null) {
            cache.setListener(null);
        }
        cache = null;
    }

    /**
     * Getters below return defaults instead of failing once onDestroy has set the cache to null.
     */
    @Override
    public final CacheItem getItem(String uri) {
        return (cache != null) ? cache.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirectory() {
        return (cache != null) ? cache.getCacheDirectory() : "";
    }

    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    /**
     * Setters below do nothing when the cache is null, for example for a late callback after
     * onDestroy.
     */
    @Override
    public final void setProgress(String uri, int percentage) {
        if (cache != null) {
            cache.setProgress(uri, percentage);
        }
    }

    @Override
    public final void setProgressStatus(String uri, int percentage, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setProgressStatus(uri, percentage, status);
        }
    }

    @Override
    public final void setStatus(String uri, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    @Override
    public final void setFilePath(String uri, String path) {
        if (cache != null) {
            cache.setFilePath(uri, path);
        }
    }

    @Override
    public final void setDownloaded(String uri, boolean downloadStatus) {
        if (cache != null) {
            cache.setDownloaded(uri, downloadStatus);
        }
    }

    /**
     * Returns true when a download was started or the file was already cached. It returns false
     * for a null or empty URI, a null cache, or no network; in those cases the item's status is
     * not changed.
     */
    public final boolean download(final String uri, boolean overWrite, final boolean autoplay) {
        boolean result = false;

        if (cache != null && uri != null && (uri.length() > 0)) {
            // Downloads when asked to overwrite, when the URI is not cached, or when it is cached
            // but its file is gone. Example: a cached item whose file was deleted outside the app
            // fails the exists() check, so it is downloaded again.
            if (overWrite || !cache.isCached(uri) ||
                    (cache.isCached(uri) && (!new File(cache.getFilePath(uri)).exists()))) {
                if (NetworkChecker.isAvailable()) {
                    result = true;
                    // Order matters here: status QUEUED first, then the directory is created and a
                    // new path is stored in the item. The intent then reads that path back from
                    // the cache as TO_PATH.
                    cache.setStatus(uri, CacheItem.CacheStatus.QUEUED);
                    (new File(cache.getCacheDirectory())).mkdirs(); // make sure cache path exists
                    final String tempPath = cache.getNewPath(uri);
                    cache.setFilePath(uri, tempPath);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra(FROM_URI_PARAM, uri);
                    intent.putExtra(TO_PATH_PARAM, cache.getFilePath(uri));
                    intent.putExtra(ACCEPT_HEADER_PARAM, "audio/*");
                    intent.putExtra(AUTOPLAY_PARAM, autoplay);
                    // The downloader always gets OVERWRITE false; whether to download again was
                    // already decided by the condition above.
                    intent.putExtra(OVERWRITE_PARAM, false);
                    ArrayList<String> unacceptable_mime_types = new ArrayList<String>();
                    unacceptable_mime_types.add("text/html");
                    intent.putStringArrayListExtra(UNACCEPTABLE_MIME_TYPES_PARAM, unacceptable_mime_types);

                    startService(intent);
                }
            } else { // in cache and downloaded
                result = true;
                cache.setStatus(uri, CacheItem.CacheStatus.READY);
                final String filepath = cache.getFilePath(uri);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(AUDIO_CACHE_ALREADY_IN_CACHE_BROADCAST);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(FROM_URI_PARAM, uri);
                broadcastIntent.putExtra(TO_PATH_PARAM, filepath);
                broadcastIntent.putExtra(AUTOPLAY_PARAM, autoplay);
                sendBroadcast(broadcastIntent);
            }
        }
        return result;
    }

    /**
     * Generic error broadcast with an empty FILE_PARAM, used when no error message is available.
     */
    final void broadcastError() {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AUDIO_CACHE_ERROR_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FILE_PARAM, "");
        sendBroadcast(broadcastIntent);
    }

    /**
     * The status goes out as the enum constant's name, for example "DOWNLOADED", and the URI goes
     * under FILENAME_PARAM.
     */
    final void broadcastStatusChange(final String uri, final CacheItem.CacheStatus status) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AUDIO_CACHE_STATUS_CHANGE_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(STATUS_PARAM, status.name());
        broadcastIntent.putExtra(AudioCacheService.FILENAME_PARAM, uri);
        sendBroadcast(broadcastIntent);
    }

    @Override
    public final boolean hasItem(String uri) {
        return (cache != null) ? cache.hasItem(uri) : false;
    }

    @Override
    public final boolean isCached(String uri) {
        return (cache != null) ? cache.isCached(uri) : false;
    }

    @Override
    public final CacheItem.CacheStatus getStatus(String uri) {
        return (cache != null) ? cache.getStatus(uri) : CacheItem.CacheStatus.NONE;
    }

    @Override
    public final String getFilePath(String uri) {
        return (cache != null) ? cache.getFilePath(uri) : "";
    }

    @Override
    public final String getPartialPath(String uri) {
        return (cache != null) ? cache.getPartialPath(uri) : "";
    }

    @Override
    public final String getNewPath(String uri) {
        return (cache != null) ? cache.getNewPath(uri) : "";
    }

    /**
     * Turns downloader broadcasts into cache updates and service broadcasts. Broadcasts for URIs
     * the current cache does not hold are ignored, including items dropped when a load replaced
     * the map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // This if stands apart from the chain below, but the actions are distinct strings, so
            // at most one branch runs per broadcast.
            if (FILE_DOWNLOADER_DOWNLOADING_BROADCAST.equals(action)) {
                final String uri = intent.getStringExtra(AudioCacheService.FROM_URI_PARAM);
                if (uri != null && uri.length() > 0) {
                    if (cache.hasItem(uri)) {
                        final String filepath = intent.getStringExtra(AudioCacheService.TO_PATH_PARAM);
                        cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);

                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(AUDIO_CACHE_DOWNLOADING_BROADCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(FROM_URI_PARAM, uri);
                        broadcastIntent.putExtra(TO_PATH_PARAM, filepath);
                        sendBroadcast(broadcastIntent);
                    }
                }
            }

            if (FILE_DOWNLOADER_DOWNLOADED_BROADCAST.equals(action)) {
                final String uri = intent.getStringExtra(AudioCacheService.FROM_URI_PARAM);
                if (uri != null && uri.length() > 0) {
                    if (cache.hasItem(uri)) {
                        final String filepath = intent.getStringExtra(AudioCacheService.TO_PATH_PARAM);
                        // The item is marked downloaded before its status changes, so anything
                        // reacting to the DOWNLOADED change already sees the item as downloaded.
                        cache.setDownloaded(uri, true);
                        cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                        final boolean autoplay = intent.getBooleanExtra(AUTOPLAY_PARAM, false);

                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(AUDIO_CACHE_DOWNLOADED_BROADCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(FROM_URI_PARAM, uri);
                        broadcastIntent.putExtra(TO_PATH_PARAM, filepath);
                        broadcastIntent.putExtra(AUTOPLAY_PARAM, autoplay);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if (FILE_DOWNLOADER_CANCELLED_BROADCAST.equals(action)) {
                final String uri = intent.getStringExtra(AudioCacheService.FROM_URI_PARAM);
                if (uri != null && uri.length() > 0) {
                    if (cache.hasItem(uri)) {
                        // A cancel only changes the status; the status-change broadcast is the
                        // only notice sent.
                        cache.setStatus(uri, CacheItem.CacheStatus.CANCELLED);
                    }
                }
            } else if (FILE_DOWNLOADER_ERROR_BROADCAST.equals(action)) {
                final String uri = intent.getStringExtra(AudioCacheService.FROM_URI_PARAM);
                if (uri != null && uri.length() > 0) {
                    if (cache.hasItem(uri)) {
                        cache.setStatus(uri, CacheItem.CacheStatus.ERROR);
                        // The downloader's message, if any, is sent on under FILE_PARAM; otherwise
                        // broadcastError sends the generic error.
                        final String error = intent.getStringExtra(ERROR_MESSAGE_PARAM);
                        if (error != null && error.length() > 0) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(AUDIO_CACHE_ERROR_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(FILE_PARAM, error);
                            sendBroadcast(broadcastIntent);
                        } else {
                            broadcastError();
                        }
                    }
                }
            }
        }
    }

    /**
     * Hands the whole map to AudioCacheSaver as a parcel, so the cache must be an AudioCacheMap or
     * the cast throws. A save to the name already being saved is dropped. A different name
     * replaces savingFileName, so the earlier save's result is then ignored by the saver receiver.
     */
    final void saveCache(String filename) {

        if (filename != null && filename.length() > 0 && cache != null && (!filename.equals(savingFileName))) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            intent.putExtra(AUDIO_CACHE_PARAM, (AudioCacheMap) cache);
            intent.putExtra(FILENAME_PARAM, filename);

            saving = true;
            savingFileName = filename;

            startService(intent);
        }
    }

    /**
     * Whatever the outcome (saved, cancelled or error), the save is marked finished and any
     * deferred load is started.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (AUDIO_CACHE_SAVER_SAVED_BROADCAST.equals(action)) {
                final String filename = intent.getStringExtra(FILENAME_PARAM);
                if (filename != null && filename.equals(savingFileName)) {

                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(AUDIO_CACHE_SAVED_BROADCAST);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(FILENAME_PARAM, filename);
                    sendBroadcast(broadcastIntent);

                    saving = false;
                    savingFileName = "";

                    // saving is cleared before this call. loadCache defers again while saving is
                    // true, so doing this the other way round would keep the load waiting forever.
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if (AUDIO_CACHE_SAVER_CANCELLED_BROADCAST.equals(action)) {
                final String filename = intent.getStringExtra(FILENAME_PARAM);
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);

                    saving = false;
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if (AUDIO_CACHE_SAVER_ERROR_BROADCAST.equals(action)) {
                final String filename = intent.getStringExtra(FILENAME_PARAM);
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();

                    saving = false;
                    savingFileName = "";

                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Example: while "a.dat" is being saved, loadCache("b.dat") only stores "b.dat" as pending.
     * When SAVED arrives for "a.dat", saving turns false and the receiver calls
     * loadCache("b.dat"), which starts the loader. A repeat request for the file already being
     * loaded is dropped.
     */
    final void loadCache(String filename) {
        if (saving) {
            // A load asked for while a save is in flight waits: the saver receiver starts it.
            pendingLoadFileName = filename;
            return;
        }
        if (filename != null && filename.length() > 0 && cache != null && (!filename.equals(loadingFileName))) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra(FILENAME_PARAM, filename);

            loading = true;
            loadingFileName = filename;

            startService(intent);
            // If this load was the deferred one, it is cleared so it will not start a second time.
            if (filename.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
            }
        }
    }

    /**
     * On LOADED, the map read from the file becomes the cache, and the matching request is marked
     * finished. Cancel and error only notify clients and leave the current cache as it is.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (AUDIO_CACHE_LOADER_LOADED_BROADCAST.equals(action)) {
                final String filename = intent.getStringExtra(FILENAME_PARAM);
                if (filename != null && filename.equals(loadingFileName)) {
                    loadedFileName = filename;
                    // Replaces the whole map, so items in memory that were not in the file are
                    // gone. Downloader broadcasts for those URIs are ignored from here on.
                    cache = (AudioCacheMap) intent.getParcelableExtra(AUDIO_CACHE_PARAM);
                    if (filename.equals(pendingLoadFileName)) {
                        pendingLoadFileName = "";
                    }
                    // The map rebuilt from the parcel is a new object, so the bridge listener set
                    // on the old map is attached again here.
                    cache.setListener(new CacheManager.CacheListener() {
                        @Override
                        public final void onStatusChanged(String uri, CacheItem.CacheStatus status) {
                            broadcastStatusChange(uri, status);
                            if (listener != null) {
                                listener.onStatusChanged(uri, status);
                            }
                        }
                    });

                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(AUDIO_CACHE_LOADED_BROADCAST);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(FILENAME_PARAM, filename);
                    sendBroadcast(broadcastIntent);

                    // The request is marked finished only after LOADED is broadcast.
                    loading = false;
                    loadingFileName = "";
                }
            } else if (AUDIO_CACHE_LOADER_CANCELLED_BROADCAST.equals(action)) {
                final String filename = intent.getStringExtra(FILENAME_PARAM);
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);

                    loading = false;
                    loadingFileName = "";
                }
            } else if (AUDIO_CACHE_LOADER_ERROR_BROADCAST.equals(action)) {
                final String filename = intent.getStringExtra(FILENAME_PARAM);
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();

                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Used for both a cancelled save and a cancelled load; the broadcast carries the file name,
     * not a URI.
     */
    final void broadcastCancelled(String filename) {

        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AUDIO_CACHE_CANCELLED_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.FILENAME_PARAM, filename);
        sendBroadcast(broadcastIntent);
    }

    /**
     * saving is true from saveCache until the saver receiver gets a result for savingFileName;
     * while it is true, loadCache defers.
     */
    private boolean saving = false;
    private boolean loading = false;
    private AudioCacheService.FileDownloaderReceiver downloaderReceiver;

    private AudioCacheService.AudioCacheSaverReceiver saverReceiver;

    /**
     * Name of the save currently running, or "" when none. It stays null until onCreate registers
     * the saver receiver.
     */
    private String savingFileName;

    private AudioCacheService.AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Name of the load currently running, or "" when none. loadCache compares against it to drop
     * repeats.
     */
    private String loadingFileName;

    /**
     * Returns true when the network is available and the URI is cached, even if no file is
     * deleted. With no network, or a URI that is not cached, nothing changes and the result is
     * false. A cached item with an empty path also returns true and changes nothing.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        boolean result = false;

        if (cache != null && fromUri != null && (fromUri.length() > 0)) {
            if (NetworkChecker.isAvailable()) {
                if (cache.isCached(fromUri)) {
                    result = true;
                    final String filePath = cache.getFilePath(fromUri);
                    if (filePath != null && filePath.length() > 0) {
                        if (new File(filePath).exists()) {

                            // FileDeleteTask deletes off the calling thread and reports through
                            // the callback. The DELETED broadcast is sent only on success, after
                            // the item is marked not downloaded and READY.
                            final FileDeleteTask task = new FileDeleteTask(
                                    new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleteFinished(boolean success) {
                                            if (success) {
                                                // The service's own setters skip a cache that
                                                // onDestroy has set to null while the task ran.
                                                setDownloaded(fromUri, false);
                                                setStatus(fromUri, CacheItem.CacheStatus.READY);

                                                final Intent broadcastIntent = new Intent();
                                                broadcastIntent.setAction(AUDIO_CACHE_DELETED_BROADCAST);
                                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                                broadcastIntent.putExtra(FROM_URI_PARAM, fromUri);
                                                broadcastIntent.putExtra(TO_PATH_PARAM, filePath);
                                                sendBroadcast(broadcastIntent);
                                            } else {
                                                // On failure, the message built from the string
                                                // resource and the path goes under
                                                // ERROR_MESSAGE_PARAM, and the URI goes under
                                                // FILE_PARAM.
                                                final String error = getString(R.string.unable_to_delete_file, filePath);
                                                {
                                                    final Intent broadcastIntent = new Intent();
                                                    broadcastIntent.setAction(AUDIO_CACHE_ERROR_BROADCAST);
                                                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                                    broadcastIntent.putExtra(ERROR_MESSAGE_PARAM, error);
                                                    broadcastIntent.putExtra(FILE_PARAM, fromUri);
                                                    sendBroadcast(broadcastIntent);
                                                }
                                            }
                                        }
                                    });
                            task.execute(filePath);
                        } else {
                            // The file is already missing, so the item is reset right away: no
                            // task is run and no DELETED broadcast is sent.
                            cache.setDownloaded(fromUri, false);
                            cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                        }
                    }
                }
            }
        }


        return result;
    }
}
