/*
 * Tests choosing a model from the list of purchased models, and how the choice enables the map
 * menu items. openList opens the list from a screen's settings menu and idles the main looper so
 * the billing answer is shown; meterStartedBy builds the meter the list starts after a choice.
 * TestBilling is reset after each test, and one test resets it midway to simulate losing
 * ownership.
 */
package com.obtevia.enigma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.ListView;

import com.obtevia.android.util.billing.TestBilling;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ModelSelectTest {

	@After
	public void unpaid() {
		TestBilling.reset();
	}

	/** Settings > select from a screen; returns the model list once billing has answered. */
	static ListSelectActivity openList(Activity screen) {
		UiSupport.tapMenu(screen, R.id.action_settings, R.id.action_select_model);
		ListSelectActivity select = Robolectric.buildActivity(ListSelectActivity.class,
				shadowOf(screen).getNextStartedActivity()).setup().get();
		// Idling runs the queued billing callback; without it the list would be read before the
		// owned models arrive.
		shadowOf(Looper.getMainLooper()).idle();
		return select;
	}

	/** The list's rows below its header. */
	static int rows(ListSelectActivity select) {
		// One is subtracted for the header row, so a list showing only the free trial returns 1.
		return ((ListView) select.findViewById(R.id.purchaseListview)).getAdapter().getCount() - 1;
	}

	static MeterActivity meterStartedBy(Activity a) {
		return Robolectric.buildActivity(MeterActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
	}

	private static void assertModelItems(MeterActivity meter, boolean enabled) {
		Menu menu = UiSupport.openMenu(meter);
		// All five items must share the same state: enabled with a model, disabled in the free
		// trial.
		for (int id : new int[] { R.id.action_limiter_setting, R.id.action_tps_setting, R.id.action_pump,
				R.id.action_sheet, R.id.action_chart })
			assertEquals(enabled, UiSupport.find(menu, id).isEnabled());
	}

	private static File modelFile(Activity a) {
		// The test expects this file to exist only while the model it belongs to is owned and
		// chosen.
		return new File(a.getFilesDir(), "ebd370.json");
	}

	@Test
	public void ownedModelIsChosenAndEnablesTheMapItems() {
		MeterActivity meter = UiSupport.chooseModel();
		assertEquals("disconnected - CROSS CUB 110", meter.getSupportActionBar().getSubtitle());
		assertModelItems(meter, true);
	}

	@Test
	public void freeTrialClearsTheModel() {
		ListSelectActivity select = openList(UiSupport.chooseModel());
		ListView list = (ListView) select.findViewById(R.id.purchaseListview);
		String model = ((BaseApplication) select.getApplication()).getModel();
		// Tapping the header must neither finish the list nor change the model; only row 1, the
		// free trial, does both.
		UiSupport.tapRow(list, 0);
		assertFalse("the header is no model", select.isFinishing());
		assertEquals(model, ((BaseApplication) select.getApplication()).getModel());
		UiSupport.tapRow(list, 1);
		MeterActivity meter = meterStartedBy(select);
		assertEquals("disconnected - FREE TRIAL", meter.getSupportActionBar().getSubtitle());
		assertModelItems(meter, false);
	}

	@Test
	public void aModelTakesTheDefaultsForKeysItsDataLacks() {
		MeterActivity meter = UiSupport.chooseModel();
		// settings an earlier model left behind: an rpm warning and a VVA range, which CROSS CUB 110's data lacks
		PreferenceManager.getDefaultSharedPreferences(meter).edit().putString("RPMWarning", "9000")
				.putString("maxVVASwitch", "9500").commit();
		ListSelectActivity select = openList(meter);
		ListView list = (ListView) select.findViewById(R.id.purchaseListview);
		UiSupport.tapRow(list, 2);
		meter = meterStartedBy(select);
		assertEquals("disconnected - CROSS CUB 110", meter.getSupportActionBar().getSubtitle());
		BaseApplication app = (BaseApplication) meter.getApplication();
		// Choosing the model must replace both left-over values, giving 0 and 8000 instead of 9000
		// and 9500.
		assertEquals(0, app.getRPMWarning());
		assertEquals(8000, app.getMaxVVA());
	}

	@Test
	public void newUserSeesFreeTrialOnlyAndAPurchaseFailsWithItsMessage() {
		MeterActivity meter = Robolectric.buildActivity(MeterActivity.class).setup().get();
		assertModelItems(meter, false);
		ListSelectActivity select = openList(meter);
		assertEquals(1, rows(select));
		select.findViewById(R.id.purchaseButton).performClick();
		AlertDialog buy = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("CROSS CUB 110", shadowOf(buy).getItems()[0]);
		// Idling delivers the failed purchase; the row count and missing file check that nothing
		// was added.
		shadowOf(buy).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Purchase of ebd370 failed: billing is not available.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, rows(select));
		assertFalse(modelFile(select).exists());
	}

	@Test
	public void restoreRemovesTheModelNoLongerOwned() {
		MeterActivity meter = UiSupport.chooseModel();
		assertTrue(modelFile(meter).exists());
		// Resetting billing here drops the owned model, so opening the list must delete its file,
		// finish and fall back to the free trial.
		TestBilling.reset();
		ListSelectActivity select = openList(meter);
		assertFalse(modelFile(meter).exists());
		assertTrue(select.isFinishing());
		assertEquals("disconnected - FREE TRIAL", meterStartedBy(select).getSupportActionBar().getSubtitle());
	}
}
