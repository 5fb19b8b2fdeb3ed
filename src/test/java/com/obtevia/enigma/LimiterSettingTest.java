/*
 * Tests the limiter settings screen against an EngineUnit whose words the tests set and read at
 * fixed addresses. connect picks the model, writes the model's feature keys into default
 * preferences and connects the meter; open then reaches the screen from Settings. The screen reads
 * the unit on opening, so tests wait for the rev limit field before checking other views. They
 * then edit fields and tap save to check the written words, the messages shown, refused values,
 * and a screen locked by a failed read.
 */
package com.obtevia.enigma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.obtevia.android.util.billing.TestBilling;
import com.obtevia.stubs.EngineUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LimiterSettingTest {
	/**
	 * A new unit per test, set up before the meter connects, so the screen reads what each test
	 * placed in it.
	 */
	private final EngineUnit unit = new EngineUnit();
	/**
	 * Set by open or, for a screen built from a held intent, directly by the test; view and text
	 * read from it.
	 */
	private LimiterSettingActivity screen;

	@After
	public void unpaid() {
		TestBilling.reset();
	}

	/** Connects as connect does and opens Settings > limiter. */
	private void open(String... modelKeys) {
		screen = UnitScreens.tapTo(connect(modelKeys), LimiterSettingActivity.class, R.id.action_settings, R.id.action_limiter_setting).get();
	}

	/**
	 * Chooses the model, then sets the model's keys given as key, value pairs (as the model file
	 * would), and connects the meter to the unit.
	 */
	private ActivityController<MeterActivity> connect(String... modelKeys) {
		UiSupport.chooseModel();
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		// Keys and values alternate, so an odd number of arguments leaves the last key without a
		// value and the index runs past the end.
		for (int i = 0; i < modelKeys.length; i += 2)
			e.putString(modelKeys[i], modelKeys[i + 1]);
		// commit writes the keys synchronously, so they are in place before the meter connects and
		// the screen reads them.
		e.commit();
		// The unit reports HX00, which connectedMeter expects to show as connected - CROSS CUB
		// 110.
		unit.model = "HX00";
		return UnitScreens.connectedMeter(unit, "connected - CROSS CUB 110");
	}

	private <T extends View> T view(int id) {
		// An unchecked cast: the caller's target type picks the view class, and a wrong one fails
		// only where the result is used.
		return (T) screen.findViewById(id);
	}

	private String text(int id) {
		return ((EditText) view(id)).getText().toString();
	}

	@Test
	public void readsTheUnitShowsItsSettingsAndSaves() {
		unit.setWord(0x2000, 0x0001); // rev limiter on, pit-in limiter off
		unit.setWord(0x2002, 12000);
		unit.setWord(0x200E, 6000); // pit-in limit
		unit.setWord(0x2012, -30); // idle adjust
		unit.setWord(0x2014, 7000); // VVA switch
		unit.setWord(0x2016, 1); // loopback: control
		unit.setWord(0x2018, 20); // closed loop
		open("hasPitInLimit", "YES", "hasReplacer", "ALL", "hasLoopback", "YES", "hasVVA", "YES");
		// The screen reads the unit after it opens, so the test waits for the rev limit (12000 rpm
		// shown in hundreds as 120) before checking the rest.
		UiSupport.waitFor(() -> text(R.id.revLimitEditText).equals("120"));
		assertTrue(((CheckBox) view(R.id.limiterCutOnCheckBox)).isChecked());
		assertTrue(((CheckBox) view(R.id.pitInLimiterOffCheckBox)).isChecked());
		assertEquals("60", text(R.id.pitInLimitEditText));
		// The idle adjust bar is offset by 100: the word -30 shows as progress 70, and progress
		// 110 set below is written back as 10.
		assertEquals(70, ((SeekBar) view(R.id.idle_adjust)).getProgress());
		assertEquals(R.id.radio_control, ((RadioGroup) view(R.id.loopbackFunctionRadioGroup)).getCheckedRadioButtonId());
		assertEquals(View.VISIBLE, view(R.id.closedloopArea).getVisibility());
		// The closed-loop word 20 shows with the same offset, as progress 120.
		assertEquals(120, ((SeekBar) view(R.id.closedloop)).getProgress());
		assertEquals("70", text(R.id.vvaSwitchEditText));

		((EditText) view(R.id.revLimitEditText)).setText("110");
		((CheckBox) view(R.id.pitInLimiterOnCheckBox)).setChecked(true);
		((EditText) view(R.id.pitInLimitEditText)).setText("55");
		((SeekBar) view(R.id.idle_adjust)).setProgress(110);
		((RadioGroup) view(R.id.loopbackFunctionRadioGroup)).check(R.id.radio_stop);
		((EditText) view(R.id.vvaSwitchEditText)).setText("65");
		// Typed rpm values are in hundreds, so 110, 55 and 65 are written as 11000, 5500 and 6500.
		view(R.id.saveLimiterCutButton).performClick();

		assertEquals("Written: rev limiter on, limit 11000 rpm.\n"
				+ "Written: pit-in limiter on, limit 5500 rpm.\n"
				+ "Written: VVA switch point 6500 rpm.", UnitScreens.waitForMessage());
		// Turning the pit-in limiter on adds 0x0002 to the rev limiter's 0x0001 in the flags word,
		// and the stop radio writes the loopback word as 2.
		assertEquals(0x0003, unit.word(0x2000));
		assertEquals(11000, unit.word(0x2002));
		assertEquals(5500, unit.word(0x200E));
		assertEquals(10, unit.word(0x2012));
		assertEquals(6500, unit.word(0x2014));
		assertEquals(2, unit.word(0x2016));
	}

	@Test
	public void theModelsSettingsHideTheOtherAreas() {
		unit.setWord(0x2000, 0x0000);
		unit.setWord(0x2002, 9000);
		open();
		UiSupport.waitFor(() -> text(R.id.revLimitEditText).equals("90"));
		assertTrue(((CheckBox) view(R.id.limiterCutOffCheckBox)).isChecked());
		for (int id : new int[] { R.id.pitInLimiterArea, R.id.pitInLimitArea, R.id.idleAdjustArea, R.id.loopbackArea, R.id.vvaArea })
			assertEquals(View.GONE, view(id).getVisibility());
	}

	@Test
	public void outOfRangeValuesAreRefusedWithTheirMessage() {
		unit.setWord(0x2000, 0x0001);
		unit.setWord(0x2002, 12000);
		open("hasPitInLimit", "YES", "hasVVA", "YES");
		UiSupport.waitFor(() -> text(R.id.revLimitEditText).equals("120"));
		// Requests made so far are counted, so only those sent after the refused saves are checked
		// at the end.
		int requests = unit.requests().size();

		((EditText) view(R.id.revLimitEditText)).setText("150");
		view(R.id.saveLimiterCutButton).performClick();
		// 150 stands for 15000 rpm, above the 14000 limit.
		assertEquals("Rev limit must be from 5000 to 14000 rpm.", UnitScreens.waitForMessage());
		assertFalse("a refused limit turns the limiter off", ((CheckBox) view(R.id.limiterCutOnCheckBox)).isChecked());

		// With the limiter now off, the same value is refused again, and the message now allows an
		// empty limit.
		view(R.id.saveLimiterCutButton).performClick();
		assertEquals("Rev limit must be empty or from 5000 to 14000 rpm.", UnitScreens.waitForMessage());

		((EditText) view(R.id.revLimitEditText)).setText("");
		((CheckBox) view(R.id.pitInLimiterOnCheckBox)).setChecked(true);
		((EditText) view(R.id.pitInLimitEditText)).setText("30");
		view(R.id.saveLimiterCutButton).performClick();
		// With the rev limit empty, a pit-in limit of 30 (3000 rpm) falls below 4000.
		assertEquals("Pit-in limit must be from 4000 to 9000 rpm.", UnitScreens.waitForMessage());

		((EditText) view(R.id.pitInLimitEditText)).setText("50");
		((EditText) view(R.id.vvaSwitchEditText)).setText("90");
		view(R.id.saveLimiterCutButton).performClick();
		// 90 stands for 9000 rpm, above the VVA limit of 8000.
		assertEquals("VVA switch point must be from 5000 to 8000 rpm.", UnitScreens.waitForMessage());

		// No request sent after the refusals may start with i, b or w, which the test reports as
		// written, so none of the refused values reached the unit.
		for (String request : unit.requests().subList(requests, unit.requests().size()))
			assertFalse("written: " + request, request.startsWith("i") || request.startsWith("b") || request.startsWith("w"));
	}

	@Test
	public void aFailedReadLocksTheScreen() {
		unit.setWord(0x2002, 12000);
		Intent next = UnitScreens.leave(connect(), R.id.action_settings, R.id.action_limiter_setting);
		// The error reply is set after the meter has connected and before the screen is built, so
		// only the screen's own read fails.
		unit.errorReply = "E1";
		screen = Robolectric.buildActivity(LimiterSettingActivity.class, next).setup().get();
		assertEquals("The Bluetooth connection is already in use.", UnitScreens.waitForMessage());
		// The failed read shows the alert view and leaves the rev limit disabled and empty.
		assertEquals(View.VISIBLE, view(R.id.limiterSettingAlertView).getVisibility());
		assertFalse(view(R.id.revLimitEditText).isEnabled());
		assertEquals("", text(R.id.revLimitEditText));
	}
}
