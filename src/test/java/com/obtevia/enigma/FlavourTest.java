/*
 * Runs screens under the Application classes of other flavours, chosen per test through @Config.
 * Under MyApplication, the map menu item stays disabled until YAMAHA CYGNUS-X is picked. That
 * model's limiter screen shows its pit-in area, and a unit reporting Y000 at version 0.01 connects
 * as it. Under TrialApplication, the sheet's Option menu turns off the device, save and list items
 * but leaves init and detail on.
 */
package com.obtevia.enigma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.View;
import android.view.Window;

import com.obtevia.stubs.EngineUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Runs naming another *Application class, as another flavour of the app does. */
@RunWith(RobolectricTestRunner.class)
public class FlavourTest {

	@Test
	@Config(application = MyApplication.class)
	public void myApplicationHasTheMapItemItsLimitsAndConnectsToOneOfItsModels() {
		ActivityController<MeterActivity> meter = Robolectric.buildActivity(MeterActivity.class).setup();
		// Before any model is chosen the meter's map item is disabled.
		assertFalse(UiSupport.find(UiSupport.openMenu(meter.get()), R.id.action_map).isEnabled());
		UiSupport.tapMenu(meter.get(), R.id.action_settings, R.id.action_select_model);
		ModelListActivityTest.pick(meter, "YAMAHA", "CYGNUS-X");
		assertTrue(UiSupport.find(UiSupport.openMenu(meter.get()), R.id.action_map).isEnabled());

		UiSupport.tapMenu(meter.get(), R.id.action_settings, R.id.action_limiter_setting);
		LimiterSettingActivity limiter = Robolectric.buildActivity(LimiterSettingActivity.class,
				shadowOf(meter.get()).getNextStartedActivity()).setup().get();
		// The limiter screen is built from the intent the meter started, and for this model it
		// shows the pit-in limiter area.
		assertEquals(View.VISIBLE, limiter.findViewById(R.id.pitInLimiterArea).getVisibility());

		// its unit reports its model and a version no higher than 1 (0.01)
		EngineUnit unit = new EngineUnit();
		unit.model = "Y000";
		// Major 0 and minor 1 give the version 0.01 this flavour accepts.
		unit.major = 0;
		unit.minor = 1;
		MeterActivity connected = MeterTest.connectedMeter(unit);
		// The subtitle names the model picked above, so the connection is matched to CYGNUS-X from
		// what the unit reports.
		UiSupport.waitFor(() -> "connected - CYGNUS-X".equals(connected.getSupportActionBar().getSubtitle()));
	}

	@Test
	@Config(application = TrialApplication.class)
	public void trialApplicationDisablesTheDeviceSaveAndListItems() {
		MeterActivity meter = Robolectric.buildActivity(MeterActivity.class).setup().get();
		UiSupport.tapMenu(meter, R.id.action_sheet);
		SheetActivity sheet = Robolectric.buildActivity(SheetActivity.class, shadowOf(meter).getNextStartedActivity())
				.setup().get();
		Menu menu = UiSupport.openMenu(sheet);
		// Option is selected on the sheet itself, so the sub-items below are checked after the
		// sheet has handled that selection.
		sheet.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, UiSupport.find(menu, R.id.action_option));
		// Each listed item must be disabled in the trial, and a failure names the item by its
		// title.
		for (int id : new int[] { R.id.action_connect_device, R.id.action_disconnect_device, R.id.action_save_data,
				R.id.action_datalist, R.id.action_read, R.id.action_write, R.id.action_verify })
			assertFalse(UiSupport.find(menu, id).getTitle() + " enabled", UiSupport.find(menu, id).isEnabled());
		assertTrue(UiSupport.find(menu, R.id.action_init_data).isEnabled());
		assertTrue(UiSupport.find(menu, R.id.action_detail).isEnabled());
	}
}
