package com.obtevia.enigma;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;

import com.obtevia.stubs.EngineUnit;
import com.obtevia.stubs.ShadowUnitBluetoothDevice;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Goes from the meter to the settings screens that talk to the unit, as a user does. */
final class UnitScreens {
	private UnitScreens() {
	}

	/** The meter, connected to unit through Option > connect and the device dialog. */
	static ActivityController<MeterActivity> connectedMeter(EngineUnit unit, String subtitle) {
		ShadowUnitBluetoothDevice.pair(unit);
		ActivityController<MeterActivity> meter = Robolectric.buildActivity(MeterActivity.class).setup();
		MeterTest.connect(meter.get());
		UiSupport.waitFor(() -> subtitle.equals(meter.get().getSupportActionBar().getSubtitle()));
		return meter;
	}

	/** Taps the menu items on the screen from, which leaves it (paused) for the screen it starts. */
	static <T extends Activity> ActivityController<T> tapTo(ActivityController<? extends Activity> from, Class<T> to, int... ids) {
		return Robolectric.buildActivity(to, leave(from, ids)).setup();
	}

	/** Taps the menu items on the screen from and pauses it; returns the intent it started. */
	static Intent leave(ActivityController<? extends Activity> from, int... ids) {
		UiSupport.tapMenu(from.get(), ids);
		Intent next = shadowOf(from.get()).getNextStartedActivity();
		from.pause();
		return next;
	}

	/** Whether a dialog other than a progress dialog is showing. */
	static boolean messageShown() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && !(d instanceof ProgressDialog) && d.isShowing();
	}

	/** Waits for the latest dialog other than a progress dialog and returns its message. */
	static String waitForMessage() {
		UiSupport.waitFor(UnitScreens::messageShown);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(dialog).getMessage().toString();
		dialog.dismiss();
		return message;
	}
}
