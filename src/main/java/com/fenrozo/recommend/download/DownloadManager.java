/*
 * Downloads queued links to files in the background, shows a progress notification while each one
 * runs and a result notification afterwards, and opens the installer for finished APKs. Callers
 * add links with appendDownloadLink, then startDownloadService launches DownloadService, which
 * calls startDownload. startDownload runs one DownloadAsyncTask that drains the shared queue in
 * order on a background thread. Results reach the UI thread through publishProgress, and the
 * listener is told when the queue is empty. The singleton keeps its first context, the
 * notification manager and the progress RemoteViews in static fields that all these steps use.
 */
package com.fenrozo.recommend.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.fenrozo.recommend.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.http.HttpEntity;

public class DownloadManager extends WebServiceClient {
	private static final String TAG = DownloadManager.class.getSimpleName();
	private static DownloadManager sInstance;
	/**
	 * A concurrent queue, because links may be added on one thread while the background loop polls
	 * on another.
	 */
	private final Queue<DownloadTask> mDownloadTaskQueue = new ConcurrentLinkedQueue<DownloadTask>();
	private static NotificationManager sNotificationMgr;
	private static Context sContext;
	private static RemoteViews sDownloadViews;
	/**
	 * Non-null only while a background run is active, which stops a second run from starting.
	 */
	private DownloadAsyncTask mDownloadAsyncTask = null;
	private DownloadListener mDownloadListener;

	private DownloadManager(String url) {
		super(url);
	}

	private static final String APK_SUFFIX = ".apk";
	/**
	 * The progress notification is rebuilt only after more than this many new bytes, not for every
	 * buffer read.
	 */
	private static final int UPDATE_INTERVAL_BYTES = 100 * 1024;
	private static final int BUFFER_SIZE = 100 * 1024;

	/**
	 * Only the first call stores its context and creates the instance. Every call re-fetches the
	 * notification manager and rebuilds the progress RemoteViews from that stored context.
	 */
	public static DownloadManager getInstance(Context context) {
		if (null == sInstance) {
			sContext = context;
			sInstance = new DownloadManager("");
		}

		sNotificationMgr = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		sDownloadViews = buildDownloadViews();
		Log.setFilterLevel(-1);

		return sInstance;
	}

	/**
	 * The layout is found by name at runtime, so it must exist under this name in the app's layout
	 * resources.
	 */
	private static RemoteViews buildDownloadViews() {
		return new RemoteViews(sContext.getPackageName(),
				findLayoutIdByName("status_bar_ongoing_event_progress_bar"));
	}

	public void setDownloadListener(DownloadListener listener) {
		mDownloadListener = listener;
	}

	private File getDefaultSaveFolder() {
		return sContext.getFilesDir();
	}

	private void enqueueDownloadTask(DownloadTask task) {
		// Duplicate links are dropped, because DownloadTask equality compares links.
		if (!mDownloadTaskQueue.contains(task)) {
			mDownloadTaskQueue.add(task);
		}
	}

	private DownloadTask dequeueDownloadTask() {
		return mDownloadTaskQueue.poll();
	}

	private String getFileNameFromUrl(String downloadLink, boolean isApk) {
		String fileName;
		if (TextUtils.isEmpty(downloadLink)) {
			fileName = String.valueOf(System.currentTimeMillis());
			if (isApk) {
				fileName += APK_SUFFIX;
			}
		} else {
			int pos = downloadLink.lastIndexOf('?');
			if (pos > 0) {
				downloadLink = downloadLink.substring(0, pos);
			}
			int index = downloadLink.lastIndexOf("/");
			if (index != -1 && downloadLink.endsWith(APK_SUFFIX)) {
				fileName = downloadLink.substring(index + 1);
			} else {
				fileName = String.valueOf(System.currentTimeMillis());
				if (isApk) {
					fileName += APK_SUFFIX;
				}
			}
		}

		return fileName;
	}

	/**
	 * Empty links are ignored. With no target file, the task saves under the app's private files
	 * directory; otherwise the target's parent folders are created first.
	 */
	public void appendDownloadLink(String downloadLink, boolean isApk,
			File saveTo) {
		if (!TextUtils.isEmpty(downloadLink)) {
			DownloadTask task = new DownloadTask(downloadLink);
			task.setApkFile(isApk);
			if (saveTo == null) {
				task.setDownloadFile(sContext.getFileStreamPath(getFileNameFromUrl(downloadLink, isApk)));
			} else {
				final File parent = saveTo.getParentFile();
				if (!parent.exists()) {
					parent.mkdirs();
				}
				task.setDownloadFile(saveTo);
			}
			enqueueDownloadTask(task);
		}
	}

