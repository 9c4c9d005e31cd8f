/*
 * Turns a file in the app's private files folder back into an AudioCacheMap off the main thread
 * and reports the result by broadcast. The whole file is read into memory, handed to a Parcel with
 * unmarshall and rebuilt by AudioCacheMap.CREATOR. The file must therefore hold exactly the bytes
 * AudioCacheSaver wrote with Parcel.marshall. Both answers carry the requested filename back, so a
 * receiver can match the answer to its request.
 */
package com.welvetor.doaqunutmp3terbaruoffline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads FILENAME from the app's files folder back into an AudioCacheMap and answers with a LOADED
 * broadcast carrying it in AUDIO_CACHE, or with ERROR.
 */
public class AudioCacheLoader extends IntentService {

    private static final String AUDIO_CACHE_LOADER_LOADED_BROADCAST = "com.welvetor.doaqunutmp3terbaruoffline.AudioCacheLoader.broadcast.LOADED";
    private static final String AUDIO_CACHE_LOADER_ERROR_BROADCAST = "com.welvetor.doaqunutmp3terbaruoffline.AudioCacheLoader.broadcast.ERROR";

    private static final String AUDIO_CACHE_PARAM = "com.welvetor.doaqunutmp3terbaruoffline.extra.AUDIO_CACHE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(AudioCacheService.FILENAME_PARAM);
        // Starts as ERROR. The action switches to LOADED only once the map has been rebuilt and
        // attached, so any failure along the way leaves ERROR.
        final Intent broadcastIntent = new Intent(AUDIO_CACHE_LOADER_ERROR_BROADCAST);
        final Parcel parcel = Parcel.obtain();
        try (FileInputStream in = openFileInput(filename)) {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            // read returns -1 at end of file, which ends the loop. Each chunk is appended in
            // order, so the parcel sees the file's bytes unchanged.
            for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
                bytes.write(buffer, 0, count);
            }
            parcel.unmarshall(bytes.toByteArray(), 0, bytes.size());
            // unmarshall leaves the position at the end of the data, so reading before this rewind
            // would find nothing.
            parcel.setDataPosition(0);
            broadcastIntent.putExtra(AUDIO_CACHE_PARAM, AudioCacheMap.CREATOR.createFromParcel(parcel));
            broadcastIntent.setAction(AUDIO_CACHE_LOADER_LOADED_BROADCAST);
        } catch (IOException | RuntimeException e) {
            // a missing or unreadable file answers ERROR
        } finally {
            // Runs on success and on error alike, so the obtained parcel is always returned to the
            // pool.
            parcel.recycle();
        }

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.FILENAME_PARAM, filename);
        sendBroadcast(broadcastIntent);
    }
}
