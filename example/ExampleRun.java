// Runs the example host app under Robolectric against the ad service stand-in, presses each of its buttons in turn
// and prints what came back: callbacks, dialogs shown, activities started, notifications. See the README.
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.AdService;

@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
	ExampleActivity host;
	Dialog lastDialog;

	@Test
	public void pressEachButton() throws Exception {
		// The service is started before the activity is built, since onCreate already connects.
		AdService.start();
		// Reports external storage as mounted, for code that checks it before writing downloads
		// there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// setup() runs create, start and resume; the window focus is what the banner tests also
		// give an AdView before it loads.
		host = Robolectric.buildActivity(ExampleActivity.class).setup().windowFocusChanged(true).get();
		settle();
		for (int i = 0; i < host.layout.getChildCount(); i++) {
			View child = host.layout.getChildAt(i);
			// Only Buttons are pressed; the AdView and the TextView are skipped.
			if (child instanceof Button) {
				System.out.println("== press " + ((Button) child).getText());
				child.performClick();
				settle();
			}
		}
		System.out.println("== heard:\n" + host.heard.getText());
	}

	void settle() throws InterruptedException {
		// Thirty rounds of a 100 ms sleep and a main-looper idle, about 3 seconds, let background
		// work post its results and have them run.
		for (int i = 0; i < 30; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only the latest dialog is printed, and only once: lastDialog keeps the same dialog from
		// being reported after every later press.
		if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
			System.out.println("dialog: " + dialog.getClass().getSimpleName()
					+ (dialog instanceof AlertDialog ? " " + shadowOf((AlertDialog) dialog).getMessage() : ""));
			lastDialog = dialog;
		}
		// Each getNextStartedActivity call removes one intent, so this drains all activities
		// started since the last settle.
		for (Intent started; (started = shadowOf(host.getApplication()).getNextStartedActivity()) != null;) {
			System.out.println("started: " + started);
		}
		NotificationManager notifications = (NotificationManager) host.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		// The count covers every notification still posted, not just those from the last press.
		System.out.println("notifications: " + shadowOf(notifications).getAllNotifications().size());
	}
}
