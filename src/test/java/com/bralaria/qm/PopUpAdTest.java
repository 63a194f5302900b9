package com.bralaria.qm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

public class PopUpAdTest extends SdkTestBase {
	@Test
	public void popUpIsShownReportedAndItsApkDownloadedAndWatched() throws Exception {
		initPopAd();
		Dialog popUp = showPopUpAd();
		assertTrue(popUp instanceof PopupAdDialog2 && popUp.isShowing());
		View close = ((ViewGroup) popUp.findViewById(1789535533).getParent()).getChildAt(1);
		assertEquals(View.GONE, close.getVisibility());
		waitFor(() -> close.getVisibility() == View.VISIBLE && events("intercut/displayed").contains("101"));
		assertEquals(View.VISIBLE, close.getVisibility());
		assertSame(popUp, showPopUpAd());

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
		new StatsStore(app, "miapipopid").putValue("popcom.example.skyrun", "101");
		showPopUpAd().findViewById(1789535533).performClick();
		assertEquals("application/vnd.android.package-archive", shadowOf(app).getNextStartedActivity().getType());
		waitFor(() -> events("intercut/clicked").contains("101"));
		assertFalse(events("intercut/downloaded").contains("101"));
	}

	@Test
	public void popUpIsRefusedWithoutNetwork() throws Exception {
		initPopAd();
		shadowOf((ConnectivityManager) app.getSystemService(Activity.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals(null, showPopUpAd());
	}

	@Test
	public void pdpuAndTheCloseBarWorkLikeThePopUp() throws Exception {
		initPopAd();
		Dialog pdpu = new PDPU(host, android.R.style.Theme_Translucent_NoTitleBar);
		pdpu.show();
		waitFor(() -> events("intercut/displayed").contains("101"));
		assertTrue(pdpu.isShowing());

		Dialog popUp = showPopUpAd();
		MiApiDialog bar = new MiApiDialog(host);
		bar.show();
		View barView = ((ViewGroup) bar.findViewById(android.R.id.content)).getChildAt(0);
		assertNotSame(null, barView.getBackground());
		barView.performClick();
		assertFalse(popUp.isShowing());
	}
}
