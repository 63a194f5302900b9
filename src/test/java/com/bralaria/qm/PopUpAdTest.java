/*
 * Tests of the pop-up ad: its dialog and a control that appears after a delay, its intercut
 * events, its APK download and install watch, skipping installed apps, opening a finished download
 * or an installed app instead of downloading, refusing to show without a network, still showing an
 * ad when every one is installed, PDPU and the MiApiDialog bar, and the run checks that report a
 * missing task permission by toast.
 */
package com.bralaria.qm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.AdService;

public class PopUpAdTest extends SdkTestBase {
	@Test
	public void popUpIsShownReportedAndItsApkDownloadedAndWatched() throws Exception {
		initPopAd();
		Dialog popUp = showPopUpAd();
		assertTrue(popUp instanceof PopupAdDialog && popUp.isShowing());
		// The sibling of the ad image, hidden at first, is expected to become visible within the
		// wait.
		View close = ((ViewGroup) popUp.findViewById(1789535533).getParent()).getChildAt(1);
		assertEquals(View.GONE, close.getVisibility());
		waitFor(() -> close.getVisibility() == View.VISIBLE && events("intercut/displayed").contains("101"));
		assertEquals(View.VISIBLE, close.getVisibility());
		// Asking again while the pop-up is showing returns that same dialog.
		assertSame(popUp, showPopUpAd());

		// Clicking the ad image dismisses the pop-up and starts the download.
		popUp.findViewById(1789535533).performClick();
		assertFalse(popUp.isShowing());
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertTrue(events("intercut/clicked").contains("101") && events("intercut/downloaded").contains("101"));
		assertEquals("application/vnd.android.package-archive", shadowOf(app).getNextStartedActivity().getType());
		assertTrue(shadowOf((NotificationManager) app.getSystemService("notification")).getAllNotifications().size() > 0);

		run(install("com.example.skyrun"));
		waitFor(() -> events("intercut/actived").contains("101"));
		assertEquals(Arrays.asList("101"), events("intercut/installed"));
		assertEquals(Arrays.asList("101"), events("intercut/actived"));
	}

	@Test
	public void popUpSkipsInstalledAppsAndAClickEvent1OpensItsUrl() throws Exception {
		initPopAd();
		// With the first ad's app installed, the pop-up picks ad 102, which opens its page instead
		// of downloading.
		install("com.example.skyrun");
		showPopUpAd().findViewById(1789535533).performClick();
		Intent page = shadowOf(app).getNextStartedActivity();
		assertEquals("http://ads.example/page/102.html", page.getStringExtra("includeUrl"));
		waitFor(() -> events("intercut/clicked").contains("102"));
		assertTrue(events("intercut/displayed").contains("102"));
	}

	@Test
	public void clickingAnInstalledAppStartsIt() throws Exception {
		initPopAd();
		Dialog popUp = showPopUpAd();
		// The app is installed only after the dialog is up, so the click starts it and reports it
		// actived once.
		ComponentName main = install("com.example.skyrun");
		popUp.findViewById(1789535533).performClick();
		assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
		waitFor(() -> events("intercut/actived").contains("101"));
		assertEquals(Arrays.asList("101"), events("intercut/actived"));
	}

	@Test
	public void aFinishedDownloadIsOpenedNotDownloadedAgain() throws Exception {
		initPopAd();
		new File(Environment.getExternalStorageDirectory(), "SkyRun.apk").createNewFile();
		// The key is "pop" plus the package name; with it and an APK file present, the click opens
		// the install screen and reports no download.
		new StatsStore(app, "miapipopid").putValue("popcom.example.skyrun", "101");
		showPopUpAd().findViewById(1789535533).performClick();
		assertEquals("application/vnd.android.package-archive", shadowOf(app).getNextStartedActivity().getType());
		waitFor(() -> events("intercut/clicked").contains("101"));
		assertFalse(events("intercut/downloaded").contains("101"));
	}

