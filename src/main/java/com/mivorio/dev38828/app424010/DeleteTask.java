/*
 * Runs File.delete on a background thread and hands the outcome to the callback on the main
 * thread.
 */
package com.mivorio.dev38828.app424010;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports back on it.
 */
public class DeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean ok);
    }

    private final DeleteCallback callback;

    public DeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // Counts as success when the file is gone either way; only the first path is used.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        callback.onDeleted(ok);
    }
}
