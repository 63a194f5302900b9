/*
 * Builds a popup dialog that shows one advertisement picture chosen from a JSON ad list kept in
 * StatsStore, with a close button that appears after a delay. The exit-listener variant adds a
 * prompt and confirm, cancel and recommend buttons, laid out by screen orientation. The theme
 * constructors read the list and the stored next index, and pick an ad through
 * AppInstallHelper.findAdToShow. They load its picture from a local cache directory and schedule
 * background downloads of the next two pictures. Clicking the picture launches or installs an app,
 * or opens the target URL in MiApiActivity. Clicked, actived and displayed events are reported on
 * background threads through StatConnector, and MiApiConnect.popReady records whether the content
 * was built.
 */
package com.bralaria.qm;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PDPU extends Dialog {

	/**
	 * Path relative to the storage root, rebuilt by getCachedBitmap and getbitmap as the cache
	 * directory plus the last segment of the picture URL; being instance state, the most recent
	 * call wins.
	 */
	private String TEMP_STORGE_PATH_FILE = null;

	/**
	 * Cache directory for pictures, appended to the external storage root when mounted, otherwise
	 * to the app's files directory.
	 */
	private static String TEMP_STORGE_PATH_DIR = "/miapi/";

	private Context mcontext;
	private NotificationManager notificationManager;
	/**
	 * Query string from LegacyApiRequester, refreshed by the theme constructors and prefixed to
	 * every stat request; being static it is shared by all instances.
	 */
	public static String popUpAdURLParams;
	/**
	 * Root under which openApk expects the downloaded package file, set to the same storage root
	 * the picture cache uses.
	 */
	private String filesavepath = "";
	/**
	 * Close button over the picture's top-right corner; it is created hidden and made visible by
	 * mMakeNotice.
	 */
	private ImageView mimage2;
	private ImageView mimage3;
	private Button firstButton;
	private Button secondButton;
	private Button thirdButton;
	private MIAPIExitListener exitListener;
	/**
	 * Created on the constructing thread, so runnables posted from Timer threads run on that
	 * thread's looper, which is where the dialog's views can be changed.
	 */
	private Handler mPopHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:

				break;

			}

		}
	};
	/**
	 * Reveals the close button; the null check covers an instance where no close button was built.
	 */
	final Runnable mMakeNotice = new Runnable() {

		@Override
		public void run() {

			if (mimage2 != null) {
				mimage2.setVisibility(ImageView.VISIBLE);
			}
		}
	};

	/**
	 * Only forwards to Dialog: mcontext and notificationManager stay unset and no content is
	 * built.
	 */
	public PDPU(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);

	}

	/**
	 * Builds the plain ad popup: picks an ad, loads its cached picture and sizes it to the screen.
	 * A missing picture leaves popReady false and schedules its download for a later attempt.
	 */
	public PDPU(final Context context, int theme) {
		super(context, theme);

		mcontext = context;

		notificationManager = (NotificationManager) mcontext
				.getSystemService(Context.NOTIFICATION_SERVICE);

		popUpAdURLParams = LegacyApiRequester.getURLParams();

		String image_url = null;

		// The ad list is a JSON array string under "previousarr" in store "qupoptuarray";
		// "previous" in store "qupoptu" is the index to try next.
		StatsStore adListCache = new StatsStore(mcontext, "qupoptuarray");
		final String adList = adListCache.getValue("previousarr");
		StatsStore shownCache = new StatsStore(mcontext, "qupoptu");
		final int lastShown = shownCache.getInt("previous");
		int toshownum = 0;

		JSONObject objtoshow = null;

		// External storage root when mounted, otherwise internal files directory; the picture
		// cache and APK lookup use the same choice.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			filesavepath = Environment.getExternalStorageDirectory()
					.getAbsolutePath(); // 获取SD卡根目录
		} else {

			String path1 = mcontext.getFilesDir().getPath();
			filesavepath = path1;

		}

		if (adList != null) {

			try {
				JSONArray ads = new JSONArray(adList);
				// Wraps the stored index with one subtraction: with 5 ads and a stored 7, shownum
				// becomes 2.
				int shownum = lastShown;

				if (shownum >= ads.length()) {
					shownum -= ads.length();
				}
				// The search starts at the wrapped index; a result of -1 falls back to that index
				// itself.
				toshownum = AppInstallHelper
						.findAdToShow(mcontext, ads, shownum);
				if (toshownum == -1) {
					toshownum = shownum;
				}

				JSONObject ad = (JSONObject) ads.get(toshownum);
				objtoshow = ad;

				image_url = ad.getString("picture_url");

				// The following two candidates are searched from just after the chosen one and
				// then after the second, so three pictures are in play for this and later popups.
				int nexttoshownum = AppInstallHelper.findAdToShow(mcontext,
						ads, toshownum + 1);
				int thirdtoshownum = AppInstallHelper.findAdToShow(mcontext,
						ads, nexttoshownum + 1);

				JSONObject nextAd = (JSONObject) ads.get(nexttoshownum);
				final String image_url2 = nextAd.getString("picture_url");
				JSONObject thirdAd = (JSONObject) ads.get(thirdtoshownum);
				final String image_url3 = thirdAd.getString("picture_url");

				// Prefetches the next two pictures on separate Timer threads at 1 and 2 seconds,
				// so later popups can find them already cached.
				Timer nextPictureTimer = new Timer();
				nextPictureTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						AppInstallHelper.downimg(mcontext, image_url2);
					}
				}, 1000);
				Timer thirdPictureTimer = new Timer();
				thirdPictureTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						AppInstallHelper.downimg(mcontext, image_url3);
					}
				}, 2000);

			} catch (JSONException e) {
				e.printStackTrace();
			}

			ImageView mimage1 = new ImageView(getContext());
			// getCachedBitmap reads only from disk; null means not cached yet, so the popup is
			// marked not ready and the same picture is downloaded one second later.
			Bitmap bitmapImage = getCachedBitmap(image_url);
			final String finalImageUrl = image_url;

			if (bitmapImage == null) {
				MiApiConnect.popReady = false;
				Timer retryTimer = new Timer();
				retryTimer.schedule(new TimerTask() {
					@Override
					public void run() {

						AppInstallHelper.downimg(mcontext, finalImageUrl);
					}
				}, 1000);

			}
			mimage1.setImageBitmap(bitmapImage);
			// Fixed id that the close button's ALIGN_TOP and ALIGN_RIGHT rules refer to.
			mimage1.setId(1789535533);
			String adClickURL = "";
			String appName = "";
			String advertiseId = "";

			int adType = 0;
			String trackId = "";
			String mPackageName = "";

			// ad_id and track_id are also saved in store "qmppid" under "pop" and "popt" plus the
			// package name, linking the package to this ad.
			try {
				adClickURL = objtoshow.getString("target_url");
				appName = objtoshow.getString("app_name");
				advertiseId = objtoshow.getString("ad_id");

				int madlayout = objtoshow.getInt("layout_format");
				adType = objtoshow.getInt("click_event");
				int madType = 1;
				trackId = objtoshow.getString("track_id");
				mPackageName = objtoshow.getString("package_name");

				StatsStore banAdCache = new StatsStore(mcontext, "qmppid");
				banAdCache.putValue("pop" + mPackageName, advertiseId);
				banAdCache.putValue("popt" + mPackageName, trackId);

			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Final copies so the anonymous click listener can capture them.
			final String advertiseIdtous = advertiseId;
			final String trackIdt = trackId;
			final String adClickURLt = adClickURL;
			final String appNamet = appName;
			final int adTypet = adType;
			final String mPackageNamet = mPackageName;
			mimage1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// click_event 2 promotes an app, 1 opens a web page, any other value is only
					// logged.
					if (adTypet == 2) {
						onAdClicked(advertiseIdtous, trackIdt);
						// If the package is already installed it is launched, an actived event is
						// sent and the dialog closes.
						boolean installflg = AppInstallHelper.checkWhetherExists(
								mcontext, mPackageNamet);

						if (installflg) {
							runApp(mPackageNamet);

							new Thread(new Runnable() {

								@Override
								public void run() {

									StringBuilder statParams = new StringBuilder();

									statParams
											.append(popUpAdURLParams);

									statParams.append("&ad_id=").append(
											advertiseIdtous);

									statParams.append("&track_id=")
											.append(trackIdt);

									statParams.append("&from=intercut");
									statParams.append("&");

									// The activation time is recorded in "miapibanneractan" only
									// when the server returned a non-null response.
									String result = StatConnector
											.connectToURL("http://ads.example/api/sdk/intercut/stat/actived?",
													statParams
													.toString());
									if (result != null) {

										StatsStore activeStats = new StatsStore(
												mcontext,
												"miapibanneractan");
										activeStats.putLong("acts"
												+ mPackageNamet + "acttime",
												System.currentTimeMillis());
									}
								}
							}).start();

							MiApiConnect.canceldialog();
						} else {

							// Not installed: pdStart, written by downFile when a download begins,
							// drives the repeat-download throttle below.
							StatsStore apptime = new StatsStore(mcontext,
									"miapipAppStats");
							long lastdsTime = apptime.getLong(mPackageNamet
									+ "pdStart");
							boolean needdownflg = true;
							// The APK counts as already downloaded only when the file helper finds
							// it and store "miapipopid" holds a "pop" entry for the package; then
							// it is opened instead of downloaded.
							if (AppInstallHelper.fileexist(mcontext, appNamet)) {

								StatsStore banAdCache = new StatsStore(mcontext,
										"miapipopid");

								String popId = banAdCache.getValue("pop"
										+ mPackageNamet);
								if (popId != null) {
									needdownflg = false;
								}
							}
							if (needdownflg) {
								// Sixty-second throttle: a download begun at time t blocks a new
								// one on a click at t+30s, showing a toast instead, but allows one
								// at t+61s.
								if (System.currentTimeMillis() - lastdsTime > 60000) {
									AppInstallHelper.showToast(mcontext, "应用开始下载");
									downFrUrl(adClickURLt, appNamet,
											advertiseIdtous, trackIdt,
											mPackageNamet);

									MiApiConnect.canceldialog();
								} else {
									AppInstallHelper.showToast(mcontext, "不需要重复下载");
								}
							} else {
								openApk(appNamet, advertiseIdtous,
										mPackageNamet, trackIdt);
							}

						}
					} else if (adTypet == 1) {

						onAdClicked(advertiseIdtous, trackIdt);
						jumpToUrl(adClickURLt, appNamet, advertiseIdtous,
								trackIdt);
					} else {
						MiLog.i("广告类型", "非跳转非打开网页");
					}

				}

				// Fire-and-forget click report on its own thread; the response is not used.
				private void onAdClicked(final String advertiseId,
						final String trackId) {

					new Thread(new Runnable() {
						@Override
						public void run() {

							boolean returnValue = false;

							// Query built as params + "&ad_id=" + id + "&track_id=" + track +
							// "&from=intercut&"; with params "a=1", id 42 and track t this gives
							// "a=1&ad_id=42&track_id=t&from=intercut&".
							StringBuilder statParams = new StringBuilder();

							statParams.append(popUpAdURLParams);

							statParams.append("&ad_id=").append(
									advertiseId);

							statParams.append("&track_id=")
									.append(trackId);

							statParams.append("&from=intercut");
							statParams.append("&");

							String result = StatConnector
									.connectToURL("http://ads.example/api/sdk/intercut/stat/clicked?",
											statParams
											.toString());

						}
					}).start();

				}

				// Opens the target URL inside MiApiActivity via the "includeUrl" extra; NEW_TASK
				// is needed because the start comes from a non-Activity context.
				private void jumpToUrl(String adClickURL, String appName,
						String advertiseId, String trackId) {
					if (adClickURL != null) {
						final Intent intent = new Intent(getContext(),
								MiApiActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("includeUrl", adClickURL);
						getContext().startActivity(intent);
					}

				}
			});

			RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

			// Swaps so screenWidth is the shorter side, making the sizes below the same in
			// portrait and landscape.
			DisplayMetrics dm = mcontext.getResources().getDisplayMetrics();

			int screenWidth = dm.widthPixels;
			int screenHeight = dm.heightPixels;

			if (screenWidth > screenHeight) {
				int tmp = screenWidth;
				screenWidth = screenHeight;
				screenHeight = tmp;
			}

			if (bitmapImage == null) {
				MiApiConnect.popReady = false;
			} else {
				// Both branches give width 4/5 of the short side and height scaled by the
				// picture's aspect, in left-to-right integer math: a 600x400 picture on a 480
				// short side gives 400*480/600=320, *4/5=256, so 384x256.
				if (bitmapImage.getHeight() >= bitmapImage.getWidth()) {
					lp1 = new RelativeLayout.LayoutParams(screenWidth * 4 / 5,
							bitmapImage.getHeight() * screenWidth
									/ bitmapImage.getWidth() * 4 / 5);
					// Above 690 the share drops to 7/10: a 600x800 picture on 720 gives
					// 800*720/600=960, *7/10=672, so 504x672.
					if (screenWidth > 690) {
						lp1 = new RelativeLayout.LayoutParams(
								screenWidth * 7 / 10,
								bitmapImage.getHeight() * screenWidth
										/ bitmapImage.getWidth() * 7 / 10);
					}

				} else {
					lp1 = new RelativeLayout.LayoutParams(screenWidth * 4 / 5,
							bitmapImage.getHeight() * screenWidth
									/ bitmapImage.getWidth() * 4 / 5);
					if (screenWidth > 690) {
						lp1 = new RelativeLayout.LayoutParams(
								screenWidth * 7 / 10,
								bitmapImage.getHeight() * screenWidth
										/ bitmapImage.getWidth() * 7 / 10);
					}
				}

				RelativeLayout.LayoutParams lp5 = new RelativeLayout.LayoutParams(
						lp1);

				lp5.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

				RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
						new RelativeLayout.LayoutParams(50, 50));
				// Close button is 30 px below a 350 short side, 45 px below 500, otherwise 1/12 of
				// it, e.g. 60 px on 720.
				if (screenWidth < 350) {
					lp2 = new RelativeLayout.LayoutParams(
							new RelativeLayout.LayoutParams(30, 30));
				} else if (screenWidth < 500) {
					lp2 = new RelativeLayout.LayoutParams(
							new RelativeLayout.LayoutParams(45, 45));
				} else {
					int closeSize = screenWidth * 1 / 12;
					lp2 = new RelativeLayout.LayoutParams(
							new RelativeLayout.LayoutParams(closeSize, closeSize));
				}

				lp2.addRule(RelativeLayout.ALIGN_TOP, mimage1.getId());
				lp2.addRule(RelativeLayout.ALIGN_RIGHT, mimage1.getId());

				mimage2 = new ImageView(getContext());
				mimage2.setImageResource(android.R.drawable.presence_offline);

				String mfilepath = null;
				// The close picture's file name comes from cookie "cpqmnamecook" in "miapicook"
				// and lives in the same /miapi/ directory; if it does not decode, the built-in
				// drawable stays.
				String closePictureName = MiApiConnect.getcookie("miapicook",
						"cpqmnamecook");
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					mfilepath = Environment.getExternalStorageDirectory()
							.getAbsolutePath() + "/miapi/" + closePictureName;
				} else {
					String path1 = context.getFilesDir().getPath();
					mfilepath = path1 + "/miapi/" + closePictureName;

				}
				Bitmap closeBitmap = getlocalbitmap(mfilepath);
				if (closeBitmap != null) {

					mimage2.setImageBitmap(closeBitmap);
				}
				mimage2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MiApiConnect.canceldialog();

					}
				});

				RelativeLayout container = new RelativeLayout(getContext());
				container.addView(mimage1, lp5);

				container.addView(mimage2, lp2);

				// The close button stays hidden for the first second; the timer thread posts
				// mMakeNotice to mPopHandler so the visibility change runs on the handler's
				// thread.
				mimage2.setVisibility(ImageView.GONE);

				Timer closeButtonTimer = new Timer();
				closeButtonTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						mPopHandler.post(mMakeNotice);
					}
				}, 1000);

				setContentView(container);

				// The displayed report and index advance happen only once content is set: showing
				// index 2 stores 3, so the next popup starts its search at 3.
				reportDisplayed(advertiseId, trackId);
				shownCache.putInt("previous", toshownum + 1);
				// Window wraps its content instead of taking the dialog's default width.
				getWindow().setLayout(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);

				MiApiConnect.popReady = true;
			}
		} else {
			MiApiConnect.popReady = false;
		}

	}

	/**
	 * Starts the package's launcher activity with NEW_TASK, as the caller checked first that the
	 * package is installed.
	 */
	protected void runApp(String mPackageNamet) {

		Intent launchIntent = mcontext.getPackageManager()
				.getLaunchIntentForPackage(mPackageNamet);
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mcontext.startActivity(launchIntent);
	}

	/**
	 * Hands filesavepath/appName.apk to the system installer, then reports the install at once if
	 * the package exists, or polls with InstallCheckTask first after 10 s and then every 20 s.
	 */
	protected void openApk(String appNamet, String advertiseIdtous,
			final String mPackageNamet, final String trackIdt) {

		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.setAction(Intent.ACTION_VIEW);

		String type = "application/vnd.android.package-archive";
		intent.setDataAndType(Uri.fromFile(new File(filesavepath
				+ File.separator + appNamet + ".apk")), type);
		mcontext.startActivity(intent);

		boolean exists = AppInstallHelper.checkWhetherExists(mcontext, mPackageNamet);
		if (exists) {

			AppInstallHelper.announceInstalledpop(advertiseIdtous, trackIdt);

		} else {

			Timer timer = new Timer();
			timer.schedule(new InstallCheckTask(mcontext, appNamet,
					advertiseIdtous, trackIdt, timer, mPackageNamet), 10000,
					20000);

		}

	}

	/**
	 * Looks up a cached picture without any network use: a URL ending in /img/a.png maps to
	 * /miapi/a.png under the storage root. A missing file makes sure the directory exists and
	 * returns null; any exception, including a null or malformed URL, also yields null.
	 */
	private Bitmap getCachedBitmap(String image_url) {
		Bitmap bitmap = null;

		try {

			URL downloadURL = new URL(image_url);
			String[] urlArr = downloadURL.toString().split("/");

			TEMP_STORGE_PATH_FILE = TEMP_STORGE_PATH_DIR
					+ urlArr[urlArr.length - 1];

			File tmpFile = null;
			String mfilepath = null;
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				mfilepath = Environment.getExternalStorageDirectory()
						.getAbsolutePath() + TEMP_STORGE_PATH_FILE;
			} else {

				String path1 = mcontext.getFilesDir().getPath();
				mfilepath = path1 + TEMP_STORGE_PATH_FILE;

			}
			tmpFile = new File(mfilepath);
			long tmpSize = 0;
			boolean needDownload = true;

			if (tmpFile.exists()) {

				FileInputStream fips = new FileInputStream(tmpFile);
				tmpSize = fips.available();
				fips.close();
				needDownload = false;

			} else {
				File filetocr = null;
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					filetocr = new File(Environment.getExternalStorageDirectory()
							.getAbsolutePath() + TEMP_STORGE_PATH_DIR);
				} else {
					filetocr = new File(mcontext.getFilesDir().getPath(),
							"/miapi");
				}

				filetocr.mkdirs();

			}

			if (!tmpFile.exists()) {

				return null;
			} else {

				FileInputStream fis = new FileInputStream(tmpFile);
				bitmap = BitmapFactory.decodeStream(fis);
				fis.close();

			}

		} catch (Exception e) {
		}
		return bitmap;
	}

	/**
	 * Sends the displayed event on its own thread; the response's "state" field is parsed but no
	 * branch acts on it, and parse errors are dropped.
	 */
	private void reportDisplayed(final String advertiseId,
			final String trackId) {

		new Thread(new Runnable() {
			@Override
			public void run() {

				StringBuilder statParams = new StringBuilder();

				statParams.append(popUpAdURLParams);

				statParams.append("&ad_id=").append(advertiseId);

				statParams.append("&track_id=").append(trackId);

				statParams.append("&from=intercut");
				statParams.append("&");

				String objAnnouncedisplayedback = StatConnector
						.connectToURL("http://ads.example/api/sdk/intercut/stat/displayed?",
								statParams.toString());
				if (objAnnouncedisplayedback == null
						|| objAnnouncedisplayedback.length() == 0) {

				} else {

					JSONObject objAnnounceactived;
					try {
						objAnnounceactived = new JSONObject(
								objAnnouncedisplayedback);

						String status = objAnnounceactived
								.getString("state");

						if (status.equalsIgnoreCase("success")) {

						}

					} catch (JSONException e) {

					}

				}

			}

		}).start();

	}

	/**
	 * Starts a download only for a non-null target URL.
	 */
	protected void downFrUrl(String adClickURLt, String appNamet,
			String advertiseIdtous, String trackIdt, String mPackageNamet) {
		if (adClickURLt != null) {
			downFile(adClickURLt, mPackageNamet, advertiseIdtous, appNamet,
					trackIdt);

			return;
		}
	}

	/**
	 * Writes pdStart before anything else, so the click throttle sees this download at once. It
	 * then posts a notification and starts PopupApkDownloader with it. The ad id is parsed as an
	 * integer for the notification id, so a non-numeric ad_id throws NumberFormatException here.
	 */
	private void downFile(final String url, String packageName,
			String advertiseId, String appName, final String trackId) {

		StatsStore apptime = new StatsStore(mcontext, "miapipAppStats");
		apptime.putLong(packageName + "pdStart", System.currentTimeMillis());

		Notification notification = new Notification();
		notification.icon = android.R.drawable.stat_sys_download_done;
		notification.tickerText = "下载";
		Intent intent = new Intent();

		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		PendingIntent pendingIntent = PendingIntent
				.getActivity(mcontext, 0, intent, 0);
		notification.setLatestEventInfo(mcontext, "准备下载", "接收数据中,即将下载" + appName, pendingIntent);
		// The same id, notification and pending intent are handed to the downloader below.
		notificationManager.notify(Integer.valueOf(advertiseId), notification);

		PopupApkDownloader downloader = new PopupApkDownloader(mcontext, url, Integer.valueOf(advertiseId),
				appName, packageName, trackId, notification, pendingIntent);

		downloader.start();

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

	}

	/**
	 * Passes a null URL to getbitmap, whose new URL(null) throws MalformedURLException and is
	 * caught, so the image gets a null bitmap and only the star marker, aligned to the image's top
	 * right, is visible.
	 */
	public PDPU(final Context context) {
		super(context);
		mcontext = context;
		String image_url = null;
		ImageView mimage1 = new ImageView(getContext());
		Bitmap bitmapImage = getbitmap(image_url);

		mimage1.setImageBitmap(bitmapImage);
		mimage1.setId(1789535533);
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(lp1);

		RelativeLayout.LayoutParams lp5 = new RelativeLayout.LayoutParams(lp1);
		lp5.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

		lp2.addRule(RelativeLayout.ALIGN_TOP, mimage1.getId());
		lp2.addRule(RelativeLayout.ALIGN_RIGHT, mimage1.getId());
		ImageView mimage2 = new ImageView(getContext());
		mimage2.setImageResource(android.R.drawable.btn_star_big_on);

		RelativeLayout container = new RelativeLayout(getContext());
		container.addView(mimage1, lp5);

		container.addView(mimage2, lp2);
		setContentView(container);

		getWindow().setLayout(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

	}

	/**
	 * Builds the exit-confirmation popup: same ad choice and picture loading as the theme
	 * constructor, plus a prompt and a strip of confirm, cancel and recommend buttons whose
	 * placement depends on orientation. portrait is decided from the raw metrics before any swap.
	 */
	public PDPU(final Context context, int theme,
			MIAPIExitListener exitListener) {
		super(context, theme);
		
		this.exitListener = exitListener;
		
		boolean portrait = true;
		mcontext = context;

		DisplayMetrics dma = mcontext.getResources().getDisplayMetrics();
		int screenWidth1 = dma.widthPixels;
		int screenHeight1 = dma.heightPixels;

		if (screenWidth1 > screenHeight1) {
			portrait = false;

		} else {
			portrait = true;

		}

		notificationManager = (NotificationManager) mcontext
				.getSystemService(Context.NOTIFICATION_SERVICE);

		popUpAdURLParams = LegacyApiRequester.getURLParams();

		String image_url = null;

		StatsStore adListCache = new StatsStore(mcontext, "qupoptuarray");
		final String adList = adListCache.getValue("previousarr");
		StatsStore shownCache = new StatsStore(mcontext, "qupoptu");
		final int lastShown = shownCache.getInt("previous");
		int toshownum = 0;

		JSONObject objtoshow = null;

		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			filesavepath = Environment.getExternalStorageDirectory()
					.getAbsolutePath(); // 获取SD卡根目录
		} else {

			String path1 = mcontext.getFilesDir().getPath();
			filesavepath = path1;

		}

		if (adList != null) {

			try {
				JSONArray ads = new JSONArray(adList);
				int shownum = lastShown;

				// Same single-subtraction wrap as the theme constructor: 5 ads and a stored 7 give
				// index 2.
				if (shownum >= ads.length()) {
					shownum -= ads.length();
				}
				toshownum = AppInstallHelper
						.findAdToShow(mcontext, ads, shownum);
				if (toshownum == -1) {
					toshownum = shownum;
				}

				JSONObject ad = (JSONObject) ads.get(toshownum);
				objtoshow = ad;

				image_url = ad.getString("picture_url");

				int nexttoshownum = AppInstallHelper.findAdToShow(mcontext,
						ads, toshownum + 1);
				int thirdtoshownum = AppInstallHelper.findAdToShow(mcontext,
						ads, nexttoshownum + 1);

				JSONObject nextAd = (JSONObject) ads.get(nexttoshownum);
				final String image_url2 = nextAd.getString("picture_url");
				JSONObject thirdAd = (JSONObject) ads.get(thirdtoshownum);
				final String image_url3 = thirdAd.getString("picture_url");

				// Same staggered prefetch of the next two pictures at 1 and 2 seconds.
				Timer nextPictureTimer = new Timer();
				nextPictureTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						AppInstallHelper.downimg(mcontext, image_url2);
					}
				}, 1000);
				Timer thirdPictureTimer = new Timer();
				thirdPictureTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						AppInstallHelper.downimg(mcontext, image_url3);
					}
				}, 2000);

			} catch (JSONException e) {
				e.printStackTrace();
			}
			TextView mTextview1 = new TextView(getContext());
			mTextview1.setText("确定退出吗?");
			mTextview1.setId(1789535543);
			if (portrait) {

			} else {
				// In landscape the prompt is rewritten with a line break after each character so
				// it stands as a narrow column left of the picture.
				mTextview1.setText("确\n定\n退\n出\n吗\n?");
			}
			mTextview1.setBackgroundColor(Color.WHITE);

			mTextview1.setTextColor(Color.WHITE);
			@SuppressWarnings("unused")
			float tsize = mTextview1.getTextSize();
			mTextview1.setTextSize(19);

			// A black background at alpha 0 leaves the prompt's background transparent, overriding
			// the white set above.
			mTextview1.setBackgroundColor(Color.BLACK);
			mTextview1.getBackground().setAlpha(0);

			ImageView mimage1 = new ImageView(getContext());

			Bitmap bitmapImage = getCachedBitmap(image_url);
			final String finalImageUrl = image_url;

			// As in the theme constructor, an uncached picture marks the popup not ready and
			// downloads it one second later.
			if (bitmapImage == null) {
				MiApiConnect.popReady = false;
				Timer retryTimer = new Timer();
				retryTimer.schedule(new TimerTask() {
					@Override
					public void run() {

						AppInstallHelper.downimg(mcontext, finalImageUrl);
					}
				}, 1000);

			}
			mimage1.setImageBitmap(bitmapImage);
			mimage1.setId(1789535533);
			String adClickURL = "";
			String appName = "";
			String advertiseId = "";

			int adType = 0;
			String trackId = "";
			String mPackageName = "";

			try {
				adClickURL = objtoshow.getString("target_url");
				appName = objtoshow.getString("app_name");
				advertiseId = objtoshow.getString("ad_id");

				int madlayout = objtoshow.getInt("layout_format");
				adType = objtoshow.getInt("click_event");
				int madType = 1;
				trackId = objtoshow.getString("track_id");
				mPackageName = objtoshow.getString("package_name");

				// Same ad-to-package record in store "qmppid" as in the theme constructor.
				StatsStore banAdCache = new StatsStore(mcontext, "qmppid");
				banAdCache.putValue("pop" + mPackageName, advertiseId);
				banAdCache.putValue("popt" + mPackageName, trackId);

			} catch (JSONException e) {
				e.printStackTrace();
			}
			final String advertiseIdtous = advertiseId;
			final String trackIdt = trackId;
			final String adClickURLt = adClickURL;
			final String appNamet = appName;
			final int adTypet = adType;
			final String mPackageNamet = mPackageName;
			mimage1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Same click handling as the theme constructor: type 2 launches or installs
					// the app, type 1 opens the URL, others are only logged.
					if (adTypet == 2) {
						onAdClicked(advertiseIdtous, trackIdt);
						boolean installflg = AppInstallHelper.checkWhetherExists(
								mcontext, mPackageNamet);

						if (installflg) {
							runApp(mPackageNamet);

							new Thread(new Runnable() {

								@Override
								public void run() {

									StringBuilder statParams = new StringBuilder();

									statParams
											.append(popUpAdURLParams);

									statParams.append("&ad_id=").append(
											advertiseIdtous);

									statParams.append("&track_id=")
											.append(trackIdt);

									statParams.append("&from=intercut");
									statParams.append("&");

									String result = StatConnector
											.connectToURL("http://ads.example/api/sdk/intercut/stat/actived?",
													statParams
													.toString());
									if (result != null) {

										StatsStore activeStats = new StatsStore(
												mcontext,
												"miapibanneractan");
										activeStats.putLong("acts"
												+ mPackageNamet + "acttime",
												System.currentTimeMillis());
									}
								}
							}).start();

							MiApiConnect.canceldialog();
						} else {

							StatsStore apptime = new StatsStore(mcontext,
									"miapipAppStats");
							long lastdsTime = apptime.getLong(mPackageNamet
									+ "pdStart");
							boolean needdownflg = true;
							if (AppInstallHelper.fileexist(mcontext, appNamet)) {

								StatsStore banAdCache = new StatsStore(mcontext,
										"miapipopid");

								String popId = banAdCache.getValue("pop"
										+ mPackageNamet);
								if (popId != null) {
									needdownflg = false;
								}
							}
							if (needdownflg) {
								// Same sixty-second repeat-download throttle keyed on pdStart.
								if (System.currentTimeMillis() - lastdsTime > 60000) {
									AppInstallHelper.showToast(mcontext, "应用开始下载");
									downFrUrl(adClickURLt, appNamet,
											advertiseIdtous, trackIdt,
											mPackageNamet);

									MiApiConnect.canceldialog();
								} else {
									AppInstallHelper.showToast(mcontext, "不需要重复下载");
								}
							} else {
								openApk(appNamet, advertiseIdtous,
										mPackageNamet, trackIdt);
							}

						}
					} else if (adTypet == 1) {

						onAdClicked(advertiseIdtous, trackIdt);
						jumpToUrl(adClickURLt, appNamet, advertiseIdtous,
								trackIdt);
					} else {
						MiLog.i("广告类型", "非跳转非打开网页");
					}

				}

				private void onAdClicked(final String advertiseId,
						final String trackId) {

					new Thread(new Runnable() {
						@Override
						public void run() {

							boolean returnValue = false;

							StringBuilder statParams = new StringBuilder();

							statParams.append(popUpAdURLParams);

							statParams.append("&ad_id=").append(
									advertiseId);

							statParams.append("&track_id=")
									.append(trackId);

							statParams.append("&from=intercut");
							statParams.append("&");

							String result = StatConnector
									.connectToURL("http://ads.example/api/sdk/intercut/stat/clicked?",
											statParams
											.toString());

						}
					}).start();

				}

				private void jumpToUrl(String adClickURL, String appName,
						String advertiseId, String trackId) {
					if (adClickURL != null) {
						final Intent intent = new Intent(getContext(),
								MiApiActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("includeUrl", adClickURL);
						getContext().startActivity(intent);
					}

				}
			});

			RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

			DisplayMetrics dm = mcontext.getResources().getDisplayMetrics();

			int screenWidth = dm.widthPixels;
			int screenHeight = dm.heightPixels;

			if (screenWidth > screenHeight) {
				int tmp = screenWidth;
				screenWidth = screenHeight;
				screenHeight = tmp;
			}

			// lp10 sizes the button strip: picture width by 25% of the short side, e.g. 384x120 on
			// a 480 short side; landscape replaces it below.
			RelativeLayout.LayoutParams lp10 = null;
			if (bitmapImage == null) {
				MiApiConnect.popReady = false;
			} else {
				if (bitmapImage.getHeight() >= bitmapImage.getWidth()) {
					lp1 = new RelativeLayout.LayoutParams(screenWidth * 4 / 5,
							bitmapImage.getHeight() * screenWidth
									/ bitmapImage.getWidth() * 4 / 5);
					lp10 = new RelativeLayout.LayoutParams(screenWidth * 4 / 5,
							screenWidth * 25 / 100);
					if (screenWidth > 690) {
						lp1 = new RelativeLayout.LayoutParams(
								screenWidth * 7 / 10,
								bitmapImage.getHeight() * screenWidth
										/ bitmapImage.getWidth() * 7 / 10);

							lp10 = new RelativeLayout.LayoutParams(
									new RelativeLayout.LayoutParams(
											screenWidth * 7 / 10, screenWidth * 25 / 100));

					}

				} else {
					lp1 = new RelativeLayout.LayoutParams(screenWidth * 4 / 5,
							bitmapImage.getHeight() * screenWidth
									/ bitmapImage.getWidth() * 4 / 5);
					lp10 = new RelativeLayout.LayoutParams(screenWidth * 4 / 5,
							screenWidth * 25 / 100);
					if (screenWidth > 690) {
						lp1 = new RelativeLayout.LayoutParams(
								screenWidth * 7 / 10,
								bitmapImage.getHeight() * screenWidth
										/ bitmapImage.getWidth() * 7 / 10);
						lp10 = new RelativeLayout.LayoutParams(
								screenWidth * 7 / 10, screenWidth * 25 / 100);
					}

				}

				RelativeLayout.LayoutParams lp5 = new RelativeLayout.LayoutParams(
						lp1);

				lp5.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

				RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
						new RelativeLayout.LayoutParams(50, 50));

				if (screenWidth < 350) {
					lp2 = new RelativeLayout.LayoutParams(
							new RelativeLayout.LayoutParams(30, 30));
				} else if (screenWidth < 500) {
					lp2 = new RelativeLayout.LayoutParams(
							new RelativeLayout.LayoutParams(45, 45));
				} else {
					int closeSize = screenWidth * 1 / 12;
					lp2 = new RelativeLayout.LayoutParams(
							new RelativeLayout.LayoutParams(closeSize, closeSize));
				}

				lp2.addRule(RelativeLayout.ALIGN_TOP, mimage1.getId());
				lp2.addRule(RelativeLayout.ALIGN_RIGHT, mimage1.getId());

				mimage2 = new ImageView(getContext());
				mimage2.setImageResource(android.R.drawable.presence_offline);

				String mfilepath = null;

				String closePictureName = MiApiConnect.getcookie("miapicook",
						"cpqmnamecook");
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					mfilepath = Environment.getExternalStorageDirectory()
							.getAbsolutePath() + "/miapi/" + closePictureName;
				} else {
					String path1 = context.getFilesDir().getPath();
					mfilepath = path1 + "/miapi/" + closePictureName;

				}

				Bitmap closeBitmap = getlocalbitmap(mfilepath);
				if (closeBitmap != null) {

					mimage2.setImageBitmap(closeBitmap);
				}

				mimage2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MiApiConnect.canceldialog();

					}
				});

				RelativeLayout container = new RelativeLayout(getContext());
				// Prompt sits above the picture at the picture's width in portrait.
				RelativeLayout.LayoutParams lp7 = new RelativeLayout.LayoutParams(
						new RelativeLayout.LayoutParams(
								lp5.width,
								RelativeLayout.LayoutParams.WRAP_CONTENT));
				lp7.addRule(RelativeLayout.ABOVE, mimage1.getId());
				RelativeLayout.LayoutParams lp3 = null;
				RelativeLayout mrl = null;
				RelativeLayout.LayoutParams lp8 = null;
				RelativeLayout.LayoutParams lp9 = null;
				if (!portrait) {
					// landscape: text on the left, image in the middle, buttons on the right
					lp8 = new RelativeLayout.LayoutParams(
							new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.WRAP_CONTENT,
									lp5.width));
					// The picture becomes a square whose side is the portrait width, placed right
					// of the prompt, whose height matches that side.
					lp9 = new RelativeLayout.LayoutParams(
							new RelativeLayout.LayoutParams(
									lp5.width, lp5.width));
					lp9.addRule(RelativeLayout.RIGHT_OF, mTextview1.getId());

					mrl = new RelativeLayout(getContext());
					mrl.setId(1789535541);
					mrl.setBackgroundColor(Color.WHITE);

					lp3 = new RelativeLayout.LayoutParams(
							new RelativeLayout.LayoutParams(
									screenWidth * 1 / 4,
									screenWidth * 15 / 100));

					// Strip sits right of the picture, as tall as the picture, with its buttons
					// stacked vertically inside it.
					lp10 = new RelativeLayout.LayoutParams(
							new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.WRAP_CONTENT,
									lp5.width));
					lp10.addRule(RelativeLayout.RIGHT_OF, mimage1.getId());

					container.addView(mrl, lp10);

					Button mtv2 = new Button(getContext());

					mtv2.setId(1789535537);
					mtv2.setText("确定");

					lp3 = new RelativeLayout.LayoutParams(
							new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.WRAP_CONTENT,
									screenWidth * 1 / 4));
					mrl.addView(mtv2, lp3);
					mtv2.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Confirm closes the dialog first and then calls the exit listener;
							// cancel only closes.
							MiApiConnect.canceldialog();
							exitListener.onExit();

						}
					});
					Button mtv3 = new Button(getContext());

					mtv3.setId(1789535538);
					mtv3.setText("取消");

					RelativeLayout.LayoutParams lp11 = new RelativeLayout.LayoutParams(
							new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.WRAP_CONTENT,
									screenWidth * 1 / 5));

					// Cancel sits below confirm and recommend is pinned to the strip's bottom.
					lp11.addRule(RelativeLayout.BELOW, mtv2.getId() );

					mrl.addView(mtv3, lp11);
					mtv3.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							MiApiConnect.canceldialog();

						}
					});

					Button mtv4 = new Button(getContext());
					RelativeLayout.LayoutParams lp12 = new RelativeLayout.LayoutParams(
							new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.WRAP_CONTENT,
									screenWidth * 1 / 4));
					lp12.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

					mtv4.setText("应用推荐");
					mtv4.setGravity(Gravity.CENTER);

					mrl.addView(mtv4, lp12);
					mtv4.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							
							showoff();

						}
					});
					container.addView(mTextview1, lp8);
					
					container.addView(mimage1, lp9);

				} else {
					// Portrait strip sits below the picture, black at alpha 250 of 255, with the
					// buttons in one row.
					mrl = new RelativeLayout(getContext());
					mrl.setId(1789535541);
					mrl.setBackgroundColor(Color.BLACK);
					mrl.getBackground().setAlpha(250);

					// On a 480 short side confirm is 120x72, cancel 96x72 and recommend 120x72;
					// the 336 px total fits the 384 px strip.
					lp3 = new RelativeLayout.LayoutParams(
							new RelativeLayout.LayoutParams(
									screenWidth * 1 / 4,
									screenWidth * 15 / 100));

					lp10.addRule(RelativeLayout.BELOW, mimage1.getId());

					container.addView(mrl, lp10);

					Button mtv2 = new Button(getContext());

					mtv2.setId(1789535537);
					mtv2.setText("确定");
					mtv2.setGravity(Gravity.CENTER);
					mrl.addView(mtv2, lp3);
					mtv2.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							MiApiConnect.canceldialog();
							exitListener.onExit();

						}
					});
					Button mtv3 = new Button(getContext());

					mtv3.setId(1789535538);
					mtv3.setText("取消");

					RelativeLayout.LayoutParams lp11 = new RelativeLayout.LayoutParams(
							new RelativeLayout.LayoutParams(
									screenWidth * 1 / 5, screenWidth * 15 / 100));

					lp11.addRule(RelativeLayout.RIGHT_OF, mtv2.getId());

					mrl.addView(mtv3, lp11);
					mtv3.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							MiApiConnect.canceldialog();

						}
					});

					Button mtv4 = new Button(getContext());
					RelativeLayout.LayoutParams lp12 = new RelativeLayout.LayoutParams(
							new RelativeLayout.LayoutParams(
									screenWidth *1/ 4, screenWidth * 15 / 100));
					lp12.addRule(RelativeLayout.RIGHT_OF, mtv3.getId());
					// Recommend follows cancel and is also pinned to the strip's right edge.
					lp12.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					lp12.rightMargin = 0;
					mtv4.setText("应用推荐");
					mtv4.setGravity(Gravity.CENTER);

					mrl.addView(mtv4, lp12);
					mtv4.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showoff();

						}
					});
					container.addView(mTextview1, lp7);
					container.addView(mimage1, lp5);

				}

				// Added last so the close button draws above the picture, then hidden until the
				// one-second timer fires.
				container.addView(mimage2, lp2);
				mimage2.setVisibility(ImageView.GONE);

				Timer closeButtonTimer = new Timer();
				closeButtonTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						mPopHandler.post(mMakeNotice);
					}
				}, 1000);

				setContentView(container);

				reportDisplayed(advertiseId, trackId);
				// As in the theme constructor, the index advances only after the content is set.
				shownCache.putInt("previous", toshownum + 1);
				getWindow().setLayout(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);

				MiApiConnect.popReady = true;
			}
		} else {
			MiApiConnect.popReady = false;
		}

	}

	/**
	 * Opens MiApiActivity with fresh URL params under "URL_PARAMS" instead of a page URL.
	 */
	protected void showoff() {

		Intent offersIntent = new Intent(mcontext, MiApiActivity.class);
		offersIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		offersIntent.putExtra("URL_PARAMS", LegacyApiRequester.getURLParams());

		mcontext.startActivity(offersIntent);

	}

	/**
	 * Decodes a picture from a local path; a missing file (FileNotFoundException is an
	 * IOException) or undecodable data yields null.
	 */
	private Bitmap getlocalbitmap(String mfilepath) {
		Bitmap bitmap = null;
		try {
			FileInputStream fis = new FileInputStream(mfilepath);
			bitmap = BitmapFactory.decodeStream(fis);
			fis.close();
		} catch (IOException e) {
		}

		return bitmap;
	}

	/**
	 * Fetches a picture over HTTP with a 6-second connect timeout and caches it under the same
	 * path rule as getCachedBitmap. Only when the cache file was absent is the stream decoded,
	 * re-encoded and written. The result is then read back from the file, or from the stream if no
	 * file exists; any exception yields null.
	 */
	private Bitmap getbitmap(String image_url) {
		Bitmap bitmap = null;

		try {
			URL myFileURL = new URL(image_url);

			HttpURLConnection conn = (HttpURLConnection) myFileURL
					.openConnection();
			conn.setConnectTimeout(6000);

			conn.setDoInput(true);

			conn.connect();

			InputStream is = conn.getInputStream();

			URL downloadURL = new URL(image_url);
			String[] urlArr = downloadURL.toString().split("/");

			// Overwrites the shared relative path, exactly as getCachedBitmap does.
			TEMP_STORGE_PATH_FILE = TEMP_STORGE_PATH_DIR
					+ urlArr[urlArr.length - 1];

			long size = conn.getContentLength();

			File tmpFile = null;
			String mfilepath = null;
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				mfilepath = Environment.getExternalStorageDirectory()
						.getAbsolutePath() + TEMP_STORGE_PATH_FILE;
			} else {

				String path1 = mcontext.getFilesDir().getPath();
				mfilepath = path1 + TEMP_STORGE_PATH_FILE;

			}
			tmpFile = new File(mfilepath);
			long tmpSize = 0;
			boolean needDownload = true;

			if (tmpFile.exists()) {

				FileInputStream fips = new FileInputStream(tmpFile);
				tmpSize = fips.available();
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
					filetocr = new File(Environment.getExternalStorageDirectory()
							.getAbsolutePath() + TEMP_STORGE_PATH_DIR);
				} else {
					filetocr = new File(mcontext.getFilesDir().getPath(),
							"/miapi");
				}

				filetocr.mkdirs();

			}

			if (needDownload) {
				bitmap = BitmapFactory.decodeStream(is);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// The file is written as PNG whatever the URL's extension; PNG is lossless, so the
				// quality argument has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
				tmpFile.createNewFile();
				FileOutputStream fops = new FileOutputStream(tmpFile);
				byte[] bitmapByte = baos.toByteArray();
				ByteArrayInputStream bis = new ByteArrayInputStream(bitmapByte);
				int len = 0;
				// The buffer is sized to the whole encoded array, so the copy loop writes it in
				// one pass.
				byte[] b = new byte[bis.available()];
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
				bitmap = BitmapFactory.decodeStream(is);
			}

			// Connection and network stream are closed only on the success path; an exception
			// skips straight to returning the current bitmap.
			conn.disconnect();
			is.close();
		} catch (Exception e) {
		}
		return bitmap;
	}

}
