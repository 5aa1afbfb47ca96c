/*
 * An unbound service that runs the DownloadManager queue. Each start gives the manager a listener
 * and asks it to download, and the service stops itself once the background run finishes.
 */
package com.fenrozo.recommend.download;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.fenrozo.recommend.util.Log;

public class DownloadService extends Service {
    private final String TAG = DownloadService.class.getSimpleName();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * startDownload does nothing while a run is active, so a repeated start only helps with links
     * queued before that run's loop empties.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        Log.d(TAG, "DownloadService onStart");
        DownloadManager downloadMgr = DownloadManager.getInstance(this);
        downloadMgr.setDownloadListener(mDownloadListener);
        downloadMgr.startDownload();
    }

    private final DownloadManager.DownloadListener mDownloadListener = new DownloadManager.DownloadListener() {
        @Override
        public void onDownloadTaskChange(DownloadManager.DownloadTask task) {
        }

        @Override
        public void onDownloadComplete() {
            // Called from onPostExecute after the queue is drained, which ends the service.
            stopSelf();
        }

        @Override
        public void onDownloadBegin() {
        }
    };
}
