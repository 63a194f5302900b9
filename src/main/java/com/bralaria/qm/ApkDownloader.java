/*
 * Downloads an APK over HTTP on its own thread and saves it to external storage when mounted, or
 * else to the app's files directory. Progress is shown in a status-bar notification keyed by the
 * ad id. The constructor posts a "preparing" notification. run() then starts a one-second timer
 * that passes the shared progress and downFailed fields to progressHandler, which updates,
 * finalizes or removes the notification. After the file is written, onDownSucc records the package
 * and reports the download. down() then stores the finish time, opens the system installer and, if
 * the package is not yet present, schedules a periodic install check.
 */
package com.bralaria.qm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ApkDownloader extends Thread {
	private String apkUrl;
	private String downFilePath;
	private String appName;
	private String appIdDown;
	private String packageName;
	private String trackId;
	private Notification notification;
	private Notification startNotification;
	private NotificationManager notificationManager;
	private PendingIntent contentIntent;
	private PendingIntent startIntent;
	/**
	 * Percent downloaded: written by the download thread, read by the timer task and
	 * progressHandler. It is forced to 100 after the stream closes, which makes the next tick send
	 * the completion message.
	 */
	private int progress;
	private Context downloadContext;
	private String filesavepath = "";
	/**
	 * Flips on each timer tick so the progress text alternates between two and three trailing
	 * dots.
	 */
	boolean tmpCount = true;
	/**
	 * Set by either catch block in run(). The next timer tick then cancels the timer and has the
	 * notification removed.
	 */
	boolean downFailed = false;
	private String displayAdURLParams;
	private AppInstallHelper installHelper;
	private Timer timerDownLoadThread = new Timer();
	Handler mainHandler = new Handler();
	private Timer checkTimer;

	public ApkDownloader(Context context, String appurl, int appId,
			String appName, String packageName, String trackId,
			Notification notice, PendingIntent pendingIntent) {
		this.apkUrl = appurl;
		// The numeric id is kept as a string and parsed back with Integer.valueOf for every notify
		// and cancel call, so one notification slot per ad is reused from "preparing" to
		// completion.
		this.appIdDown = appId + "";
		displayAdURLParams = LegacyApiRequester.getURLParams();
		this.progress = 0;
		installHelper = new AppInstallHelper();
		this.appName = appName;
		this.packageName = packageName;
		this.downloadContext = context;
		this.trackId = trackId;
		this.notification = notice;
		this.contentIntent = pendingIntent;
		// Chooses the directory for the APK. openApk and the completion notification rebuild the
		// same path from filesavepath and appName, so all three must agree.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// 得到SD卡路径
			File sdcardDir = Environment.getExternalStorageDirectory();
			String path = sdcardDir.getAbsolutePath();
			filesavepath = path;
		} else {
			String path = downloadContext.getFilesDir().getPath();
			filesavepath = path;
		}
		startNotification = new Notification();
		startNotification.icon = android.R.drawable.stat_sys_download_done;
		startNotification.tickerText = "下载";
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// The intent names no target; it only supplies the PendingIntent that the preparing
		// notification requires.
		startIntent = PendingIntent.getActivity(downloadContext, 0, intent, 0);
		notificationManager = (NotificationManager) downloadContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		startNotification.setLatestEventInfo(downloadContext, "准备下载",
				"接收数据中,即将下载" + this.appName, startIntent);
		notificationManager.notify(Integer.valueOf(appIdDown).intValue(),
				startNotification);
	}

	final Runnable startToast = new Runnable() {
		public void run() {
			Toast.makeText(downloadContext, "应用已经开始下载",
					Toast.LENGTH_LONG).show();
		}
	};

	@Override
	public void run() {
		// Posted through mainHandler, which is bound to the thread that constructed this object,
		// because a Toast needs a thread with a Looper.
		mainHandler.post(startToast);
		// Ticks every 1000 ms starting at once. Each tick sends a what=0 progress update, then
		// what=1 once progress is 100 or what=2 once downFailed is set. The timer cancels itself
		// in either of those end cases.
		timerDownLoadThread.schedule(new TimerTask() {
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = 0;
				if (tmpCount) {
					tmpCount = false;
					msg.obj = progress + "..";
				} else {
					tmpCount = true;
					msg.obj = progress + "...";
				}
				progressHandler.sendMessage(msg);
				if (progress == 100) {
					msg.what = 1;
					timerDownLoadThread.cancel();
					progressHandler.sendEmptyMessage(1);
				}
				if (downFailed) {
					timerDownLoadThread.cancel();
					progressHandler.sendEmptyMessage(2);
				}
			}
		}, 0, 1000);
		// Marks the app as download-started and stamps the start time, both keyed by appName.
		StatsStore appStats = new StatsStore(this.downloadContext, "miapiAppStats");
		appStats.putInt("" + appName, 1);
		appStats.putLong(appName + "dStart", System.currentTimeMillis());
		HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(apkUrl);
		HttpResponse response;

		try {
			response = client.execute(get);
			HttpEntity entity = response.getEntity();
			long length = entity.getContentLength();
			InputStream is = entity.getContent();
			FileOutputStream fileOutputStream = null;
			if (is != null) {

				File file = new File(filesavepath + File.separator + appName
						+ ".apk");
				if (!file.exists()) {
					File filesDir = new File(downloadContext.getFilesDir()
							.getPath());
					filesDir.mkdirs();
				}
				// Opening and closing in append mode creates an empty appName.apk in the app's
				// private files directory; the downloaded bytes go to file on the next line.
				downloadContext.openFileOutput(appName + ".apk",
						Context.MODE_APPEND).close();
				fileOutputStream = new FileOutputStream(file);

				byte[] buf = new byte[1024];
				int ch = -1;
				int count = 0;
				while ((ch = is.read(buf)) != -1) {

					fileOutputStream.write(buf, 0, ch);
					count += ch;
					// The percentage comes from Content-Length, e.g. 51200 of 204800 bytes gives
					// 25. When the length is not positive, progress stays at 0 until it is forced
					// to 100 after the loop.
					if (length > 0) {
						progress = (int) (100.0f * count / length);
						if (progress < 0) {
						}
					}
				}
			}
			fileOutputStream.flush();
			if (fileOutputStream != null) {
				fileOutputStream.close();
			}
			// Forcing 100 lets the timer finish with the completion notification even when the
			// length was unknown.
			progress = 100;
			this.onDownSucc();
			this.down();
		}

		// 服务器返回异常
		catch (ClientProtocolException e) {
			downFailed = true;
		}
		catch (IOException e) {
			Log.i("IOException", "IOExceptiona upgrading");
			downFailed = true;
		}
	}

	private void onDownSucc() {
		// Stores the ad id under "ban" plus the package name.
		StatsStore bannerStore = new StatsStore(this.downloadContext, "miapibannerid");
		bannerStore.putValue("ban" + this.packageName, appIdDown);

		try {

			// Reports the finished download, appending the ad id and track id to the shared URL
			// parameters; any failure is only printed.
			StatConnector.connectToURL(
					"http://banner.stats.example/api/sdk/stat/downloaded?",
					displayAdURLParams + "&ad_id=" + appIdDown + "&track_id="
							+ trackId + "&from=banner" + "&");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void down() {
		StatsStore appStats = new StatsStore(this.downloadContext, "miapiAppStats");
		// PackageAddedReceiver reads this packageName+"dFinishTime" entry from the same store.
		appStats.putLong(this.packageName + "dFinishTime", System.currentTimeMillis());
		this.openApk();
		StatsStore ads = new StatsStore(this.downloadContext, "miapiads");
		// InstallCheckTask reports an activation only when this "in"+packageName flag is 1.
		ads.putInt("in" + packageName, 1);


	}

	/**
	 * Hands the saved file to the system package installer. If the package already exists, the
	 * install is reported at once. Otherwise a watch task is scheduled that first runs after 10 s
	 * and then every 20 s; it receives its own Timer so it can cancel itself.
	 */
	private void openApk() {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		String type = "application/vnd.android.package-archive";
		intent.setDataAndType(
				Uri.fromFile(new File(filesavepath + File.separator + appName
						+ ".apk")), type);
		this.downloadContext.startActivity(intent);
		boolean exists = AppInstallHelper.checkWhetherExists(this.downloadContext,
				this.packageName);

		if (exists) {

			this.installHelper.announceInstalledT(appIdDown, this.trackId);

		} else {
			checkTimer = new Timer();
			checkTimer.schedule(new InstallWatchTask(downloadContext, appName,
					appIdDown, this.trackId, checkTimer, this.packageName),
					10000, 20000);
		}
	}

	/**
	 * Runs on the thread that created this object. what=0 refreshes the percentage, what=1
	 * retargets the notification tap at the installer for the saved APK, and what=2 removes the
	 * notification.
	 */
	private Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:

				notification
						.setLatestEventInfo(
								downloadContext,
								"正在下载 " + appName + ".apk",
								"下载已经完成:" + progress + "%",
								contentIntent);
				notificationManager.notify(
						Integer.valueOf(appIdDown).intValue(), notification);
				break;
			case 1:
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				intent.setAction(android.content.Intent.ACTION_VIEW);
				String type = "application/vnd.android.package-archive";
				intent.setDataAndType(
						Uri.fromFile(new File(filesavepath + File.separator
								+ appName + ".apk")), type);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				contentIntent = PendingIntent.getActivity(downloadContext, 0,
						intent, 0);
				notification.setLatestEventInfo(downloadContext, "下载完成 "
						+ appName + ".apk", "下载已经完成:" + progress + "%",
						contentIntent);
				notificationManager.notify(
						Integer.valueOf(appIdDown).intValue(), notification);
				break;
			case 2:
				notificationManager.cancel(Integer.valueOf(appIdDown).intValue());
				break;
			}
		}
	};


}
