/*
 * Tests the map choice screen under MyApplication. Before each test, the model picker chooses
 * CYGNUS-X and the unit is made to report Y000 at version 0.01. The screen reads the map in use
 * from the unit and checks the matching row below a header row. It writes the row chosen on OK,
 * and a failed read leaves OK disabled.
 */
package com.obtevia.enigma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.obtevia.stubs.EngineUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Map choice in a multi-model flavour: MyApplication takes units reporting S000 or Y000, version 0.01 at most. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class MapListTest {
	private final EngineUnit unit = new EngineUnit();
	private MapListActivity screen;

	/** Chooses YAMAHA, CYGNUS-X (Y000) in the flavour's model picker, with a unit to match. */
	@Before
	public void chooseModel() {
		ModelListActivity models = Robolectric.buildActivity(ModelListActivity.class).setup().get();
		ListView list = (ListView) models.findViewById(R.id.listview);
		// Row 1 is tapped twice: the first tap picks YAMAHA, after which the same list holds its
		// models and row 1 is CYGNUS-X.
		shadowOf(list).performItemClick(1);
		assertEquals("CYGNUS-X", list.getAdapter().getItem(1));
		shadowOf(list).performItemClick(1);
		unit.model = "Y000";
		unit.major = 0;
		unit.minor = 1;
	}

	private Intent settingsMap() {
		// Connects the meter and taps Settings > map, returning the started intent unbuilt so a
		// test can change the unit before the screen reads it.
		return UnitScreens.leave(UnitScreens.connectedMeter(unit, "connected - CYGNUS-X"), R.id.action_settings, R.id.action_map);
	}

	private ListView choices() {
		return (ListView) screen.findViewById(R.id.choice_list_view);
	}

	@Test
	public void showsTheMapInUseAndWritesTheChosenOne() {
		unit.setWord(0x2010, 2);
		screen = Robolectric.buildActivity(MapListActivity.class, settingsMap()).setup().get();
		// The row is the map number plus one, past the header: word 2 checks row 3, Map 3.
		UiSupport.waitFor(() -> choices().getCheckedItemPosition() == 3);
		assertEquals("Map 3", choices().getItemAtPosition(3));
		UiSupport.tapRow(choices(), 0);
		assertEquals("the header is no map", 3, choices().getCheckedItemPosition());

		// By the same offset, row 1 writes 0 to the map word.
		UiSupport.tapRow(choices(), 1);
		screen.findViewById(R.id.ok_choice).performClick();
		assertEquals("Map selection written.", UnitScreens.waitForMessage());
		assertEquals(0, unit.word(0x2010));
	}

	@Test
	public void aFailedReadLeavesOkDisabled() {
		Intent next = settingsMap();
		// E2 is set after the meter connects, so the failure hits the screen's read and shows the
		// password message.
		unit.errorReply = "E2";
		screen = Robolectric.buildActivity(MapListActivity.class, next).setup().get();
		assertEquals("The device refused the password.", UnitScreens.waitForMessage());
		assertFalse(screen.findViewById(R.id.ok_choice).isEnabled());
	}
}
