/*
 * Tests the mode dialog shown when a connected unit reports pro spark mode, and the
 * ModeChangeActivity it opens. Each test connects the stub unit through MeterTest.connectedMeter,
 * answers the dialog found by dialogSaying, then builds the started ModeChangeActivity from the
 * meter's next started intent and drives its save button. The unit stub records each request, so
 * the tests check both the screen and what was sent.
 */
package com.obtevia.enigma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.obtevia.stubs.EngineUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ModeChangeActivityTest {

	/** Waits for a dialog showing the given message and returns it. */
	static AlertDialog dialogSaying(String message) {
		// The latest dialog is checked on every poll, so an older dialog still showing with
		// another message does not satisfy the wait.
		UiSupport.waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void proModeUnitIsAskedToChangeAndWrittenToEasyMode() {
		EngineUnit unit = new EngineUnit();
		unit.sparkMode = 'P';
		unit.nowMode = 1;
		unit.eepromMode = 1;
		MeterActivity meter = MeterTest.connectedMeter(unit);
		// Declining must disconnect: the subtitle is checked at once and the quit request carrying
		// the socket number is awaited.
		dialogSaying(meter.getString(R.string.message_mode_pro)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals("disconnected - FREE TRIAL", meter.getSupportActionBar().getSubtitle());
		UiSupport.waitFor(() -> unit.requests().contains("q" + meter.getConnectionSocketNo()));

		// Reconnecting shows the same prompt again; accepting it starts the mode screen instead of
		// disconnecting.
		MeterTest.connect(meter);
		dialogSaying(meter.getString(R.string.message_mode_pro)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		ModeChangeActivity mode = Robolectric.buildActivity(ModeChangeActivity.class,
				shadowOf(meter).getNextStartedActivity()).setup().get();
		UiSupport.waitFor(() -> MeterTest.text(mode, R.id.nowSparkMode).equals(mode.getString(R.string.sparkmode_pro)));
		View change = mode.findViewById(R.id.saveChangeModeButton);
		assertEquals(View.VISIBLE, change.getVisibility());

		change.performClick();
		dialogSaying(mode.getString(R.string.message_notice_write_easymode_completed));
		// After the save, the stub's stored mode must be 0 and a request "m", the socket number
		// and ":0000" must have been sent, and the screen must be disconnected.
		assertEquals(0, unit.eepromMode);
		assertTrue(unit.requests().contains("m" + mode.getConnectionSocketNo() + ":0000"));
		assertEquals("disconnected - FREE TRIAL", mode.getSupportActionBar().getSubtitle());
	}

	/** A reply to the mode write that is too short ("E0") is retried, then reported. */
	@Test
	public void shortReplyToTheModeWriteIsReported() {
		EngineUnit unit = new EngineUnit();
		unit.sparkMode = 'P';
		unit.nowMode = 1;
		MeterActivity meter = MeterTest.connectedMeter(unit);
		dialogSaying(meter.getString(R.string.message_mode_pro)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ModeChangeActivity mode = Robolectric.buildActivity(ModeChangeActivity.class,
				shadowOf(meter).getNextStartedActivity()).setup().get();
		UiSupport.waitFor(() -> MeterTest.text(mode, R.id.nowSparkMode).equals(mode.getString(R.string.sparkmode_pro)));
		// The error reply is set only after the mode has been read, so the connect and the mode
		// read still succeed and only the write gets "E0".
		unit.errorReply = "E0";
		mode.findViewById(R.id.saveChangeModeButton).performClick();
		dialogSaying(mode.getString(R.string.message_error_protocol_to_device));
	}
}
