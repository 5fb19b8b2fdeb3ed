/*
 * Drives the detail screens for the sheet's data under Robolectric. Each test opens the sheet and
 * reaches a detail screen through its menu or through toMapDetail. It checks the fields shown,
 * types into them and taps update. A kept value is proven by building the screen again and reading
 * it back. A failed save is forced by putting a folder where the current data file is written.
 * Billing state is reset after each test, so no test starts with another's.
 */
package com.obtevia.enigma;

import static com.obtevia.enigma.UnitScreens.tapTo;
import static com.obtevia.enigma.SheetSupport.openSheet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.obtevia.android.util.billing.TestBilling;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DataDetailTest {

	@After
	public void unpaid() {
		TestBilling.reset();
	}

	/**
	 * Reads a field's text as a plain String, so assertEquals compares content rather than a
	 * String with an Editable.
	 */
	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Types into a detail screen's field. */
	private static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	@Test
	public void detailShowsVersionTimeAndTypeAndStoresTitleAndComment() {
		ActivityController<SheetActivity> sheet = openSheet();
		DataDetailActivity detail = tapTo(sheet, DataDetailActivity.class, R.id.action_option, R.id.action_detail).get();
		assertEquals("1.0", text(detail, R.id.dataVersion));
		// A sheet that has not been saved yet shows an empty saved time.
		assertEquals("", text(detail, R.id.dataSavedTime));
		assertEquals("ADJUST", text(detail, R.id.dataType));

		type(detail, R.id.dataTitle, "Hill climb");
		type(detail, R.id.dataComment, "leaner at the top");
		// A successful update closes the screen, which isFinishing reports.
		UiSupport.tapMenu(detail, R.id.action_update);
		assertTrue(detail.isFinishing());

		// The sheet is resumed after the detail screen closes, and the detail screen opened again
		// from it must show the title and comment typed before.
		sheet.resume();
		DataDetailActivity again = tapTo(sheet, DataDetailActivity.class, R.id.action_option, R.id.action_detail).get();
		assertEquals("Hill climb", text(again, R.id.dataTitle));
		assertEquals("leaner at the top", text(again, R.id.dataComment));
	}

	@Test
	public void mapDetailShowsFileNameWrittenTimeAndStoresTheComment() {
		ActivityController<SheetActivity> sheet = openSheet();
		// No menu item calls AbstractActivity.toMapDetail(), so the test calls it.
		sheet.get().toMapDetail();
		// The intent toMapDetail started is kept and reused below, so the second map detail screen
		// is built for the same map as the first.
		Intent intent = shadowOf(sheet.get()).getNextStartedActivity();
		MapDetailActivity detail = Robolectric.buildActivity(MapDetailActivity.class, intent).setup().get();
		assertEquals("File name", text(detail, R.id.detailLabelTitle));
		// The map detail screen labels its title field as the file name and shows the default
		// map's name there.
		assertEquals("Default", text(detail, R.id.dataTitle));
		assertEquals("Not written to the device", text(detail, R.id.dataSavedTime));

		type(detail, R.id.dataComment, "as delivered");
		UiSupport.tapMenu(detail, R.id.action_update);
		assertTrue(detail.isFinishing());
		MapDetailActivity again = Robolectric.buildActivity(MapDetailActivity.class, intent).setup().get();
		assertEquals("as delivered", text(again, R.id.dataComment));
	}

	@Test
	public void aFailedUpdateKeepsTheScreenWithItsMessage() {
		ActivityController<SheetActivity> sheet = openSheet();
		DataDetailActivity detail = tapTo(sheet, DataDetailActivity.class, R.id.action_option, R.id.action_detail).get();
		sheet.get().toMapDetail();
		MapDetailActivity map = Robolectric.buildActivity(MapDetailActivity.class, shadowOf(sheet.get()).getNextStartedActivity()).setup().get();
		// the storage refuses the write: a folder stands where the current data goes
		File current = new File(sheet.get().getApplicationInfo().dataDir + "/HX00/SUB/current.ebd");
		// delete returns true only when the file exists, so this also checks that the sheet has
		// written its current data; mkdir then leaves a folder of the same name where the file
		// would be written.
		assertTrue(current.delete() && current.mkdir());
		// Each screen is tried in turn against the same refused path, and each must show the save
		// error and stay open instead of finishing.
		for (Activity screen : new Activity[] { detail, map }) {
			UiSupport.tapMenu(screen, R.id.action_update);
			assertEquals("Could not save the data.", UnitScreens.waitForMessage());
			assertFalse(screen.isFinishing());
		}
	}
}
