/*
 * Robolectric tests of the banner ad: shown in an AdView with its image cached, its displayed,
 * clicked, downloaded, installed and actived events reported, its APK downloaded with a
 * notification and an install screen, refreshed on a timer, a page opened for an ad that has one,
 * failures passed to a UDAN callback, and a downloaded app started when its package is added.
 * showBanner is the shared first step of most of them.
 */
package com.bralaria.qm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.AdService;

public class BannerAdTest extends SdkTestBase {

	/**
	 * Focus is given by hand, and the wait ends once the AdView has added its first child, the ad
	 * view itself.
	 */
	AdView showBanner(Activity host) throws Exception {
		AdView banner = new AdView(host);
		host.setContentView(banner);
		banner.onWindowFocusChanged(true);
		waitFor(() -> banner.getChildCount() > 0);
		return banner;
	}

	@Test
	public void bannerIsShownReportedAndItsApkDownloadedInstalledAndRun() throws Exception {
		connect();
		Activity host = activity();
		AdView banner = showBanner(host);
		View ad = banner.getChildAt(0);
		assertEquals(320, ad.getLayoutParams().width);
		assertEquals(50, ad.getLayoutParams().height);
		// The ad image is cached under external storage as miapi/<ad id>.png.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "miapi/101.png").exists());
		waitFor(() -> events("displayed").contains("101"));

		ad.performClick();
		AlertDialog download = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("应用下载", shadowOf(download).getTitle().toString());
		// The positive button of the download dialog starts the APK download.
		download.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The install screen is started only after the download finishes, so waiting for it waits
		// for the whole download.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertTrue(events("clicked").contains("101") && events("downloaded").contains("101"));
		assertTrue(new File(Environment.getExternalStorageDirectory(), "SkyRun.apk").length() > 0);
		assertTrue(shadowOf((NotificationManager) app.getSystemService("notification")).getAllNotifications().size() > 0);
		Intent installScreen = shadowOf(app).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", installScreen.getType());

		// Installing and then running the package is what makes the installed and actived reports,
		// each expected exactly once.
		run(install("com.example.skyrun"));
		waitFor(() -> events("actived").contains("101"));
		assertEquals(Arrays.asList("101"), events("installed"));
		assertEquals(Arrays.asList("101"), events("actived"));
		banner.onWindowFocusChanged(false);
	}

	@Test
	public void bannerRefreshesOnItsTimerAndAClickEvent1OpensItsUrl() throws Exception {
		// A small refresh time lets the test see the first ad replaced by the next within its
		// wait.
		MiApiConnect.myrtime = 8;
		connect();
		AdView banner = showBanner(activity());
		View first = banner.getChildAt(0);
		waitFor(() -> banner.getChildAt(0) != first);
		assertTrue(events("displayed").containsAll(Arrays.asList("101", "102")));

		banner.getChildAt(0).performClick();
		// Ad 102 opens its page in MiApiActivity through the includeUrl extra instead of
		// downloading.
		Intent page = shadowOf(app).getNextStartedActivity();
		assertEquals(MiApiActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("http://ads.example/page/102.html", page.getStringExtra("includeUrl"));
		banner.onWindowFocusChanged(false);
	}

	@Test
	public void aFailedDownloadStopsItsProgressNotification() throws Exception {
		connect();
		AdView banner = showBanner(activity());
		banner.getChildAt(0).performClick();
		// The service stops after the click but before the download is confirmed, so the download
		// itself fails; the finally block restarts the service for later tests.
		AdService.stop();
		try {
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			Thread.sleep(2500);
			idle();
		} finally {
			AdService.start();
		}
		// The progress notification's id is the ad id, 101 here.
		assertNull(shadowOf((NotificationManager) app.getSystemService("notification")).getNotification(101));
		banner.onWindowFocusChanged(false);
	}

	@Test
	public void bannerFailuresReachTheCallbackAndARefreshFollowsANetworkError() throws Exception {
		connect();
		// With auto refresh off, no new request follows the first two failures.
		BannerAd.autoRefresh = false;
		final List<String> errors = new ArrayList<>();
		final List<View> shown = new ArrayList<>();
		UDAN host = new UDAN() {
			public void getDisplayAdResponse(View view) {
				BannerAd.autoRefresh = false; // no refresh after this test
				shown.add(view);
			}

			public void getDisplayAdResponseFailed(String error) {
				errors.add(error);
			}
		};
		// The ad list is saved and emptied so the service has nothing to serve, which is expected
		// to give "No ad to display."; it is put back in the finally block.
		List<Map<String, String>> ads = new ArrayList<>(AdService.ads);
		AdService.ads.clear();
		try {
			MiApiConnect.getMiapiConnectInstance().getDisplayAd(host);
			waitFor(() -> errors.size() == 1);
		} finally {
			AdService.ads.addAll(ads);
		}
		AdService.stop();
		HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		failing.createContext("/", exchange -> {
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		failing.start();
		try {
			MiApiConnect.getMiapiConnectInstance().getDisplayAd(host);
			waitFor(() -> errors.size() == 2);
		} finally {
			failing.stop(0);
		}
		MiApiConnect.myrtime = 8;
		BannerAd.autoRefresh = true;
		// With auto refresh on and the service down, the third request fails too; once the service
		// is restarted a refresh follows and delivers exactly one shown view.
		try {
			MiApiConnect.getMiapiConnectInstance().getDisplayAd(host);
			waitFor(() -> errors.size() == 3);
		} finally {
			AdService.start();
		}
		waitFor(() -> shown.size() == 1);
		assertEquals(Arrays.asList("No ad to display.", "Network error.", "Network error."), errors);
		assertEquals(1, shown.size());
	}

	@Test
	public void anAppDownloadedFromAnAdIsStartedOnceInstalled() throws Exception {
		connect();
		ComponentName main = install("com.example.skyrun");
		// With no download finish time recorded for the package, its install starts nothing.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.skyrun")));
		idle();
		assertEquals(null, shadowOf(app).getNextStartedActivity());

		// The key is the package name followed by "dFinishTime"; once it holds a time, the same
		// broadcast starts the app's main activity.
		new StatsStore(app, "miapiAppStats").putLong("com.example.skyrundFinishTime", System.currentTimeMillis());
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.skyrun")));
		idle();
		assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
	}
}
