package com.ixvira.mchennyemclyavirgem;

import android.os.AsyncTask;

/**
 * SKELETON: to be filled in (cache issue).
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteCallback {
        void onResult(boolean deleted);
    }

    FileDeleteTask(DeleteCallback callback) { }

    @Override
    protected Boolean doInBackground(String... paths) { return false; }
}
