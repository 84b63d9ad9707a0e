/*
 * Deletes paths on a background thread and hands the combined outcome to a DeleteCallback on the
 * main thread.
 */
package com.ralronia.anashed2;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the given files in the background and reports on the main thread whether all went. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
  public interface DeleteCallback {
    void onComplete(boolean success);
  }

  private final DeleteCallback callback;

  public FileDeleteTask(DeleteCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    boolean success = true;
    // Every path is tried even after one fails; a missing file counts as a failure, and an empty
    // list gives true.
    for (String path : paths) {
      if (!new File(path).delete()) {
        success = false;
      }
    }
    return success;
  }

  @Override
  protected void onPostExecute(Boolean success) {
    callback.onComplete(success);
  }
}
