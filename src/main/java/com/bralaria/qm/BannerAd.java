/*
 * Fetches a banner ad over HTTP on a background thread, parses the JSON reply, and builds a plain
 * View whose background is the ad image. It then hands that View to the UDAN notifier. After each
 * fetch the shared timer field schedules a RefreshTimer, which calls getDisplayAd again, so
 * fetching repeats while autoRefresh is true. Building a view also sends a display stat carrying
 * the view's screen position and visibility. A click sends a click stat and, depending on the ad's
 * click_event, opens a download dialog or an in-app web page. The last ad id the server
 * acknowledged is kept in a StatsStore and sent with the next display report.
 */
package com.bralaria.qm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class BannerAd {

	private Context ctx;
	private StatConnector miapiURLConnection = null;
	private String miapidisplayad = "miapidisplayad";
	/**
	 * Set by getDisplayAd and reused by RefreshTimer, so every automatic refresh reports to the
	 * notifier of the most recent caller.
	 */
	private UDAN displayAdNotifier;
	/**
	 * Captured on each getDisplayAd call and reused as the base query string for the click and
	 * display stat requests.
	 */
	private String displayAdURLParams;
	/**
	 * Replaced on each successful parse; ondispsucc reads it from its own thread.
	 */
	View adView;
	Timer timer1;
	/**
	 * Holds the pending refresh timer; it is set to null whenever it is cancelled, so the null
	 * checks tell whether a refresh is scheduled.
	 */
	Timer timer;
	/**
	 * Set by getHttpBitmap to the cache directory plus the image URL's last path segment.
	 */
	private String TEMP_STORGE_PATH_FILE = null;
	/**
	 * Static, so turning refresh off affects every BannerAd instance.
	 */
	public static boolean autoRefresh = true;
	private static String TEMP_STORGE_PATH_DIR = "/miapi/";
	private NotificationManager notificationManager;

	public BannerAd(Context context) {
		ctx = context;
		miapiURLConnection = new StatConnector();
		IntentFilter mFilter = new IntentFilter(
				"android.intent.action.PACKAGE_ADDED");
		// Package broadcasts carry package: URIs, so without this data scheme the filter would not
		// match them.
		mFilter.addDataScheme("package");
		// Registers a new receiver each time a BannerAd is constructed.
		ctx.registerReceiver(new PackageAddedReceiver(ctx), mFilter);
		notificationManager = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);

	}

	private Timer timeThread = new Timer();
	private BannerAd miapiDisplayAdInstance = null;

	/**
	 * Returns at once; the request, parsing and notifier callbacks all run on a newly started
	 * thread, not the caller's thread.
	 */
	public void getDisplayAd(UDAN notifier) {

		displayAdNotifier = notifier;

		displayAdURLParams = LegacyApiRequester.getURLParams();
		new Thread(new Runnable() {
			@Override
			public void run() {

				boolean returnValue = false;
				String response = null;

				// The only difference between the two requests is the mode parameter, test or
				// deploy.
				if (LegacyApiRequester.testMode) {
					// test mode
					response = StatConnector.connectToURL("http://banner.api-host.example/api/sdk/ad/get?",
							displayAdURLParams + "&mode=test"
							+ "&from=banner" + "&");
				} else {
					// deploy mode
					response = StatConnector.connectToURL("http://banner.api-host.example/api/sdk/ad/get?",
							displayAdURLParams + "&mode=deploy"
							+ "&from=banner" + "&");
				}

				if (response == null || response.length() == 0) {
					displayAdNotifier.getDisplayAdResponseFailed("Network error.");
					// The retry delay is myrtime seconds when that is at least 8, otherwise 10
					// seconds; for example, myrtime 5 gives 10000 ms and myrtime 12 gives 12000
					// ms.
					if (autoRefresh && timer == null) {
						timer = new Timer();
						timer.schedule(new RefreshTimer(), MiApiConnect.myrtime >= 8 ? 1000 * MiApiConnect.myrtime : 10000);
					}
				} else {
					// Returns false when state is not success or when any field is missing or
					// malformed.
					returnValue = buildResponse(response);
					if (!returnValue) {
						displayAdNotifier.getDisplayAdResponseFailed("No ad to display.");
					}
				}

			}

		}).start();
	}

	/**
	 * Expects a top-level object with "state" and "data". "data" is read as a string and parsed
	 * again, so it may be a nested object or a JSON-encoded string. Any missing key throws
	 * JSONException and yields false. In every case the method still reaches the refresh
	 * scheduling below.
	 */
	private boolean buildResponse(String response) {
		boolean retValue = false;
		try {
			JSONObject obj = new JSONObject(response);
			String status = obj.getString("state");
			if (status.equalsIgnoreCase("success")) {

				JSONObject dataObj = new JSONObject(obj.getString("data"));

				String image_url = dataObj.getString("picture_url");
				final String adClickURL = dataObj.getString("target_url");
				final String appName = dataObj.getString("app_name");
				final String advertiseId = dataObj.getString("ad_id");
				// The value is unused; the call only requires the key to be present, since a
				// missing key throws and aborts the parse.
				dataObj.getInt("layout_format");
				final int adType = dataObj.getInt("click_event");
				final String trackId = dataObj.getString("track_id");
				final String mPackageName = dataObj.getString("package_name");

				// Ad and track ids are stored under keys built from the package name, so each
				// advertised package keeps its own pair.
				StatsStore banAdCache = new StatsStore(ctx, "miapibannerid");
				banAdCache.putValue("ban" + mPackageName, advertiseId);
				banAdCache.putValue("bant" + mPackageName, trackId);

				Bitmap bitmapImage = getHttpBitmap(image_url);
				adView = new View(ctx);
				ViewGroup.LayoutParams layout = null;
				// With no bitmap the view falls back to wrap-content width and a fixed height of
				// 50 pixels.
				if (bitmapImage == null) {
					layout = new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT, 50);
				} else {
					layout = new ViewGroup.LayoutParams(
							bitmapImage.getWidth(), bitmapImage.getHeight());
				}

				adView.setLayoutParams(layout);
				adView.setBackgroundDrawable(new BitmapDrawable(bitmapImage));

				// Started before the click listener is attached; the stat runs on its own thread
				// and reads adView from there.
				ondispsucc(advertiseId, trackId);

				adView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						onAdClicked(advertiseId, trackId);

						// click_event 2 shows the download dialog, 1 opens the target URL in
						// MiApiActivity, and any other value is only logged.
						if (adType == 2) {
							downFrUrl(adClickURL, appName, advertiseId,
									trackId, mPackageName);

						} else if (adType == 1) {
							jumpToUrl(adClickURL, appName, advertiseId, trackId);
						} else {
							MiLog.i("广告类型", "非跳转非打开网页");
						}

					}

					// Fire-and-forget; the server's reply is ignored.
					private void onAdClicked(final String advertiseId,
							final String trackId) {

						new Thread(new Runnable() {
							@Override
							public void run() {

								StatConnector.connectToURL(
										"http://banner.api-host.example/api/sdk/stat/clicked?",
										displayAdURLParams + "&ad_id="
												+ advertiseId + "&track_id="
												+ trackId + "&from=banner" + "&");

							}
						}).start();
					}

					private void jumpToUrl(String adClickURL, String appName,
							String advertiseId, String trackId) {
						if (adClickURL != null) {
							Intent intent = new Intent(ctx, MiApiActivity.class);
							// Needed because ctx may not be an Activity, and starting an activity
							// from a non-activity context requires a new task.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.putExtra(SdkConstants.includeUrlKey,
									adClickURL);
							ctx.startActivity(intent);
						}
					}
				});

				MiLog.i(miapidisplayad, "notify displayAdNotifier");
				displayAdNotifier.getDisplayAdResponse(adView);
				retValue = true;
			}
		} catch (JSONException e) {
			MiLog.i(miapidisplayad, "解析请求失败");
		}
		// Runs after both success and failure, so any pending timer is replaced by one fresh timer
		// with the same delay rule as in getDisplayAd.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (autoRefresh && timer == null) {
			timer = new Timer();
			if (MiApiConnect.myrtime >= 8) {
				timer.schedule(new RefreshTimer(), 1000 * MiApiConnect.myrtime);
			} else {
				timer.schedule(new RefreshTimer(), 10000);
			}
		}
		MiLog.i(miapidisplayad, "return: " + retValue);
		return retValue;
	}

	/**
	 * The dialog is built on AdView.ctx rather than ctx. Its window type is set to system alert so
	 * it can be shown without an activity window, which needs the system alert window permission.
	 */
	private void downFrUrl(final String adClickURL, final String appName,
			final String advertiseId, final String trackId,
			final String packageName) {
		if (adClickURL != null) {

			Dialog dialog = new AlertDialog.Builder(AdView.ctx)
					.setTitle("应用下载")
					.setMessage(
							new StringBuilder("免费体验应用:").append(appName)
									.append("!").toString())
					.setPositiveButton("下载", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							downFile(adClickURL, packageName, advertiseId,
									appName, trackId);

						}
					})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							MiLog.i(miapidisplayad, "用户取消下载");
						}
					}).create();

			dialog.getWindow().setType(
					android.view.WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			dialog.show();

		}
	}

	/**
	 * Posts a preparing-download notification whose id is the ad id parsed as an integer; a
	 * non-numeric ad_id throws NumberFormatException. The same id, notification and PendingIntent
	 * go to ApkDownloader so it can update that notification.
	 */
	private void downFile(String downloadUrl, String packageNameParam,
			String advertiseIdParam, String appNameParam, String trackIdParam) {
		final String url = downloadUrl;
		final String advertiseId = advertiseIdParam;
		final String appName = appNameParam;
		final String packageName = packageNameParam;
		Notification startNotification = new Notification();
		startNotification.icon = android.R.drawable.stat_sys_download_done;
		startNotification.tickerText = "下载";
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		PendingIntent startIntent = PendingIntent.getActivity(ctx, 0, intent, 0);
		startNotification.setLatestEventInfo(ctx, "准备下载", new StringBuilder(
				"接收数据中,即将下载").append(appName).toString(), startIntent);
		notificationManager.notify(Integer.valueOf(advertiseId),
				startNotification);
		new ApkDownloader(ctx, url, Integer.valueOf(advertiseId), appName,
				packageName, trackIdParam, startNotification, startIntent)
				.start();

	}

	/**
	 * Cancels and clears the timer before fetching so the fetch path sees null and may schedule
	 * the next refresh. Cancelling from inside a running task is allowed by Timer.
	 */
	private class RefreshTimer extends TimerTask {
		@Override
		public void run() {
			MiLog.i("miapidisplayad", "refreshing banner ad...now");
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			getDisplayAd(displayAdNotifier);
		}

	}

	private void installApk(String appNamedd, String mPackageName2) {

	}

	/**
	 * Reports the view's screen coordinates and visibility, adding last_ad_id when a previous id
	 * is stored. On a success reply it saves the current id so the next report names it as the
	 * previous ad.
	 */
	private void ondispsucc(final String advertiseId, final String trackId) {

		new Thread(new Runnable() {
			@Override
			public void run() {

				int[] location = new int[2];
				adView.getLocationOnScreen(location);
				int x = location[0];
				int y = location[1];

				int visibility = adView.getVisibility();

				StatsStore previousAd = new StatsStore(ctx, "miapibpre");
				String previousAdId = previousAd.getValue("miapibpreid");

				String response;
				if (previousAdId == null) {
					response = StatConnector.connectToURL("http://banner.api-host.example/api/sdk/stat/displayed?",
							displayAdURLParams
							+ "&ad_id=" + advertiseId + "&track_id=" + trackId
							+ "&posi=" + x + "x" + y + "&vis=" + visibility + "&"
							+ "&from=banner" + "&");
				} else {

					response = StatConnector.connectToURL("http://banner.api-host.example/api/sdk/stat/displayed?",
							displayAdURLParams
							+ "&ad_id=" + advertiseId + "&track_id=" + trackId
							+ "&posi=" + x + "x" + y + "&vis=" + visibility
							+ "&last_ad_id=" + previousAdId + "&" + "&from=banner" + "&");
				}

				if (response != null && response.length() != 0) {

					try {
						JSONObject objAnnounceactived = new JSONObject(response);
						String status = objAnnounceactived.getString("state");
						if (status.equalsIgnoreCase("success")) {
							StatsStore banAdCache = new StatsStore(ctx, "miapibpre");
							banAdCache.putValue("miapibpreid", advertiseId);
						}
					} catch (JSONException e) {
					}
				}

			}
		}).start();

	}

	/**
	 * Opens the image URL, then works from a cache file named after its last path segment. The
	 * file goes on external storage when it is mounted, otherwise in the app's files directory.
	 * Any exception is logged and the method returns null or the partly built bitmap.
	 */
	private Bitmap getHttpBitmap(String image_url) {
		// 显示网络上的图片
		Bitmap bitmap = null;
		try {
			URL myFileUrl = new URL(image_url);
			HttpURLConnection conn = (HttpURLConnection) myFileUrl
					.openConnection();
			conn.setConnectTimeout(6000);
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();

			URL downloadURL = new URL(image_url);
			// For example, an image URL ending in img/a.png gives the relative path /miapi/a.png.
			String[] urlArr = downloadURL.toString().split("/");
			TEMP_STORGE_PATH_FILE = TEMP_STORGE_PATH_DIR
					+ urlArr[urlArr.length - 1];

			long size = conn.getContentLength();
			FileInputStream fips = null;
			File tmpFile = null;
			boolean needDownload = true;
			String mfilepath = null;
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				mfilepath = new StringBuilder(Environment
						.getExternalStorageDirectory().getAbsolutePath())
						.append(TEMP_STORGE_PATH_FILE).toString();
			} else {
				String path = ctx.getFilesDir().getPath();
				mfilepath = path + TEMP_STORGE_PATH_FILE;
			}
			tmpFile = new File(mfilepath);
			// An existing cache file is read back below instead of being downloaded again.
			if (tmpFile.exists()) {
				fips = new FileInputStream(tmpFile);
				long tmpSize = fips.available();
				fips.close();
				if (tmpSize == size) {
					needDownload = false;
				} else {
					needDownload = false;
				}
			} else {

				File filetocr = null;
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					filetocr = new File(
							new StringBuilder(Environment
									.getExternalStorageDirectory()
									.getAbsolutePath())
									.append(TEMP_STORGE_PATH_DIR)
									.toString());
				} else {

					filetocr = new File(ctx.getFilesDir().getPath(), "/miapi");
				}
				// Creates the directory so createNewFile below can succeed.
				filetocr.mkdirs();
			}

			if (needDownload) {

				// The stream is decoded, re-encoded as PNG (PNG ignores the quality value) and
				// written to the cache file. The file is then decoded again below, so the returned
				// bitmap comes from the file whenever it exists.
				bitmap = BitmapFactory.decodeStream(is);

				int len = 0;
				byte[] b;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
				tmpFile.createNewFile();
				FileOutputStream fops = new FileOutputStream(tmpFile);
				byte[] bitmapByte = baos.toByteArray();
				ByteArrayInputStream bis = new ByteArrayInputStream(bitmapByte);

				// The buffer is the size of the whole array, so the loop writes everything in one
				// pass.
				b = new byte[bis.available()];
				while ((len = bis.read(b)) != -1) {
					fops.write(b, 0, len);
				}
				if (bis != null) {
					bis.close();
				}
				if (fops != null) {
					fops.close();
				}
			}

			if (tmpFile.exists()) {
				FileInputStream fis = new FileInputStream(tmpFile);
				bitmap = BitmapFactory.decodeStream(fis);
				fis.close();
			} else {
				// Reached only when the file could not be created; it decodes whatever is left in
				// the connection stream.
				bitmap = BitmapFactory.decodeStream(is);
			}

			conn.disconnect();
			is.close();

		} catch (Exception e) {

			Log.i("miapi", "无法写文件或者广告地址的图片为空");
		}

		return bitmap;
	}
}
