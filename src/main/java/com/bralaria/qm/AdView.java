/*
 * A RelativeLayout that hosts a single display ad. On construction it records the screen size in
 * portrait orientation, reads URL parameters and a stored advertise id. Whenever the window
 * regains focus, it turns BannerAd auto-refresh on and asks MiApiConnect for a display ad, passing
 * itself as the callback. Both callbacks post mUpdateResults to the static mHandler, so the view
 * swap in updateResultsInUi runs on that handler's thread.
 */
package com.bralaria.qm;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout implements UDAN {

	/**
	 * Created when the class loads, so it is bound to the Looper of the thread that first loads
	 * AdView.
	 */
	static final Handler mHandler = new Handler();
	/**
	 * Set only by a successful ad response and cleared once the view is added. A failure posts the
	 * same runnable but leaves this false, so the layout stays as it was.
	 */
	boolean update_display_ad = false;
	private View adView;
	public String displayAdURLParams;
	static Context ctx;
	private int screenWidth;
	private int screenHeight;

	public AdView(Context context) {
		super(context);
		ctx = context;
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		// Swaps the values so screenWidth holds the shorter side: a 1920x1080 landscape screen
		// becomes width 1080, height 1920.
		if (screenWidth > screenHeight) {
			int tempsize = screenWidth;
			screenWidth = screenHeight;
			screenHeight = tempsize;
		}
		displayAdURLParams = LegacyApiRequester.getURLParams();
		// 设备过来的广告标识
		StatsStore prefs = new StatsStore(ctx, "miapiAdsInstall");
		prefs.getValue("miapiinstall");
		String advertiseId = prefs.getValue("advertiseidFrom");
		announcetoserver(advertiseId);
	}	
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ctx = context;
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		if (screenWidth > screenHeight) {
			int tempsize = screenWidth;
			screenWidth = screenHeight;
			screenHeight = tempsize;
		}
		displayAdURLParams = LegacyApiRequester.getURLParams();
		// 设备过来的广告标识
		StatsStore prefs = new StatsStore(ctx, "miapiAdsInstall");
		prefs.getValue("miapiinstall");
		String advertiseId = prefs.getValue("advertiseidFrom");
		announcetoserver(advertiseId);
		
	}

	private void announcetoserver(String advertiseId) {
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (!hasFocus) {
			BannerAd.autoRefresh = false;
		} else {
			BannerAd.autoRefresh = true;
			MiApiConnect.getMiapiConnectInstance().getDisplayAd(this);
		}
	}

	@Override
	public void getDisplayAdResponse(View view) {

		// catch layout size here
		adView = view;
		// Scales the ad to this layout's measured width while keeping its aspect ratio. For
		// example, a 320x50 ad in a 720-pixel-wide layout gets height 720*50/320 = 112, truncated
		// by integer division.
		int ad_width = adView.getLayoutParams().width;
		int ad_height = adView.getLayoutParams().height;
		int desired_width = getMeasuredWidth();
		LayoutParams layout = new LayoutParams(desired_width, desired_width
				* ad_height / ad_width);
		adView.setLayoutParams(layout);
		update_display_ad = true;

		mHandler.post(mUpdateResults);
	}

	@Override
	public void getDisplayAdResponseFailed(String error) {
		mHandler.post(mUpdateResults);
	}

	final Runnable mUpdateResults = new Runnable() {
		@Override
		public void run() {
			updateResultsInUi();
		}
	};

	private void updateResultsInUi() {
		if (update_display_ad) {
			this.removeAllViews();
			if (screenWidth > screenHeight) {
				int tempsize = screenWidth;
				screenWidth = screenHeight;
				screenHeight = tempsize;
			}
			LayoutParams adLayout = new LayoutParams(480, 75);
			// The width tier picks the slot: below 480 it is a fixed 320x50, and from 480 to 979
			// it is the full width at a 320:50 ratio, so 600 gives 600x93.
			if (screenWidth < 480) {
				adLayout = new LayoutParams(320, 50);
			} else if (screenWidth < 640) {
				adLayout = new LayoutParams(screenWidth, screenWidth * 50 / 320);
			} else if (screenWidth < 980) {
				adLayout = new LayoutParams(screenWidth, screenWidth * 50 / 320);
			} else {
				adLayout = new LayoutParams(0 * screenWidth, 0 * screenWidth
						* 50 / 320);
			}
			// These layout params replace the ones set in getDisplayAdResponse.
			this.addView(adView, adLayout);
			update_display_ad = false;
		}
	}

	

}
