package com.welvetor.doaqunutmp3terbaruoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and tells the callback, on the main thread, whether it is
 * gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteFinished(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected final Boolean doInBackground(String... paths) {
        // Only the first path is used. An empty array throws here.
        final File file = new File(paths[0]);
        file.delete();
        // Success means the file is gone, not that delete returned true. A missing file counts as
        // deleted, and a directory with contents gives false.
        return !file.exists();
    }

    @Override
    protected final void onPostExecute(Boolean success) {
        callback.onDeleteFinished(success);
    }
}