	/**
	 * Always passes a files-directory path, so the saveTo == null branch is never reached through
	 * this overload.
	 */
	public void appendDownloadLink(String downloadLink, boolean isApk) {
		 appendDownloadLink(downloadLink, isApk, sContext.getFileStreamPath(getFileNameFromUrl(downloadLink, isApk)));
	}

	public void startDownloadService() {
		// Without a connected network nothing starts, and queued tasks stay in the queue for a
		// later call.
		if (isNetworkAvailable(sContext)) {
			Intent intent = new Intent(sContext, DownloadService.class);
			sContext.startService(intent);
		} else {
			Log.d(TAG, "Network Error ,could not download");
		}
	}

	protected void startDownload() {
		// Only one background run exists at a time. Links queued during a run are picked up only
		// if the loop has not yet found the queue empty.
		if (mDownloadAsyncTask == null) {
			mDownloadAsyncTask = new DownloadAsyncTask();
			mDownloadAsyncTask.execute();
		}
	}

	public void installApk(File apkFile) {
		sContext.startActivity(getInstallIntent(apkFile));
	}

	/**
	 * Builds an ACTION_VIEW intent on a file Uri with the APK MIME type, which the system routes
	 * to the package installer.
	 */
	private Intent getInstallIntent(File apkFile) {
		Uri uri = Uri.fromFile(apkFile);
		Intent installIntent = new Intent(Intent.ACTION_VIEW);
		installIntent.setDataAndType(uri,
				"application/vnd.android.package-archive");
		return installIntent;
	}

	/**
	 * Uses the same id as the progress notification, so this replaces it with an auto-cancelling
	 * one whose text reflects success or failure. Tapping it fires the install intent for the
	 * downloaded file.
	 */
	private void updateCompleteNotification(DownloadTask task) {
		Notification notification = new Notification();
		notification.icon = android.R.drawable.stat_sys_download_done;
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		String content = "";
		if (task.getDownloadState() == DownloadTask.DOWNLOAD_STATE_SUCCESS) {
			content = "Download success";
		} else if (task.getDownloadState() == DownloadTask.DOWNLOAD_STATE_FAIL) {
			content = "Download fail";
		}
		notification.tickerText = task
				.getDownloadFile().getName() + " Download Complete!";
		notification.when = System.currentTimeMillis();
		Intent installIntent = getInstallIntent(task
				.getDownloadFile());
		PendingIntent pendingIntent = PendingIntent.getActivity(sContext, 0,
				installIntent, 0);
		notification.contentIntent = pendingIntent;
		notification.setLatestEventInfo(sContext, task
				.getDownloadFile().getName(), content,
				pendingIntent);
		sNotificationMgr.notify(task.getNotifyId(), notification);
	}

	/**
	 * Reuses the shared RemoteViews for the title, the percent bar and the percent text. The bar
	 * is indeterminate when the total size is zero or less.
	 */
	private void updateDownloadNotification(DownloadTask task) {
		Notification notification = new Notification();
		notification.icon = android.R.drawable.stat_sys_download;
		notification.flags = notification.flags | Notification.FLAG_ONGOING_EVENT;
		Intent intent = new Intent();
		notification.contentIntent = PendingIntent.getService(sContext, 0,
				intent, 0);
		sDownloadViews.setTextViewText(findViewIdByName("title"),
				task.mDownloadFile.getName());
		sDownloadViews.setProgressBar(findViewIdByName("progress_bar"),
				task.getMax(),
				task.getCurrentPercent(),
				task.mTotalBytes <= 0);

		sDownloadViews
				.setTextViewText(findViewIdByName("progress_text"), task.getPercentText());
		notification.contentView = sDownloadViews;
		sNotificationMgr.notify(task.getNotifyId(), notification);
	}

	/**
	 * getIdentifier returns 0 for a missing name, so -1 appears only if the lookup itself throws.
	 */
	private static int findLayoutIdByName(String name) {
		int id = -1;
		try {
			id = sContext.getResources().getIdentifier(name, "layout",
					sContext.getPackageName());
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Layout resource '" + name
					+ ".xml' not found,please be sure it has been add to your layout folder!");
		}

