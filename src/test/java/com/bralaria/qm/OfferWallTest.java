/*
 * Tests of the offer wall MiApiActivity: it loads the wall URL in a WebView carrying a JavaScript
 * interface named wallboard, whose dispatch(action, params) the tests call by reflection the way
 * page script would. They cover downloading an offer and awarding points once it is installed and
 * run, a failed download, the state reported for each offer, back navigation, links leading
 * elsewhere, and the offer to update the host app. connectWithoutUpdate and openWall are the
 * shared setup.
 */
package com.bralaria.qm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import stubs.AdService;

public class OfferWallTest extends SdkTestBase {
	MiApiActivity wall;
	Object bridge;

	void connectWithoutUpdate() throws Exception {
		connect();
		// versionUpdate is static, so turning it off here also holds for the tests that run
		// afterwards.
		LegacyApiRequester.versionUpdate = false; // no update dialog in this test, nor after it
	}

	void openWall(Intent intent) {
		wall = Robolectric.buildActivity(MiApiActivity.class, intent).setup().get();
		// webView is a static field, so this reads the one set by the activity just built.
		bridge = shadowOf(MiApiActivity.webView).getJavascriptInterface("wallboard");
	}

	String dispatch(String action, String params) throws Exception {
		Method dispatch = bridge.getClass().getMethod("dispatch", String.class, String.class);
		// setAccessible lets the call through even when the interface object's class is not
		// public.
		dispatch.setAccessible(true);
		return (String) dispatch.invoke(bridge, action, params);
	}

	@Test
	public void wallDownloadsAnOfferAndAwardsItsInstallAndRun() throws Exception {
		connectWithoutUpdate();
		MiApiConnect.getMiapiConnectInstance().showOffers(notifier);
		openWall(shadowOf(app).getNextStartedActivity());
		// With no user name set, the service keeps points under the device id.
		String user = LegacyApiRequester.dvid;
		assertTrue(shadowOf(MiApiActivity.webView).getLastLoadedUrl().startsWith("http://ads.example/api/sdk/wallboard?app_code=app1&"));

		dispatch("download", AdService.offerJson(AdService.offers.get(0)));
		waitFor(() -> shadowOf(wall).peekNextStartedActivity() != null);
		assertEquals("application/vnd.android.package-archive", shadowOf(wall).getNextStartedActivity().getType());
		// Exactly one wallboard/downloaded report, for offer 201.
		assertEquals(Arrays.asList("201"), events("wallboard/downloaded"));
		assertTrue(new File(Environment.getExternalStorageDirectory(), "miapi/FarmTown.apk").length() > 0);
		assertTrue(shadowOf((NotificationManager) app.getSystemService("notification")).getAllNotifications().size() > 0);

		run(install("com.example.farmtown"));
		// Installing and running the app is expected to bring two callbacks, "points 5" and then
		// "points 15 10", and a service total of 15.
		waitFor(() -> heard.size() == 2);
		assertEquals(Arrays.asList("points 5", "points 15 10"), heard);
		assertEquals(15, (int) AdService.points.get(user));
	}

	@Test
	public void aFailedDownloadStopsItsProgressNotification() throws Exception {
		connectWithoutUpdate();
		MiApiConnect.getMiapiConnectInstance().showOffers(notifier);
		openWall(shadowOf(app).getNextStartedActivity());
		AdService.stop();
		try {
			// The second offer is downloaded with the service stopped; its notification, id 202
			// after the offer, must be gone afterwards.
			dispatch("download", AdService.offerJson(AdService.offers.get(1)));
			Thread.sleep(2500);
			idle();
		} finally {
			AdService.start();
		}
		assertNull(shadowOf((NotificationManager) app.getSystemService("notification")).getNotification(202));
	}