	@Test
	public void aFailedDownloadStopsItsProgressNotification() throws Exception {
		initPopAd();
		Dialog popUp = showPopUpAd();
		AdService.stop();
		try {
			popUp.findViewById(1789535533).performClick();
			Thread.sleep(2500);
			idle();
		} finally {
			AdService.start();
		}
		assertNull(shadowOf((NotificationManager) app.getSystemService("notification")).getNotification(101));
	}

	@Test
	public void withEveryAdInstalledThePopUpsStillShowOne() throws Exception {
		initPopAd();
		for (String packageName : new String[] { "com.example.skyrun", "com.example.newsday", "com.example.gemmatch" }) {
			install(packageName);
		}
		assertTrue(showPopUpAd().isShowing());
		// Even with all three ad apps installed, the pop-up, PDPU and the exit picture each still
		// show an ad.
		Dialog pdpu = new PDPU(host, android.R.style.Theme_Translucent_NoTitleBar);
		pdpu.show();
		assertTrue(pdpu.isShowing());
		MiApiConnect.getMiapiConnectInstance().showExitAd(host, null);
		idle();
		ImageView picture = ShadowAlertDialog.getLatestAlertDialog().findViewById(1789535535);
		assertNotNull(picture.getDrawable());
	}

	/**
	 * Throws from getRecentTasks, as happens when the task permission is missing.
	 */
	@Implements(ActivityManager.class)
	public static class ShadowTasksDenied extends ShadowActivityManager {
		@Implementation
		protected List<ActivityManager.RecentTaskInfo> getRecentTasks(int maxNum, int flags) {
			throw new SecurityException("GET_TASKS");
		}
	}

	@Test
	@Config(shadows = ShadowTasksDenied.class)
	public void withoutTheTaskPermissionTheRunChecksSayItOnTheMainThread() throws Exception {
		connect();
		InstallCheckTask popUpCheck = new InstallCheckTask(app, "SkyRun", "101", "t101", null, "com.example.skyrun");
		InstallWatchTask bannerCheck = new InstallWatchTask(app, "SkyRun", "101", "t101", null, "com.example.skyrun");
		AppActivationTask offerCheck = new AppActivationTask(app, "com.example.skyrun", "101", 0, null, "t101", "");
		List<Boolean> found = Collections.synchronizedList(new ArrayList<Boolean>());
		// The checks run off the main thread; their three toasts appear only after the main looper
		// is idled, and each check returns false.
		Thread timer = new Thread(() -> {
			found.add(popUpCheck.checkRun("com.example.skyrun"));
			found.add(bannerCheck.checkRun("com.example.skyrun"));
			found.add(offerCheck.checkRun("com.example.skyrun"));
		});
		timer.start();
		timer.join();
		idle();
		assertEquals(Arrays.asList(false, false, false), found);
		assertEquals(3, ShadowToast.shownToastCount());
		assertEquals("权限缺失，请在AndroidManifest.xml中添加", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void popUpIsRefusedWithoutNetwork() throws Exception {
		initPopAd();
		shadowOf((ConnectivityManager) app.getSystemService(Activity.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// showPopUpAd gives null when there is no active network.
		assertEquals(null, showPopUpAd());
	}

	@Test
	public void pdpuAndTheCloseBarWorkLikeThePopUp() throws Exception {
		initPopAd();
		Dialog pdpu = new PDPU(host, android.R.style.Theme_Translucent_NoTitleBar);
		pdpu.show();
		waitFor(() -> events("intercut/displayed").contains("101"));
		assertTrue(pdpu.isShowing());
		// The three-argument PDPU with a null last argument also shows.
		Dialog exitAd = new PDPU(host, android.R.style.Theme_Translucent_NoTitleBar, null);
		exitAd.show();
		assertTrue(exitAd.isShowing());

		Dialog popUp = showPopUpAd();
		MiApiDialog bar = new MiApiDialog(host);
		bar.show();
		// The bar's first content view has a background, and clicking it dismisses the showing
		// pop-up.
		View barView = ((ViewGroup) bar.findViewById(android.R.id.content)).getChildAt(0);
		assertNotSame(null, barView.getBackground());
		barView.performClick();
		assertFalse(popUp.isShowing());
	}
}
