/*
 * Deletes the paths passed to execute() on a background thread and then reports one combined
 * result to the listener on the main thread.
 */
package com.miritix.rebeccamalope;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread; the listener gets true when every file was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteResultListener {
        void onDeleteResult(boolean result);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // With no paths the loop never runs and the result stays true.
        boolean deleted = true;
        for (String path : paths) {
            // &= does not short-circuit, so every path is tried even after a failure; one failed
            // delete, such as a file that does not exist, makes the whole result false.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        listener.onDeleteResult(result);
    }
}
