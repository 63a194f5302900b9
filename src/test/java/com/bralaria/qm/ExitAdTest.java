/*
 * Tests of the exit ad: showMiApiExitAd shows the pop-up dialog when a pop-up is ready and a
 * network is up and a confirm dialog otherwise, and showExitAd shows a picture dialog. exits
 * counts the listener's onExit calls, so each step can check whether a button exited, cancelled or
 * opened the offer wall.
 */
package com.bralaria.qm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class ExitAdTest extends SdkTestBase {
	int exits;
	final MIAPIExitListener exitListener = new MIAPIExitListener() {
		public void onExit() {
			exits++;
		}
	};

	Dialog showMiApiExitAd() {
		MiApiConnect.getMiapiConnectInstance().showMiApiExitAd(host, exitListener);
		// The main looper is idled before the latest dialog is read, so a dialog posted by the
		// call is already showing.
		idle();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void exitPopUpExitsCancelsOrOpensTheOfferWall() throws Exception {
		initPopAd();
		Dialog exitAd = showMiApiExitAd();
		assertTrue(exitAd instanceof PopupAdDialog && exitAd.isShowing());
		// The view with id 1789535552 opens the offer wall with URL_PARAMS ending in &from=exitad;
		// 1789535551 closes the dialog without exiting.
		exitAd.findViewById(1789535552).performClick();
		Intent wall = shadowOf(app).getNextStartedActivity();
		assertEquals(MiApiActivity.class.getName(), wall.getComponent().getClassName());
		assertTrue(wall.getStringExtra("URL_PARAMS").endsWith("&from=exitad"));
		exitAd.findViewById(1789535551).performClick();
		assertFalse(exitAd.isShowing());
		assertEquals(0, exits);

		exitAd = showMiApiExitAd();
		// The view with id 1789535550 closes the dialog and calls onExit exactly once.
		exitAd.findViewById(1789535550).performClick();
		assertFalse(exitAd.isShowing());
		assertEquals(1, exits);
	}

	@Test
	public void withoutAReadyPopUpOrANetworkTheConfirmDialogAsks() throws Exception {
		connect();
		// Connecting without initPopAd leaves no pop-up ready, so the confirm dialog is shown, and
		// its positive button exits.
		host = activity();
		showMiApiExitAd();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认退出吗？", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, exits);

		initPopAd();
		// A ready pop-up is not enough without an active network; the confirm dialog's negative
		// button only closes it, so exits stays 1.
		shadowOf((ConnectivityManager) app.getSystemService(Activity.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		showMiApiExitAd();
		confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认退出吗？", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(confirm.isShowing());
		assertEquals(1, exits);
	}

	@Test
	public void exitAdPictureDialogConfirmsOrCancels() throws Exception {
		initPopAd();
		MiApiConnect.getMiapiConnectInstance().showExitAd(host, exitListener);
		idle();
		AlertDialog exitAd = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(exitAd.isShowing());
		// The picture dialog holds a view with id 1789535535; its negative button cancels and its
		// positive button exits.
		assertTrue(exitAd.findViewById(1789535535) != null);
		exitAd.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(exitAd.isShowing());
		assertEquals(0, exits);

		MiApiConnect.getMiapiConnectInstance().showExitAd(host, exitListener);
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, exits);
	}
}
