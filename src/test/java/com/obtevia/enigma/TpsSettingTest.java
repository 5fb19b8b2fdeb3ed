/*
 * Checks the TPS setting screen against an EngineUnit. open buys and chooses the model, sets the
 * unit's model, connects the meter and taps Settings > TPS setting. A test seeds the unit's words
 * and readings before open, then reads results through the screen's views, the chart renderer's
 * fields and the unit's words. The screen keeps polling the unit, so checks on live values go
 * through UiSupport.waitFor.
 */
package com.obtevia.enigma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import com.obtevia.android.util.billing.TestBilling;
import com.obtevia.stubs.EngineUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TpsSettingTest {
	/**
	 * One unit per test; changes made to it after open reach the screen through polling.
	 */
	private final EngineUnit unit = new EngineUnit();
	private TpsSettingActivity screen;

	@After
	public void unpaid() {
		TestBilling.reset();
	}

	private void open() {
		UiSupport.chooseModel();
		unit.model = "HX00";
		screen = UnitScreens.tapTo(UnitScreens.connectedMeter(unit, "connected - CROSS CUB 110"),
				TpsSettingActivity.class, R.id.action_settings, R.id.action_tps_setting).get();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Reads an int field of the screen's tpsChartRenderer by reflection.
	 */
	private int chart(String field) {
		return (Integer) ReflectionHelpers.getField(ReflectionHelpers.getField(screen, "tpsChartRenderer"), field);
	}

	private void tap(int id) {
		screen.findViewById(id).performClick();
	}

	/** Taps the button as long as a user can; returns how many taps that was. */
	private int tapWhileEnabled(int id) {
		int taps = 0;
		// The 1000 cap ends the loop if the button never disables; the count then comes back as
		// 1000 and fails any check.
		for (; screen.findViewById(id).isEnabled() && taps < 1000; taps++)
			tap(id);
		return taps;
	}

	@Test
	public void showsTheLiveReadingMovesThePointsAndSaves() {
		unit.setWord(0x2004, 500);
		unit.setWord(0x2006, 3500);
		// 2000 lies halfway between the seeded low 500 and high 3500, and the screen shows 50; at
		// 3500 it shows 100.
		unit.tpsAnalog = 2000;
		// With status 0x0188 both signs are green; with 0x0008 the ignition sign turns grey.
		unit.runningStatus = 0x0188;
		open();
		UiSupport.waitFor(() -> text(R.id.tpsAnalogVolt).equals("2.44"));
		assertEquals("50", text(R.id.tpsAnalogPercent));
		assertEquals(2000, chart("tpsAnalog"));
		assertEquals(500, chart("tpsLow"));
		assertEquals(3500, chart("tpsHigh"));
		assertEquals(Color.GREEN, ((ColorDrawable) screen.findViewById(R.id.injectionSignOn).getBackground()).getColor());
		assertEquals(Color.GREEN, ((ColorDrawable) screen.findViewById(R.id.ignitionSignOn).getBackground()).getColor());

		unit.runningStatus = 0x0008;
		unit.tpsAnalog = 3500;
		UiSupport.waitFor(() -> text(R.id.tpsAnalogPercent).equals("100"));
		assertEquals(Color.GRAY, ((ColorDrawable) screen.findViewById(R.id.ignitionSignOn).getBackground()).getColor());

		// Each tap moves a point by 20: two up take the low from 500 to 540 and one down takes the
		// high from 3500 to 3480; save writes both back to the unit's words.
		tap(R.id.incLowTpsButton);
		tap(R.id.incLowTpsButton);
		tap(R.id.decHighTpsButton);
		assertEquals(540, chart("tpsLow"));
		assertEquals(3480, chart("tpsHigh"));
		tap(R.id.saveTpsButton);
		assertEquals("TPS low and high points written.", UnitScreens.waitForMessage());
		assertEquals(540, unit.word(0x2004));
		assertEquals(3480, unit.word(0x2006));
	}

	@Test
	public void valuesOutsideTheModelsRangeGiveItsDefaultsAndTheButtonsStopAtItsBounds() {
		// 1600 and 2000 are outside the model's range, so the screen starts from 400 and 3600
		// instead.
		unit.setWord(0x2004, 1600);
		unit.setWord(0x2006, 2000);
		open();
		UiSupport.waitFor(() -> chart("tpsLow") == 400 && chart("tpsHigh") == 3600);

		// At 20 per tap, 56 taps take the low from 400 to 1520 and 76 take it from 1520 to 0; 20
		// take the high from 3600 to 4000 and 72 take it from 4000 to 2560.
		assertEquals(56, tapWhileEnabled(R.id.incLowTpsButton));
		assertEquals(1520, chart("tpsLow"));
		assertEquals(76, tapWhileEnabled(R.id.decLowTpsButton));
		assertEquals(0, chart("tpsLow"));
		assertEquals(20, tapWhileEnabled(R.id.incHighTpsButton));
		assertEquals(4000, chart("tpsHigh"));
		assertEquals(72, tapWhileEnabled(R.id.decHighTpsButton));
		assertEquals(2560, chart("tpsHigh"));
	}

	private int statusReads() {
		// Counts the requests the unit logged whose text starts with s, which this test treats as
		// status reads.
		return (int) unit.requests().stream().filter(r -> r.startsWith("s")).count();
	}

	private static long timerThreads() {
		// Counts threads named Timer-…, the default names of java.util.Timer threads.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
	}

	@Test
	public void statusPollingKeepsNoIdleTimerThreads() {
		open();
		// The baseline is taken after two reads, once polling runs; ten more reads may then add at
		// most one timer thread.
		UiSupport.waitFor(() -> statusReads() >= 2);
		long threads = timerThreads();
		int reads = statusReads();
		UiSupport.waitFor(() -> statusReads() >= reads + 10);
		assertTrue("timer threads grew from " + threads + " to " + timerThreads(), timerThreads() <= threads + 1);
	}
}