		return id;
	}

	private static int findViewIdByName(String name) {
		int id = -1;
		try {
			id = sContext.getResources().getIdentifier(name, "id",
					sContext.getPackageName());
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Layout resource '" + name
					+ ".xml' not found,please be sure it has been add to your layout folder!");
		}

		return id;
	}

	public boolean isDownloading() {
		return (mDownloadAsyncTask != null);
	}

	public void clearAllNotification() {
		sNotificationMgr.cancelAll();
	}

	public void clearNotification(int notificationId) {
		sNotificationMgr.cancel(notificationId);
	}

	/**
	 * Returns true as soon as any listed network is connected. Returns false when the connectivity
	 * service or its network list is null, or when a non-empty list has no connected network.
	 */
	public static boolean isNetworkAvailable(Context context) {
		boolean result = true;
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null) {
			Log.v(TAG, "network is not available");
			result = false;
		} else {
			NetworkInfo[] info = manager.getAllNetworkInfo();
			if (info == null) {
				result = false;
			} else {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						Log.v(TAG, "network is available");
						result = true;
						break;
					} else {
						result = false;
					}
				}

			}
		}
		return result;
	}

	/**
	 * One queued download. Its notification id is the link's hash code, so the same link always
	 * updates the same notification; an empty link leaves the id at 0.
	 */
	public class DownloadTask {

		public static final int DOWNLOAD_STATE_SUCCESS = 1;
		public static final int DOWNLOAD_STATE_FAIL = 2;
		public static final int DOWNLOAD_STATE_WAITING = 3;
		public static final int DOWNLOAD_STATE_ON_GOING = 4;

		private static final int MAX = 100;

		/**
		 * Tasks start as waiting; the background loop moves them to ongoing and then to success or
		 * fail.
		 */
		private int mDownloadState = DOWNLOAD_STATE_WAITING;
		public long mCurBytes;
		public long mTotalBytes;
		private String mDownloadLink;
		private File mDownloadFile;
		private int mNotifyId;
		private boolean isApkFile;

		public DownloadTask(String downloadLink) {
			mDownloadLink = downloadLink;
			if (!TextUtils.isEmpty(downloadLink)) {
				mNotifyId = downloadLink.hashCode();
			}
		}

		public String getDownloadLink() {
			return mDownloadLink;
		}

		public void setDownloadLink(String downloadLink) {
			mDownloadLink = downloadLink;
		}

		public int getDownloadState() {
			return mDownloadState;
		}

		public void setDownloadState(int state) {
			this.mDownloadState = state;
		}

		public File getDownloadFile() {
			return mDownloadFile;
		}

		public void setDownloadFile(File file) {
			mDownloadFile = file;
		}

		public int getNotifyId() {
			return mNotifyId;
		}

		public boolean isApkFile() {
			return isApkFile;
		}

		public void setApkFile(boolean isApk) {
			this.isApkFile = isApk;
		}

		public String getPercentText() {
			int percent = getCurrentPercent();
			return percent + "%";
		}

		public int getMax() {
			return MAX;
		}

		/**
		 * Integer percent of bytes read. For example, 51200 of 204800 gives 5120000 / 204800 = 25.
		 * A total of zero or less gives 0.
		 */
		public int getCurrentPercent() {
			int percent = 0;
			if (mCurBytes >= 0 && mTotalBytes > 0) {
				percent = (int) ((mCurBytes * 100) / mTotalBytes);
			}

			return percent;
		}

		/**
		 * Two tasks are equal only when both links are non-empty and match. Tasks with empty links
		 * are therefore never equal, and the queue's duplicate check lets them all in.
		 */
		@Override
		public boolean equals(Object o) {
			if (o != null && o instanceof DownloadTask) {
				DownloadTask p = (DownloadTask) o;
				if (!TextUtils.isEmpty(p.getDownloadLink())
						&& !TextUtils.isEmpty(mDownloadLink)) {
					return p.getDownloadLink().equals(mDownloadLink);
				}
			}

			return false;
		}
	}

	private class DownloadAsyncTask extends AsyncTask<Void, DownloadTask, Void> {
		@Override
		protected void onPreExecute() {
			if (mDownloadListener != null) {
				mDownloadListener.onDownloadBegin();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Each pass takes one task. A task with no entity, or one whose copy throws, ends with
			// state FAIL, its file deleted and a result published.
			while (!mDownloadTaskQueue.isEmpty()) {
				DownloadTask task = dequeueDownloadTask();
				task.setDownloadState(DownloadTask.DOWNLOAD_STATE_ON_GOING);
				updateDownloadNotification(task);
				Log.d(TAG, "Link = " + task.getDownloadLink() + ";saveTo = "
						+ task.getDownloadFile());

				// Removes any earlier copy at the target before the new download is written.
				if (task.getDownloadFile() != null
						&& task.getDownloadFile().exists()) {
					task.getDownloadFile().delete();
				}

				// getUrl is inherited from WebServiceClient; a null entity goes straight to the
				// failure steps below.
				HttpEntity entity = getUrl(task.getDownloadLink());
				byte[] buf = new byte[BUFFER_SIZE];
				long lastUpdateBytes = 0;
				int read = 0;
				if (entity != null) {
					InputStream is = null;
					FileOutputStream fos = null;
				    try {
						task.mTotalBytes = entity.getContentLength();
						is = decodeEntityAsStream(entity);
						// A target directly inside the app's files directory is opened through
						// openFileOutput by name; any other path is opened as a plain file stream.
						if (task.getDownloadFile().getParent()
								.equals(getDefaultSaveFolder().getAbsolutePath())) {
							Log.d(TAG, "read apk from phone storage");
							// private to this app; Android 7 and later refuse MODE_WORLD_READABLE
							fos = sContext.openFileOutput(
									task.getDownloadFile().getName(),
									Context.MODE_PRIVATE);
						} else {
							Log.d(TAG, "read apk from sd card");
							fos = new FileOutputStream(task.getDownloadFile());
						}
						// If each read fills the 102400-byte buffer, a 307200-byte body updates
						// the notification at 204800 bytes, the first point more than 102400 past
						// the last update. It updates again at 307200 because that equals the
						// total.
						while ((read = is.read(buf, 0, buf.length)) != -1) {
							fos.write(buf, 0, read);
							task.setDownloadState(DownloadTask.DOWNLOAD_STATE_ON_GOING);
							task.mCurBytes += read;
							if (task.mCurBytes - lastUpdateBytes > UPDATE_INTERVAL_BYTES
									|| task.mCurBytes == task.mTotalBytes) {
								Log.d(TAG, "read=" + read + ";Total = "
										+ task.mTotalBytes
										+ ";Current progress = "
										+ task.mCurBytes);
								updateDownloadNotification(task);
								lastUpdateBytes = task.mCurBytes;
							}
						}
						fos.close();
						is.close();
						// a length of -1 means the server gave none, so the whole stream counts
						if (task.mTotalBytes < 0 || task.mCurBytes == task.mTotalBytes) {
							task.setDownloadState(DownloadTask.DOWNLOAD_STATE_SUCCESS);
						} else {
							task.setDownloadState(DownloadTask.DOWNLOAD_STATE_FAIL);
							task.getDownloadFile().delete();
						}
						publishProgress(task);
						// Skips the failure steps below, which are shared by a null entity and by
						// an exception.
						continue;
				    } catch (Exception e) {
				        e.printStackTrace();
						closeQuietly(fos);
						closeQuietly(is);
					}
				}

				task.setDownloadState(DownloadTask.DOWNLOAD_STATE_FAIL);
				task.getDownloadFile().delete();
				publishProgress(task);
			}
			return null;
		}

		/**
		 * Runs on the UI thread for each published task. A successful APK opens the installer
		 * before its result notification is posted.
		 */
		@Override
		protected void onProgressUpdate(DownloadTask... values) {
			DownloadTask task = values[0];
			int state = task.getDownloadState();
			Log.d(TAG, "download state=" + task.getDownloadState()
					+ " ;Update Complete Notification");
			if (state == DownloadTask.DOWNLOAD_STATE_SUCCESS) {
				if (task.isApkFile()) {
					installApk(task.getDownloadFile());
				}
				updateCompleteNotification(task);
			} else if (state == DownloadTask.DOWNLOAD_STATE_FAIL) {
				updateCompleteNotification(task);
			}
		}

		/**
		 * Clearing the field lets the next startDownload begin a new run. The listener then lets
		 * DownloadService stop itself.
		 */
		@Override
		protected void onPostExecute(Void result) {
			mDownloadAsyncTask = null;
			if (mDownloadListener != null) {
				mDownloadListener.onDownloadComplete();
			}
		}

	}

	/**
	 * Close errors are swallowed so that cleanup after a failure cannot throw again.
	 */
	private static void closeQuietly(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * onDownloadBegin and onDownloadComplete are called on the UI thread at the start and end of a
	 * whole background run.
	 */
	public interface DownloadListener {
		public void onDownloadBegin();

		public void onDownloadComplete();

		public void onDownloadTaskChange(DownloadTask task);
	}
}
