/*
 * Tests of points through MiApiConnect and the older MiApiOfConnect: award, spend and show each
 * report one total to the notifier, kept on the service under the user and locally under
 * miapiOfferPoints in miapiPointsPrefrences. Zero awards, negative spends and overspends change
 * nothing, and showing points without the service reports the saved total.
 */
package com.bralaria.qm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.Arrays;

import org.junit.Test;

import stubs.AdService;

public class PointsTest extends SdkTestBase {

	int savedTotal() {
		return app.getSharedPreferences("miapiPointsPrefrences", 0).getInt("miapiOfferPoints", 0);
	}

	@Test
	public void pointsAreAwardedSpentAndShown() throws Exception {
		connect();
		MiApiConnect api = MiApiConnect.getMiapiConnectInstance();
		api.awardPoints(notifier, 20);
		waitFor(() -> heard.size() == 1);
		api.spendPoints(notifier, 5);
		waitFor(() -> heard.size() == 2);
		api.showpoints(notifier);
		waitFor(() -> heard.size() == 3);
		assertEquals(Arrays.asList("points 20", "points 15", "points 15"), heard);
		assertEquals(15, savedTotal());
		assertEquals(15, (int) AdService.points.get(LegacyApiRequester.dvid));
	}

	@Test
	public void nothingOrTooMuchIsNotSpentAndAnUnreachableServerShowsTheSavedTotal() throws Exception {
		connect();
		MiApiConnect api = MiApiConnect.getMiapiConnectInstance();
		api.awardPoints(notifier, 10);
		waitFor(() -> heard.size() == 1);
		// These three calls together are expected to add a single failure report and leave the
		// service total at 10.
		api.awardPoints(notifier, 0);
		api.spendPoints(notifier, -3);
		api.spendPoints(notifier, 11);
		// A fixed sleep rather than a wait, because the check is that nothing further arrives.
		Thread.sleep(1000);
		assertEquals(Arrays.asList("points 10", "failed 处理积分失败,请检查网络,确保积分足够消费"), heard);
		assertEquals(10, (int) AdService.points.get(LegacyApiRequester.dvid));

		AdService.stop();
		try {
			api.showpoints(notifier);
			waitFor(() -> heard.size() == 3);
		} finally {
			AdService.start();
		}
		assertEquals("points 10", heard.get(2));
	}

	@Test
	public void legacyConnectionKeepsItsOwnUserAndPoints() throws Exception {
		MiApiOfConnect legacy = new MiApiOfConnect(app, "app2", "sec2");
		// The constructor makes the new object the instance that getMiapiConnectInstance returns.
		assertSame(legacy, MiApiOfConnect.getMiapiConnectInstance());
		waitFor(() -> MiApiOfConnect.queryflg() && MiApiConnect.myappkey.equals("sec2"));
		// setUserName makes bob the user for points on the service and for point_user_id in the
		// wall URL.
		legacy.setUserName("bob");
		legacy.awardPoints(notifier, 30);
		waitFor(() -> heard.size() == 1);
		legacy.spendPoints(notifier, 12);
		waitFor(() -> heard.size() == 2);
		legacy.showpoints(notifier);
		waitFor(() -> heard.size() == 3);
		assertEquals(Arrays.asList("points 30", "points 18", "points 18"), heard);
		assertEquals(18, (int) AdService.points.get("bob"));
		// The no-argument showpoints returns the total directly instead of calling back.
		assertEquals(18, legacy.showpoints());

		legacy.showOffers(notifier);
		Intent wall = shadowOf(app).getNextStartedActivity();
		assertTrue(wall.getStringExtra("URL_PARAMS").contains("&point_user_id=bob&"));
	}
}
