/*
 * Downloads an APK over HTTP and hands it to the system installer, all from a started service.
 * onStart reads the file name, app name, URL and option extras. If an already downloaded file is
 * the same package with a newer version, it is installed at once; otherwise DOWNLOAD_STARTED is
 * posted to the handler, which starts a worker thread. The worker streams the body to a file,
 * posting DOWNLOADING progress about once a second and then FINISHED or ERROR. The handler turns
 * each message into a broadcast and a notification update, and on every terminal state calls
 * stopSelf.
 */
package cn.ixrira.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;
import android.widget.Toast;

import cn.ixrira.SecurityHome;

import com.android.haitong.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpgradeService extends Service {
	/**
	 * Set true only when a DOWNLOADING message is handled, and cleared on error, finish and
	 * cancel. onStart ignores intents while it is true, and onDestroy cancels only when it is
	 * true. Being static, it outlives the service instance.
	 */
	public static boolean IsDownloading = false;
	/**
	 * Replaced by every accepted onStart from its extra, and names the download file both on the
	 * card and in private storage.
	 */
	public static String G_APK_NAME = "upgrade.apk";
	public static String G_APP_NAME = "易股宝";
	/**
	 * Progress, done and failed notifications all share this id, so each one replaces the one
	 * shown before it.
	 */
	private static final int NOTIFICATION_ID = 10;

	private NotificationManager mNotifyManager = null;
	private Notification mNotify = null;
	protected boolean mIsUpgrading = false;
	protected String mDownloadUrl = null;
	/**
	 * The defaults here apply only when an intent lacks the extra. onStart passes the current
	 * value as the default, so a value set by one intent carries over to later intents in the same
	 * instance.
	 */
	protected boolean mDownloadWebIfFail = true;
	protected boolean mInstallAfterFinished = true;

	/**
	 * Codes for messages that the worker thread posts to the handler, which handles them on the
	 * main thread.
	 */
	protected static final int DOWNLOAD_STARTED = 0;
	protected static final int DOWNLOAD_ERROR = 1;
	protected static final int DOWNLOAD_CANCEL = 2;
	protected static final int DOWNLOADING = 3;
	protected static final int DOWNLOAD_FINISHED = 4;

	public static final String EXTRA_INSTALL_AFTER_FINISHED = "extra_download_install_after_finished";
	public static final String EXTRA_DOWNLOAD_WEB_IF_FAIL = "extra_download_web_if_fail";
	public static final String EXTRA_DOWNLOAD_URL = "extra_download_url";
	public static final String EXTRA_DOWNLOAD_PROCESS_CURRENT = "extra_download_process_current";
	public static final String EXTRA_DOWNLOAD_PROCESS_TOTAL = "extra_download_total";
	public static final String EXTRA_DOWNLOAD_APKNAME = "extra_download_apkname";
	public static final String EXTRA_DOWNLOAD_APPNAME = "extra_download_appname";
	public static final String EXTRA_DOWNLOAD_ERROR = "extra_download_error";

	public static final String ACTION_DOWNLOAD_FINISHED = "action_download_finished";
	public static final String ACTION_DOWNLOAD_ERROR = "action_download_error";
	public static final String ACTION_DOWNLOAD_STARTED = "action_download_started";
	public static final String ACTION_DOWNLOADING = "action_downloading";
	public static final String ACTION_DOWNLOAD_CANCELED = "action_download_canceled";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		if (handler != null) {
			if (IsDownloading) {
				// The flag is set before the cancel is posted. When the disconnect in the cancel
				// case makes the worker's read fail, its catch then clears the flag instead of
				// posting DOWNLOAD_ERROR.
				mIsInterrupted = true;
				Message msg = new Message();
				msg.what = DOWNLOAD_CANCEL;
				handler.sendMessage(msg);
			}
		}
		super.onDestroy();
	}

	public void cancelNotification() {
		if (mNotifyManager != null) {
			mNotifyManager.cancel(NOTIFICATION_ID);
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// Intents that arrive during a download are dropped, and so is a null intent.
		if (intent != null && !IsDownloading) {
			G_APK_NAME = intent.getStringExtra(EXTRA_DOWNLOAD_APKNAME);
			G_APP_NAME = intent.getStringExtra(EXTRA_DOWNLOAD_APPNAME);
			mDownloadUrl = intent.getStringExtra(EXTRA_DOWNLOAD_URL);
			mDownloadWebIfFail = intent.getBooleanExtra(
					EXTRA_DOWNLOAD_WEB_IF_FAIL, mDownloadWebIfFail);
			mInstallAfterFinished = intent.getBooleanExtra(
					EXTRA_INSTALL_AFTER_FINISHED, mInstallAfterFinished);
			// An existing file is installed only if it has this app's package name and a newer
			// version. In every other case it is downloaded again over the same path.
			File downloadFile = getUninstallApkFile();
			// download the file anyway if not exist
			if (downloadFile.exists()) {
				PackageComparer comparer = new PackageComparer(this, downloadFile);
				// install directly if same and version is newer
				if (comparer.isTheSameApp(getPackageName())) {
					if (comparer.isVersionNewerThan(this, getPackageName())) {
						installApk(downloadFile);
					} else {
						startDownloadThread(mDownloadUrl);
					}
				} else {
					startDownloadThread(mDownloadUrl);
				}
			} else {
				startDownloadThread(mDownloadUrl);
			}
		}
	}

	/**
	 * 检查是否存在SDCard
	 */
	public boolean checkSDCard() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	public File getUninstallApkFile() {
		File file = null;
		if (checkSDCard()) {
			// On the card the name must be a bare file name, so the APK is always created directly
			// in the storage root.
			if (G_APK_NAME != null && (G_APK_NAME.indexOf(File.separatorChar) >= 0
					|| G_APK_NAME.equals("..") || G_APK_NAME.equals("."))) {
				throw new IllegalArgumentException("File " + G_APK_NAME
						+ " contains a path separator");
			}
			file = new File(Environment.getExternalStorageDirectory(),
					G_APK_NAME);
		} else {
			// Same location that openFileOutput writes to in getFileStreamPath's branch, so both
			// methods refer to one file.
			file = getFileStreamPath(G_APK_NAME);
		}
		return file;
	}

	public void delUninstallApkFile() {
		File downloadFile = getUninstallApkFile();
		if (downloadFile.exists()) {
			downloadFile.delete();
		}
	}

	public void showDownloadingNotifition(int curr, int total) {
		// A single ongoing notification with a custom layout is built lazily and reused on every
		// tick; only its progress bar and percentage text change.
		if (mNotifyManager == null) {
			mNotifyManager = (NotificationManager) this
					.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		if (mNotify == null) {
			mNotify = new Notification(R.drawable.icon_notification, G_APP_NAME
					+ "开始下载", System.currentTimeMillis());
			mNotify.flags = Notification.FLAG_ONGOING_EVENT;
			Intent intent = new Intent(this, SecurityHome.class);
			PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			mNotify.contentView = new RemoteViews(getPackageName(),
					R.layout.layout_notification);
			mNotify.contentIntent = pIntent;
		}
		int progress = 0;
		if (total != 0) {
			// curr is widened to long before multiplying so that the product cannot overflow int.
			// For example, 30,000,000 bytes times 100 exceeds the int range, but as a long divided
			// by a total of 40,000,000 it gives 75. A total of 0 leaves the progress at 0.
			progress = (int) ((long) curr * 100 / total);
		}
		mNotify.contentView.setProgressBar(R.id.pb_upgrade_progress, 100,
				progress, false);
		mNotify.contentView.setTextViewText(R.id.tv_upgrade_progressval,
				progress + "%");
		mNotifyManager.notify(NOTIFICATION_ID, mNotify);
	}

	public void showDownloadOkNotifition() {
		if (mNotifyManager == null) {
			mNotifyManager = (NotificationManager) this
					.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		Notification mOkNotify = new Notification(R.drawable.icon_notification,
				G_APP_NAME + "下载完成", System.currentTimeMillis());
		mOkNotify.flags = Notification.FLAG_AUTO_CANCEL;
		// Tapping opens the downloaded file with the package-archive MIME type, which launches the
		// installer. FLAG_AUTO_CANCEL removes the notification after the tap.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(getUninstallApkFile()),
				"application/vnd.android.package-archive");
		PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mOkNotify.setLatestEventInfo(this, G_APP_NAME, "点击安装", pIntent);
		mNotifyManager.notify(NOTIFICATION_ID, mOkNotify);
	}

	public void showDownloadFailedNotifition() {
		if (mNotifyManager == null) {
			mNotifyManager = (NotificationManager) this
					.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		Notification mFailedNotify = new Notification(
				R.drawable.icon_notification, G_APP_NAME + "下载失败",
				System.currentTimeMillis());
		mFailedNotify.flags = Notification.FLAG_AUTO_CANCEL;
		// Tapping restarts this service with the same URL, names and fallback flag. The
		// install-after flag is not included, so onStart falls back to the current field value.
		Intent intent = new Intent(this, UpgradeService.class);
		intent.putExtra(EXTRA_DOWNLOAD_URL, mDownloadUrl);
		intent.putExtra(EXTRA_DOWNLOAD_WEB_IF_FAIL, mDownloadWebIfFail);
		intent.putExtra(EXTRA_DOWNLOAD_APKNAME, G_APK_NAME);
		intent.putExtra(EXTRA_DOWNLOAD_APPNAME, G_APP_NAME);
		PendingIntent pIntent = PendingIntent.getService(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mFailedNotify.setLatestEventInfo(this, G_APP_NAME, "点击重试", pIntent);
		mNotifyManager.notify(NOTIFICATION_ID, mFailedNotify);
	}

	public void startDownloadThread(String url) {
		Toast.makeText(this, G_APP_NAME + "开始下载...", Toast.LENGTH_LONG).show();
		// The thread is not started here; posting DOWNLOAD_STARTED lets the handler send the
		// broadcast and start the worker on the main thread.
		Message msg = new Message();
		msg.what = DOWNLOAD_STARTED;
		handler.sendMessage(msg);
	}

	/**
	 * The handler is created during construction of the service, so handleMessage runs on that
	 * thread, where the toasts, notifications and stopSelf calls are made. The worker thread only
	 * posts messages.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case DOWNLOAD_ERROR:
				IsDownloading = false;
				// On failure the service either opens the URL in a browser and drops the progress
				// notification, or broadcasts the error and shows a retry notification. In both
				// cases the partial file is deleted and the service stops.
				if (mDownloadWebIfFail) {
					Toast.makeText(UpgradeService.this, "直接安装出现问题, 正在启用网页下载...", Toast.LENGTH_LONG).show();
					downloadApkFromNet();
					cancelNotification();
				} else {
					Intent intent = new Intent(ACTION_DOWNLOAD_ERROR);
					intent.putExtra(EXTRA_DOWNLOAD_ERROR, "下载安装包失败,请稍后再试！");
					sendBroadcast(intent);
					showDownloadFailedNotifition();
				}
				delUninstallApkFile();
				stopSelf();
				break;
			case DOWNLOAD_STARTED:
				Intent intent = new Intent(ACTION_DOWNLOAD_STARTED);
				UpgradeService.this.sendBroadcast(intent);
				downloadApk();// Go start new thread to download apk from server
				break;
			case DOWNLOAD_FINISHED:
				IsDownloading = false;
				Intent intent1 = new Intent(ACTION_DOWNLOAD_FINISHED);
				UpgradeService.this.sendBroadcast(intent1);
				cancelNotification();
				// Install is optional; the finished broadcast is sent either way, and the file is
				// kept on disk for later use by onStart.
				if (mInstallAfterFinished) {
					installApk(getUninstallApkFile());
				}
				stopSelf();
				break;
			case DOWNLOADING:
				IsDownloading = true;
				Intent intent2 = new Intent(ACTION_DOWNLOADING);
				intent2.putExtra(EXTRA_DOWNLOAD_PROCESS_CURRENT, msg.arg1);
				intent2.putExtra(EXTRA_DOWNLOAD_PROCESS_TOTAL, msg.arg2);
				UpgradeService.this.sendBroadcast(intent2);
				showDownloadingNotifition(msg.arg1, msg.arg2);
				break;
			case DOWNLOAD_CANCEL:
				IsDownloading = false;
				Intent intent3 = new Intent(ACTION_DOWNLOAD_CANCELED);
				UpgradeService.this.sendBroadcast(intent3);
				// The worker wrote this connection. Disconnecting it from the main thread ends the
				// worker's read, and the cancel flag keeps the worker from reporting the failure
				// as an error.
				if (mDownloadConn != null) {
					mDownloadConn.disconnect();
				}
				delUninstallApkFile();
				cancelNotification();
				stopSelf();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 如果下载失败, 直接拉起浏览器 从网上下载安装包
	 */
	protected void downloadApkFromNet() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mDownloadUrl));
		// The activity is started from a service context rather than from an activity, so it needs
		// a new task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * 创建一个普通的本地下载线程
	 */
	protected void downloadApk() {
		new Thread() {
			@Override
			public void run() {
				try {
					// 调用文件下载, 返回下载后的临时文件
					File file = getFileFromServer(mDownloadUrl);
					// null means only that the URL was empty.
					if (file != null) {
						// 延长3秒钟
						sleep(3000);
						// a file under 1 MB is treated as a failed download
						if (file.length() < 1024 * 1024) {
							Message msg = new Message();
							msg.what = DOWNLOAD_ERROR;
							handler.sendMessage(msg);
						} else {
							// 已经下载好，去通知用户吧
							Message msg = new Message();
							msg.what = DOWNLOAD_FINISHED;
							handler.sendMessage(msg);
						}
					} else {
						Message msg = new Message();
						msg.what = DOWNLOAD_ERROR;
						handler.sendMessage(msg);
					}
				} catch (IOException e) {
					// report an error unless the download was cancelled
					if (!mIsInterrupted) {
						Message msg = new Message();
						msg.what = DOWNLOAD_ERROR;
						handler.sendMessage(msg);
					} else {
						// The flag is reset so that a later download in the same instance reports
						// its errors normally.
						mIsInterrupted = false;
					}
				} catch (InterruptedException e) {
					// report an error unless the download was cancelled
					if (!mIsInterrupted) {
						Message msg = new Message();
						msg.what = DOWNLOAD_ERROR;
						handler.sendMessage(msg);
					} else {
						mIsInterrupted = false;
					}
				} catch (Exception e) {
					// Any other exception is printed and no message is posted.
					e.printStackTrace();
				}
			};
		}.start();
	}

	/**
	 * Set by the worker thread in getFileFromServer and read by the handler's cancel case.
	 */
	private HttpURLConnection mDownloadConn = null;
	/**
	 * Set by onDestroy just before a cancel is posted, and reset by the worker when it sees the
	 * flag.
	 */
	private boolean mIsInterrupted = false;

	/**
	 * download
	 * 
	 * @param path
	 * @return the downloaded file, or null if path is empty
	 * @throws Exception
	 */
	public File getFileFromServer(String path) throws Exception {
		if (path == null || path.length() == 0) {
			return null;
		}
		FileOutputStream fileOutputStream = null;
		File file = getUninstallApkFile();
		// 根据情况在sd卡或本地创建输出流
		if (checkSDCard()) {
			// The file on the card is opened for writing and truncated, so a new download replaces
			// any earlier file.
			fileOutputStream = new FileOutputStream(file);
		} else {
			fileOutputStream = openFileOutput(G_APK_NAME,
					Context.MODE_WORLD_READABLE);
		}
		URL url = new URL(path);
		mDownloadConn = (HttpURLConnection) url.openConnection();
		// 设置连接参数
		mDownloadConn.setConnectTimeout(5000);
		// -1 when the server sends no length. It is passed through unchanged as arg2 in every
		// progress message.
		int total = mDownloadConn.getContentLength();

		InputStream inputStream = mDownloadConn.getInputStream();
		BufferedInputStream bis = new BufferedInputStream(inputStream);
		byte[] buffer = new byte[1024];
		int len;
		int curr = 0;
		// Marks the last progress report. It is reset after each report, so progress messages are
		// at least one second apart.
		long time = System.currentTimeMillis();
		// First notify the progress at the first time
		Message msg = new Message();
		msg.what = DOWNLOADING;
		msg.arg1 = curr;
		msg.arg2 = total;
		handler.sendMessage(msg);
		// 写数据到文件
		while ((len = bis.read(buffer)) != -1) {
			fileOutputStream.write(buffer, 0, len);
			curr += len;
			// Notify the progress after each second
			if (System.currentTimeMillis() - time >= 1000) {
				Message msg1 = new Message();
				msg1.what = DOWNLOADING;
				msg1.arg1 = curr;
				msg1.arg2 = total;
				handler.sendMessage(msg1);
				time = System.currentTimeMillis();
			}
		}
		// The streams are closed only after the loop has finished; the worker then checks the
		// file's size.
		fileOutputStream.close();
		bis.close();
		inputStream.close();
		return file;
	}

	/**
	 * 安装一个apk文件
	 * 
	 * @param file
	 */
	protected void installApk(File file) {
		Intent intent = new Intent();
		// 执行动作
		intent.setAction(Intent.ACTION_VIEW);
		// 执行的数据类型
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		// The activity is started from a service context rather than from an activity, so it needs
		// a new task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
}
