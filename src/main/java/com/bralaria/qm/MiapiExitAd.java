/*
 * Shows an exit-confirmation AlertDialog that holds an ad image in a centered container. The
 * confirm button dismisses the dialog and calls the listener's onExit, and the cancel button only
 * dismisses it. The ad comes from a JSON array cached under "qupoptuarray"/"previousarr", and a
 * rotating index stored under "qupoptu"/"previous" picks which one. Images are read from a
 * "/miapi/" file cache on external storage when it is mounted, or else from the app's files
 * directory. A missing image is queued for download, and the next two ads' images are prefetched.
 * The dialog is shown through a Handler post, so the constructor and then showAd must run on a
 * thread with a Looper.
 */
package com.bralaria.qm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Although this extends Dialog, the window actually shown is the separate AlertDialog held in
 * alertDialog.
 */
public class MiapiExitAd extends Dialog {

	private Dialog alertDialog;
	private Context context;
	private RelativeLayout container;
	private ImageView imageView1;
	private Button button1;
	private Button button2;
	private Button button3;
	/**
	 * new Handler() binds to the constructing thread's Looper, so construction must happen on a
	 * Looper thread such as the main thread.
	 */
	Handler mHandler = new Handler();
	/**
	 * Static, so it is shared by all instances and overwritten by each constructor call.
	 */
	private static String popUpAdURLParams;
	private String filesavepath = "";
	private String TEMP_STORGE_PATH_FILE = null;
	private static String TEMP_STORGE_PATH_DIR = "/miapi/";

