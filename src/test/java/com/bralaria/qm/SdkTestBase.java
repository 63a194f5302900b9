/*
 * Runs each Robolectric test against the local AdService with its recorded events, points and
 * credits cleared, external storage mounted, and the SDK's static fields reset, so every test
 * begins like a freshly started host process. Tests call connect, then initPopAd, which sets host,
 * before showPopUpAd uses that host. waitFor polls a condition while draining the main looper,
 * which lets background SDK work and main-thread tasks both progress. The notifier writes each
 * callback into heard as text.
 */
package com.bralaria.qm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.AdService;

/** A host app under Robolectric, against the ad service stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
	Application app;
	Activity host;
	/**
	 * Holds entries such as "points 5", "points 5 20" or "failed <error>". It is synchronized so
	 * callbacks on other threads can add to it while the test reads it.
	 */
	final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
	final MiApiNotifier notifier = new MiApiNotifier() {
		public void getUpdatePoints(int points) {
			heard.add("points " + points);
		}

		public void getUpdatePoints(int amount, int totalMiPoints) {
			heard.add("points " + amount + " " + totalMiPoints);
		}

		public void getUpdatePointsFailed(String error) {
			heard.add("failed " + error);
		}
	};

	@Before
	public void startHost() throws Exception {
		// start returns at once when the server already runs, so one server serves every test in
		// the JVM; reset is what clears the previous test's data.
		AdService.start();
		AdService.reset();
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// one process per host app on a device: the SDK's singletons start anew for each test's app
		Field banner = MiApiConnect.class.getDeclaredField("miapiDisplayAd");
		// The field is not accessible from here, and it is static, so set takes null as its
		// target.
		banner.setAccessible(true);
		banner.set(null, null);
		LegacyApiRequester.uName = "";
		MiApiConnect.myappkey = "";
		MiApiConnect.myrtime = 600;
		MiApiConnect.myirtime = 0;
		BannerAd.autoRefresh = true;
	}

	void connect() throws Exception {
		MiApiConnect.ConnectMiApi(app, "app1", "sec1");
		// startHost cleared myappkey to "", so this waits for this test's connect rather than
		// passing on an earlier test's key.
		waitFor(() -> !MiApiConnect.myappkey.isEmpty());
	}

	/** Connects and fetches the pop-up ads, with their pictures, for the host activity. */
	void initPopAd() throws Exception {
		connect();
		host = activity();
		MiApiConnect.getMiapiConnectInstance().initPopAd(host);
		File pictures = new File(Environment.getExternalStorageDirectory(), "miapi");
		// pictures.list() is null until the miapi directory exists, hence the null check before
		// the length test.
		waitFor(() -> new StatsStore(host, "qupoptuarray").getValue("previousarr") != null && pictures.list() != null
				&& pictures.list().length == 3);
	}

	Dialog showPopUpAd() {
		MiApiConnect.getMiapiConnectInstance().showPopUpAd(host);
		// Runs posted main-thread work first, so a dialog shown by that work counts as the latest.
		idle();
		return ShadowDialog.getLatestDialog();
	}

	Activity activity() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 600 polls of 50 ms, about 30 s. On timeout it returns without failing, so the
		// caller's assertions must catch an unmet condition.
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
	}

	/** The ad ids of the stand-in's recorded events of that kind, for this test's device (earlier tests' timers may still report). */
	static List<String> events(String kind) {
		List<String> ids = new ArrayList<>();
		synchronized (AdService.events) {
			for (Map<String, String> e : AdService.events) {
				// Calling equals on dvid makes events without an imei parameter (null) fail the
				// match.
				if (e.get("event").equals(kind) && LegacyApiRequester.dvid.equals(e.get("imei"))) {
					ids.add(e.get("ad_id"));
				}
			}
		}
		return ids;
	}

	/** Installs the package with a launcher activity. */
	ComponentName install(String packageName) throws Exception {
		ComponentName main = new ComponentName(packageName, packageName + ".Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// The launcher filter lets queries for main launcher activities find the package; the
		// activity must be registered first.
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
		return main;
	}

	/** The installed package runs: it stands in the recent tasks. */
	void run(ComponentName main) {
		ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
		task.baseIntent = new Intent().setComponent(main);
		// Replaces the whole recent task list, so only the last package passed to run appears as
		// running.
		shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE)).setRecentTasks(Collections.singletonList(task));
	}
}
