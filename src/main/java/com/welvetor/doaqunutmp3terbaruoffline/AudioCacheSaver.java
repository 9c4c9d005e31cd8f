/*
 * Saves an AudioCacheMap to a private file off the main thread. The map is written into a Parcel,
 * marshalled to bytes and written out in one call, in the layout AudioCacheLoader reads back. The
 * answer broadcast carries the filename so callers can match it to their request.
 */
package com.welvetor.doaqunutmp3terbaruoffline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap given in AUDIO_CACHE, marshalled from its Parcel, to FILENAME in the
 * app's files folder, and answers with a SAVED or ERROR broadcast.
 */
public class AudioCacheSaver extends IntentService {

    private static final String AUDIO_CACHE_SAVER_SAVED_BROADCAST = "com.welvetor.doaqunutmp3terbaruoffline.AudioCacheSaver.broadcast.SAVED";
    private static final String AUDIO_CACHE_SAVER_ERROR_BROADCAST = "com.welvetor.doaqunutmp3terbaruoffline.AudioCacheSaver.broadcast.ERROR";

    private static final String AUDIO_CACHE_PARAM = "com.welvetor.doaqunutmp3terbaruoffline.extra.AUDIO_CACHE";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(AudioCacheService.FILENAME_PARAM);
        final AudioCacheMap cache = intent.getParcelableExtra(AUDIO_CACHE_PARAM);
        final Parcel parcel = Parcel.obtain();
        // Stays ERROR unless the write completes. A missing map extra fails at writeToParcel and
        // is caught with the other failures.
        String action = AUDIO_CACHE_SAVER_ERROR_BROADCAST;
        // MODE_PRIVATE replaces any existing file of this name rather than appending to it.
        try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            cache.writeToParcel(parcel, 0);
            out.write(parcel.marshall());
            action = AUDIO_CACHE_SAVER_SAVED_BROADCAST;
        } catch (IOException | RuntimeException e) {
            // the file cannot be written: answers ERROR
        } finally {
            parcel.recycle();
        }

        final Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.FILENAME_PARAM, filename);
        sendBroadcast(broadcastIntent);
    }
}