	public MiapiExitAd(Context context) {
		super(context);
		this.context = context;
		container = new RelativeLayout(context);
		imageView1 = new ImageView(context);
		button1 = new Button(context);
		button2 = new Button(context);
		button3 = new Button(context);
		popUpAdURLParams = MiApiConnect.displayAdURLParams;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			filesavepath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
		} else {
			String path = context.getFilesDir().getPath();
			filesavepath = path;
		}

	}

	/**
	 * Posted at the end of showAd, so alertDialog is already built when show() runs on the
	 * handler's thread.
	 */
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			updateResultsInUi();
		}
	};

	public void showAd(Context context, final MIAPIExitListener exitListener) {
		this.context = context;
		// removeAllViews detaches imageView1 from the previous container, because a view can have
		// only one parent and addView would otherwise throw IllegalStateException.
		if (container != null) {
			container.removeAllViews();
			container = new RelativeLayout(this.context);
		} else
			container = new RelativeLayout(this.context);

		RelativeLayout.LayoutParams layoutParams;
		layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		// Makes width the shorter side; for example, 1920x1080 becomes width 1080 and height 1920.
		if (width > height) {
			int tmp = width;
			width = height;
			height = tmp;
		}
		layoutParams = new RelativeLayout.LayoutParams(width * 7 / 10,
				height * 7 / 10);
		layoutParams = new RelativeLayout.LayoutParams(400, 400);

		RelativeLayout.LayoutParams containerParams;
		containerParams = new RelativeLayout.LayoutParams(layoutParams);
		containerParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		imageView1.setImageResource(R.drawable.xyt_miapi);
		String image_url = null;
		JSONArray array;
		StatsStore adListCache = new StatsStore(context, "qupoptuarray");
		String adList = adListCache.getValue("previousarr");

		StatsStore shownCache = new StatsStore(context, "qupoptu");
		int lastShown = shownCache.getInt("previous");
		int toshow = 0;
		JSONObject result = null;
		if (adList != null) {
			try {
				array = new JSONArray(adList);
				// Wraps the stored index once; for example, lastShown 5 with 4 ads becomes 1.
				if (lastShown >= array.length())
					lastShown = lastShown -array.length();
				int fallback = lastShown;
				toshow = AppInstallHelper.findAdToShow(context, array, lastShown);
				// findAdToShow signals no match with -1, and the wrapped index is then used as it
				// is.
				if (toshow == -1) {
					toshow = fallback;
				}
				result = (JSONObject) array.get(toshow);

				image_url = result.getString("picture_url");

				 // The next two ads are found by searching from the index after each one found,
				 // and their images are fetched 1 s and 2 s later on separate timers.
				 final int nextToShow =AppInstallHelper.findAdToShow(context, array,
				 toshow+1);


				final int thirdToShow =AppInstallHelper.findAdToShow(context, array,
						nextToShow+1);

				JSONObject nextAd = (JSONObject) array.get(nextToShow);
				final String nextImageUrl = nextAd.getString("picture_url");
				JSONObject thirdAd = (JSONObject) array.get(thirdToShow);
				final String thirdImageUrl = thirdAd.getString("picture_url");

				// prefetch the next two images
				Timer nextPictureTimer = new Timer();
				nextPictureTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						AppInstallHelper.downimg(MiapiExitAd.this.context,
								nextImageUrl);
					}
				}, 1000);
				Timer thirdPictureTimer = new Timer();
				thirdPictureTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						AppInstallHelper.downimg(MiapiExitAd.this.context,
								thirdImageUrl);
					}
				}, 2000);


			} catch (JSONException e) {
				e.printStackTrace();
			}
			imageView1 = new ImageView(this.context);
			final String finalImageUrl = image_url;
			Bitmap cachedBitmap = getCachedBitmap(image_url);
			// On a cache miss, popReady is cleared and a download is scheduled, but this dialog
			// still shows with a null bitmap.
			if(cachedBitmap == null){

				MiApiConnect.popReady = false;
				Timer retryTimer = new Timer();
				retryTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						AppInstallHelper.downimg(MiapiExitAd.this.context,
								finalImageUrl);
					}
				}, 1000);
			}
			imageView1.setImageBitmap(cachedBitmap);
		}
		imageView1.setId(1789535535);
		container.addView(imageView1, containerParams);
		// Applies to this Dialog's own window, not to alertDialog.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		alertDialog = new AlertDialog.Builder(this.context).setView(container)
				.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						exitListener.onExit();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
		mHandler.post(mUpdateResults);
		// Stores the index after the one shown, so the next call starts its search there; for
		// example, showing ad 2 stores 3, and with no cached list toshow stays 0 and 1 is stored.
		int toSave = toshow +1;
		shownCache.putInt("previous", toSave);

	}

	/**
	 * The file name is the last "/"-separated part of the URL, so ".../img/a.png" maps to
	 * "/miapi/a.png" under the chosen root. Returns null when the file is absent, after creating
	 * the directory, and also on any exception.
	 */
	private Bitmap getCachedBitmap(String imgurl) {
		Bitmap bitmap = null;
		try {
			URL filesrc = new URL(imgurl);
			String[] filename = filesrc.toString().split("/");
			TEMP_STORGE_PATH_FILE = TEMP_STORGE_PATH_DIR
					+ filename[filename.length - 1];

			String mfilepath = null;
			File tempfile = null;
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				mfilepath = Environment.getExternalStorageDirectory()
						.getAbsolutePath() + TEMP_STORGE_PATH_FILE;
			} else {
				String path = context.getFilesDir().getPath();
				mfilepath = path + TEMP_STORGE_PATH_FILE;

			}
			tempfile = new File(mfilepath);
			boolean needdown = true;
			if (tempfile.exists()) {
				FileInputStream fins = new FileInputStream(tempfile);
				// The stream is opened only to probe the file; the size is not used afterwards.
				long size = fins.available();
				fins.close();
				needdown = false;
			} else {
				File file = null;
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					file = new File(Environment.getExternalStorageDirectory()
							.getAbsolutePath() + TEMP_STORGE_PATH_DIR);
				} else {
					file = new File(context.getFilesDir().getPath(), "/miapi");
				}
				// Creates the cache directory when the file is missing, so a later write into it
				// has a parent directory.
				file.mkdirs();
			}
			if (!tempfile.exists()) {
				return null;
			}
			FileInputStream fin = new FileInputStream(tempfile);
			bitmap = BitmapFactory.decodeStream(fin);
			fin.close();
		} catch (Exception e) {
		}
		return bitmap;
	}

	/**
	 * Needs alertDialog to have been built by showAd first; it is only reached through the
	 * mHandler post.
	 */
	protected void updateResultsInUi() {
		alertDialog.show();
	}

}