	@Test
	public void checkstateAnswersEachOffersState() throws Exception {
		connectWithoutUpdate();
		MiApiConnect.getMiapiConnectInstance().showOffers(notifier);
		openWall(shadowOf(app).getNextStartedActivity());
		// Four offers set up four cases: a package not present, an installed package, an APK with
		// a finish time stored under app name plus "dFinishTime", and an APK with only a start
		// time under app name plus "dStart"; the expected states are 0, 1, 2 and 3.
		install("com.example.installed");
		File dir = new File(Environment.getExternalStorageDirectory(), "miapi");
		dir.mkdirs();
		new File(dir, "Done.apk").createNewFile();
		new File(dir, "Going.apk").createNewFile();
		StatsStore stats = new StatsStore(app, "miapiAppStats");
		stats.putLong("DonedFinishTime", System.currentTimeMillis());
		stats.putLong("GoingdStart", System.currentTimeMillis());

		JSONObject offers = new JSONObject();
		String[][] apps = { { "1", "New", "com.example.new" }, { "2", "Installed", "com.example.installed" },
				{ "3", "Done", "com.example.done" }, { "4", "Going", "com.example.going" } };
		for (String[] offer : apps) {
			offers.put(offer[0], new JSONObject().put("ad_id", offer[0]).put("app_name", offer[1]).put("package_name", offer[2]));
		}
		JSONObject states = new JSONObject(dispatch("checkstate", offers.toString()));
		assertEquals("0", states.getJSONObject("1").getString("state"));
		assertEquals("1", states.getJSONObject("2").getString("state"));
		assertEquals("2", states.getJSONObject("3").getString("state"));
		assertEquals("3", states.getJSONObject("4").getString("state"));
	}

	@Test
	public void wallGoesBackClosesAndOpensOutsideLinksOutside() throws Exception {
		connectWithoutUpdate();
		MiApiConnect.getMiapiConnectInstance().showOffers();
		openWall(shadowOf(app).getNextStartedActivity());
		ShadowWebView web = shadowOf(MiApiActivity.webView);
		web.setCanGoBack(true);
		// A volume key neither goes back in the WebView nor finishes the activity.
		wall.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(0, web.getGoBackInvocations());
		assertFalse(wall.isFinishing());
		// backPage with page_level detail goes back one page; with list it finishes the wall.
		dispatch("backPage", "{\"page_level\":\"detail\"}");
		idle();
		assertEquals(1, web.getGoBackInvocations());
		dispatch("backPage", "{\"page_level\":\"list\"}");
		assertTrue(wall.isFinishing());

		// Opened with includeUrl, the activity loads that page and adds no wallboard interface.
		openWall(new Intent(app, MiApiActivity.class).putExtra("includeUrl", "http://ads.example/page/102.html"));
		WebView page = MiApiActivity.webView;
		assertEquals("http://ads.example/page/102.html", shadowOf(page).getLastLoadedUrl());
		assertNull(shadowOf(page).getJavascriptInterface("wallboard"));
		// A link on the ad host loads in place; a link to another host is opened in an outside
		// activity and finishes the wall, even when the ad host appears only in its query.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://ads.example/api/sdk/wallboard/detail?ad_id=802");
		assertEquals("http://ads.example/api/sdk/wallboard/detail?ad_id=802", shadowOf(page).getLastLoadedUrl());
		assertNull(shadowOf(wall).getNextStartedActivity());
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://elsewhere.example/a");
		assertEquals("http://elsewhere.example/a", shadowOf(wall).getNextStartedActivity().getDataString());
		assertTrue(wall.isFinishing());
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://elsewhere.example/b?ads.example");
		assertEquals("http://elsewhere.example/b?ads.example", shadowOf(wall).getNextStartedActivity().getDataString());
	}

	@Test
	public void newVersionIsOfferedOrPostponedADay() throws Exception {
		connect();
		MiApiConnect.getMiapiConnectInstance().showOffers(notifier);
		Intent intent = shadowOf(app).getNextStartedActivity();
		openWall(intent);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("应用QmHost有新版本", shadowOf(update).getTitle().toString());
		// The negative button postpones the offer: the wall reopened right after shows no update
		// dialog within 6 seconds.
		update.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// Clearing the recorded dialogs makes the later null check see only dialogs shown after
		// this point.
		ShadowAlertDialog.reset();
		openWall(intent);
		Thread.sleep(6000);
		idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Setting the time stored for QmHost in miapiVerCheck to 0 brings the dialog back; its
		// positive button downloads miapi/QmHost.apk and opens the install screen.
		new StatsStore(app, "miapiVerCheck").putLong("QmHost", 0);
		openWall(intent);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(wall).peekNextStartedActivity() != null);
		assertTrue(new File(Environment.getExternalStorageDirectory(), "miapi/QmHost.apk").length() > 0);
		assertEquals("application/vnd.android.package-archive", shadowOf(wall).getNextStartedActivity().getType());
	}
}
