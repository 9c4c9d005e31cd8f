/*
 * Fetches one uri into a local file off the main thread and reports each stage by broadcast. A
 * request is skipped when the target file already exists and OVERWRITE is false, yet it is still
 * answered with DOWNLOADED. Otherwise the response is checked for a 2xx code and an acceptable
 * content type, and DOWNLOADING is announced. The body is then streamed into a .part file beside
 * the target, which is renamed into place, so the target path only ever holds a complete download.
 * Every failure deletes the .part file and ends in one ERROR broadcast carrying the uri and a
 * message.
 */
package com.welvetor.doaqunutmp3terbaruoffline;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH off the main thread, through TO_PATH plus ".part", and answers
 * with DOWNLOADING, DOWNLOADED or ERROR broadcasts.
 */
public class FileDownloader extends IntentService {

    private static final String FILE_DOWNLOADER_DOWNLOADED_BROADCAST = "com.welvetor.doaqunutmp3terbaruoffline.FileDownloader.broadcast.DOWNLOADED";
    private static final String FILE_DOWNLOADER_DOWNLOADING_BROADCAST = "com.welvetor.doaqunutmp3terbaruoffline.FileDownloader.broadcast.DOWNLOADING";
    private static final String FILE_DOWNLOADER_ERROR_BROADCAST = "com.welvetor.doaqunutmp3terbaruoffline.FileDownloader.broadcast.ERROR";

    private static final String FROM_URI_PARAM = "com.welvetor.doaqunutmp3terbaruoffline.extra.FROM_URI";
    private static final String TO_PATH_PARAM = "com.welvetor.doaqunutmp3terbaruoffline.extra.TO_PATH";

    private static final String AUTOPLAY_PARAM = "com.welvetor.doaqunutmp3terbaruoffline.extra.AUTOPLAY";
    private static final String OVERWRITE_PARAM = "com.welvetor.doaqunutmp3terbaruoffline.extra.OVERWRITE";

    private static final String ACCEPT_HEADER_PARAM = "com.welvetor.doaqunutmp3terbaruoffline.extra.ACCEPT_HEADER";
    private static final String UNACCEPTABLE_MIME_TYPES_PARAM = "com.welvetor.doaqunutmp3terbaruoffline.extra.UNACCEPTABLE_MIME_TYPES";

    private static final String ERROR_MESSAGE_PARAM = "com.welvetor.doaqunutmp3terbaruoffline.extra.ERROR_MESSAGE";

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        final String uri = intent.getStringExtra(FROM_URI_PARAM);
        final String path = intent.getStringExtra(TO_PATH_PARAM);
        final File file = new File(path);
        // Uses the same naming as AudioCacheMap.getPartialPath, so the cache can find the partial
        // file for a uri.
        final File partial = new File(path + ".part");

        // With OVERWRITE set, an existing file is fetched again and replaced by the rename.
        if (!file.exists() || intent.getBooleanExtra(OVERWRITE_PARAM, false)) {
            URLConnection connection = null;
            try {
                connection = new URL(uri).openConnection();
                final String accept = intent.getStringExtra(ACCEPT_HEADER_PARAM);
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                // Only HTTP connections have a status code, so other schemes skip this check.
                // Asking for the code performs the request, so a 404 stops here before any byte is
                // written.
                if (connection instanceof HttpURLConnection) {
                    final int code = ((HttpURLConnection) connection).getResponseCode();
                    if (code < 200 || code >= 300) {
                        broadcastError(uri, "HTTP " + code + " for " + uri);
                        // The return still runs the finally block, which disconnects.
                        return;
                    }
                }
                final String contentType = connection.getContentType();
                final ArrayList<String> unacceptable = intent.getStringArrayListExtra(UNACCEPTABLE_MIME_TYPES_PARAM);
                // Only the media type is compared, so text/html; charset=utf-8 becomes text/html.
                // That value is lowercased but the list entries are not, so they must be given in
                // lowercase to match.
                if (contentType != null && unacceptable != null
                        && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                    broadcastError(uri, "Unacceptable content type " + contentType + " for " + uri);
                    return;
                }

                final Intent downloading = new Intent(FILE_DOWNLOADER_DOWNLOADING_BROADCAST);
                downloading.addCategory(Intent.CATEGORY_DEFAULT);
                downloading.putExtra(FROM_URI_PARAM, uri);
                downloading.putExtra(TO_PATH_PARAM, path);
                // Sent once the checks pass and before the body is read, so a receiver can mark
                // the uri as downloading.
                sendBroadcast(downloading);

                // Bytes go to the .part file, never to the target, so an interrupted copy leaves
                // no file at the final path.
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                    final byte[] buffer = new byte[8192];
                    for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
                        out.write(buffer, 0, count);
                    }
                }
                // renameTo reports failure by returning false. Turning that into an IOException
                // routes it through the same cleanup and ERROR answer.
                if (!partial.renameTo(file)) {
                    throw new IOException("Unable to rename " + partial + " to " + file);
                }
            } catch (IOException e) {
                partial.delete();
                broadcastError(uri, e.toString());
                return;
            } finally {
                if (connection instanceof HttpURLConnection) {
                    ((HttpURLConnection) connection).disconnect();
                }
            }
        }

        final Intent downloaded = new Intent(FILE_DOWNLOADER_DOWNLOADED_BROADCAST);
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        downloaded.putExtra(FROM_URI_PARAM, uri);
        downloaded.putExtra(TO_PATH_PARAM, path);
        // AUTOPLAY is passed on unchanged, including when the download was skipped, so the
        // receiver can decide whether to play.
        downloaded.putExtra(AUTOPLAY_PARAM, intent.getBooleanExtra(AUTOPLAY_PARAM, false));
        sendBroadcast(downloaded);
    }

    private void broadcastError(String uri, String message) {
        // ERROR carries no TO_PATH, so a receiver must look up the uri to find the path.
        final Intent error = new Intent(FILE_DOWNLOADER_ERROR_BROADCAST);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(FROM_URI_PARAM, uri);
        error.putExtra(ERROR_MESSAGE_PARAM, message);
        sendBroadcast(error);
    }
}
