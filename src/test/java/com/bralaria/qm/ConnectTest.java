/*
 * Tests of connecting: reading the app id, secret, channel and user name from manifest meta-data
 * and sending a points spend owed from earlier, failing when the service does not answer, working
 * without the phone state permission, encoding each request with the app key, and keeping the
 * latest session cookie.
 */
package com.bralaria.qm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import org.junit.Test;

import stubs.AdService;

public class ConnectTest extends SdkTestBase {

	@Test
	public void connectsWithManifestMetaDataAndSendsTheOwedSpend() throws Exception {
		Bundle meta = new Bundle();
		meta.putString("MiApiappid", "app7");
		meta.putString("MiApiappsec", "sec7");
		meta.putInt("MiApiChannel", 12);
		meta.putString("MIAPIUserAccountName", "alice");
		// The meta-data is put on the package's own info, where ConnectMiApi(app), given no id or
		// secret, reads them.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
		SharedPreferences points = app.getSharedPreferences("miapiPointsPrefrences", 0);
		// An owed spend of 3 against 10 on the service for alice is expected to leave 7 both
		// locally and on the service, with the owed amount reset to 0.
		points.edit().putInt("miapiOfPNeedtoann", 3).commit();
		AdService.points.put("alice", 10);

		MiApiConnect.ConnectMiApi(app);
		waitFor(() -> points.getInt("miapiOfPNeedtoann", -1) == 0 && !MiApiConnect.myappkey.isEmpty());

		assertEquals("sec7", MiApiConnect.myappkey);
		assertTrue(MiApiConnect.queryflg());
		assertEquals(7, points.getInt("miapiOfferPoints", 0));
		assertEquals(7, (int) AdService.points.get("alice"));
	}

	@Test
	public void connectWithoutAnAnswerFails() throws Exception {
		AdService.stop();
		try {
			connect();
			// myappkey becomes "fail" when the connect gets no answer.
			assertEquals("fail", MiApiConnect.myappkey);
		} finally {
			AdService.start();
		}
	}

	@Test
	public void connectsWithoutThePhoneStatePermission() throws Exception {
		shadowOf(app.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
		connect();
		assertEquals("sec1", MiApiConnect.myappkey);
		// Without the permission the device id starts with "emulator".
		assertTrue(LegacyApiRequester.dvid.startsWith("emulator"));
	}

	@Test
	public void requestsAreEncodedWithTheAppKeyAndAWrongKeyIsRefused() throws Exception {
		connect();
		String url = "http://wall.adhost.example/api/sdk/wallboard/point/get?";
		// The same parameters succeed with the right key and get an error once myappkey changes,
		// so the encoding uses myappkey as it is at call time.
		assertTrue(StatConnector.connectToURL(url, LegacyApiRequester.getURLParams()).contains("success"));
		MiApiConnect.myappkey = "not-the-key";
		assertTrue(StatConnector.connectToURL(url, LegacyApiRequester.getURLParams()).contains("error"));
	}

	@Test
	public void sessionCookieIsKeptReplacedAndSentBack() throws Exception {
		connect();
		String first = MiApiConnect.getcookie("miapicook", "banmiapicook");
		connect();
		String cookie = MiApiConnect.getcookie("miapicook", "banmiapicook");
		// Each connect replaces the cookie with a new one of the form sid=<word chars>; and later
		// requests send the latest.
		assertTrue(cookie.matches("sid=\\w+;") && !cookie.equals(first));

		StatConnector.connectToURL("http://ads.example/api/sdk/intercut/stat/clicked?", LegacyApiRequester.getURLParams() + "&ad_id=101&");
		assertEquals(cookie, AdService.events.get(0).get("cookie"));
	}
}
