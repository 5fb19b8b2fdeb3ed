/*
 * Tests that the sheet's +/- amount, applied through the long-press dialog, lasts while the
 * process runs. It also checks that the amount is written to a file that a newly created
 * application reads back, both after onTerminate and when the process is only stopped in the
 * background. The helpers drive the app as a user would: they choose a model, open the sheet from
 * the meter's menu, long-press the table and tap +. Owned billing items are cleared after each
 * test.
 */
package com.obtevia.enigma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;

import com.obtevia.android.util.billing.TestBilling;
import com.obtevia.enigma.entity.ApplicationStatus;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class ApplicationStatusTest {

	@After
	public void unpaid() {
		TestBilling.reset();
	}

	/** Long-presses the sheet's table as a finger does; returns the +/- dialog it opens. */
	private static EditText longPressAmount(SheetActivity sheet) {
		View table = sheet.findViewById(R.id.jetTableView);
		long now = SystemClock.uptimeMillis();
		// Only the down event is sent: the long press fires from idling the main looper past the
		// long-press timeout, with a 200 ms margin.
		table.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 60, 60, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
		// The field is looked up in the latest dialog, so this relies on the long press having
		// opened the +/- dialog.
		return (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.input_inc_or_dec);
	}

	private static ActivityController<SheetActivity> openSheet(MeterActivity meter) {
		UiSupport.tapMenu(meter, R.id.action_sheet);
		// The menu tap only records the intent it started; the sheet is then built from that
		// intent and taken through setup.
		return Robolectric.buildActivity(SheetActivity.class, shadowOf(meter).getNextStartedActivity()).setup();
	}

	@Test
	public void statusFileDoesNotBreakTheModelList() {
		BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
		// Terminating with nothing changed must still write the status file, and choosing a model
		// afterwards must still set the meter's subtitle.
		app.onTerminate();
		assertTrue(new File(app.getFilesDir(), "application_status.ser").exists());
		assertEquals("disconnected - CROSS CUB 110", UiSupport.chooseModel().getSupportActionBar().getSubtitle());
	}

	/** Opens the sheet and applies + with the amount 25, as a user does; returns the sheet. */
	private static ActivityController<SheetActivity> sheetWithAmount25(MeterActivity meter) {
		ActivityController<SheetActivity> sheet = openSheet(meter);
		longPressAmount(sheet.get()).setText("25");
		ShadowDialog.getLatestDialog().findViewById(R.id.action_inc).performClick();
		return sheet;
	}

	/** The status a new process of the app reads from the files this one left. */
	private static ApplicationStatus restartedStatus() {
		BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
		// The fresh application is attached to the same base context, so it sees the same files
		// directory, and its onCreate reads the status left there.
		EnigmaLCApplication restarted = new EnigmaLCApplication();
		ReflectionHelpers.callInstanceMethod(ContextWrapper.class, restarted, "attachBaseContext",
				ClassParameter.from(Context.class, app.getBaseContext()));
		restarted.onCreate();
		return restarted.applicationStatus;
	}

	@Test
	public void plusMinusAmountIsSavedOnTerminateAndReadOnCreate() {
		MeterActivity meter = UiSupport.chooseModel();
		ActivityController<SheetActivity> sheet = sheetWithAmount25(meter);
		// Destroying the sheet and then opening a new one shows that the amount lives on within
		// the running process.
		sheet.pause().stop().destroy();
		assertEquals("25", longPressAmount(openSheet(meter).get()).getText().toString());

		((BaseApplication) RuntimeEnvironment.getApplication()).onTerminate();
		assertEquals(Integer.valueOf(25), restartedStatus().incOrDecValue);
	}

	@Test
	public void plusMinusAmountOutlivesAProcessKilledInTheBackground() {
		MeterActivity meter = UiSupport.chooseModel();
		ActivityController<SheetActivity> sheet = sheetWithAmount25(meter);
		sheet.pause().stop(); // home; Android then kills the process without onTerminate

		assertEquals(Integer.valueOf(25), restartedStatus().incOrDecValue);
	}
}
