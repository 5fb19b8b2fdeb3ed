/*
 * Tests the injection sub, ignition sub and ignition full screens, opened from the meter's
 * Settings menu once a model is chosen. graphOf edits a screen's map and opens its graph screen to
 * read the model the renderer draws. dwellRound sets a dwell, opens the dwell screen and checks
 * its grid cell and chart point. It then edits the cell and returns the value the map screen holds
 * after coming back. Billing state is reset after each test.
 */
package com.obtevia.enigma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.widget.EditText;
import android.widget.GridView;

import com.obtevia.android.model.Chart3DModel;
import com.obtevia.android.model.ChartModel;
import com.obtevia.android.util.billing.TestBilling;
import com.obtevia.android.widget.LineChartView;
import com.obtevia.enigma.model.InjectionDataModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The sub and full map screens: Settings items, their graphs and the dwell screen. */
@RunWith(RobolectricTestRunner.class)
public class MapScreensTest {

	/**
	 * ITEMS and TITLES are indexed together, and the test's screens array follows the same order.
	 */
	private static final int[] ITEMS = { R.id.action_injectionSub, R.id.action_ignitionSub, R.id.action_ignitionFull };
	private static final int[] TITLES = { R.string.title_injectionSub, R.string.title_ignitionSub, R.string.title_ignitionFull };

	@After
	public void unpaid() {
		TestBilling.reset();
	}

	@Test
	public void settingsItemsOpenTheMapScreensOnceAModelIsChosen() {
		// Without a chosen model, each map item is disabled.
		MeterActivity trial = Robolectric.buildActivity(MeterActivity.class).setup().get();
		Menu menu = UiSupport.openMenu(trial);
		for (int id : ITEMS)
			assertFalse(UiSupport.find(menu, id).isEnabled());

		MeterActivity meter = UiSupport.chooseModel();
		Class<?>[] screens = { InjectionSubActivity.class, IgnitionSubActivity.class, IgnitionFullActivity.class };
		for (int i = 0; i < ITEMS.length; i++) {
			assertEquals(meter.getString(TITLES[i]), UiSupport.find(UiSupport.openMenu(meter), ITEMS[i]).getTitle());
			UiSupport.tapMenu(meter, R.id.action_settings, ITEMS[i]);
			// start builds whichever screen the meter started last, so its class is checked
			// against the expected screen.
			AbstractActivity screen = MapTransferTest.start(meter).get();
			assertEquals(screens[i], screen.getClass());
			assertTrue(screen.getSupportActionBar().getTitle().toString().endsWith(meter.getString(TITLES[i])));
		}
	}

	/** Changes the top-left cell, opens the screen's graph and returns the map it draws. */
	private static Chart3DModel graphOf(int item, int graphItem, InjectionDataModel[] map, String value) {
		MeterActivity meter = UiSupport.chooseModel();
		UiSupport.tapMenu(meter, R.id.action_settings, item);
		ActivityController<? extends AbstractActivity> screen = MapTransferTest.start(meter);
		// The first non-null of the three map fields is taken as the map to edit.
		InjectionDataModel model = screen.get().injectionSubDataModel != null ? screen.get().injectionSubDataModel
				: screen.get().ignitionSubDataModel != null ? screen.get().ignitionSubDataModel
						: screen.get().ignitionFullDataModel;
		model.setValueAt(value, 0, 0);
		UiSupport.tapMenu(screen.get(), R.id.action_option, graphItem);
		// The map screen is paused before the graph screen is built, as when the user leaves it.
		screen.pause();
		GraphActivity graph = (GraphActivity) MapTransferTest.start(screen.get()).get();
		// The map is handed back through the one-element array, while the return value is the
		// renderer's model, read from its private field.
		map[0] = graph.dataModel;
		return ReflectionHelpers.getField(graph.renderer, "model");
	}

	@Test
	public void graphItemsDrawTheirMap() {
		InjectionDataModel[] map = new InjectionDataModel[1];
		// the top-left cell: throttle 100 %, 0 rpm
		assertEquals(-120, graphOf(R.id.action_injectionSub, R.id.action_graphInjectionSub, map, "-120").getY(0, 100));
		assertEquals("ADJUST", map[0].getDataType());
		// Ignition values are drawn in tenths: -3.5 becomes -35, and 27.5 below becomes 275.
		assertEquals(-35, graphOf(R.id.action_ignitionSub, R.id.action_graphIgnitionSub, map, "-3.5").getY(0, 100));
		assertEquals("IGNITION ADJUST", map[0].getDataType());
		assertEquals(275, graphOf(R.id.action_ignitionFull, R.id.action_graphIgnitionFull, map, "27.5").getY(0, 100));
		assertEquals("IGNITION", map[0].getDataType());
	}

	/**
	 * Sets dwell 3 on the map screen, opens the Dwell screen, checks its grid and chart (which
	 * draws the dwell above the chart's minimum), types edited, and returns the map screen's
	 * dwell 3 once the user is back there.
	 */
	private static int dwellRound(int item, int dwellItem, int dwell, String shown, int minimum, String edited) {
		MeterActivity meter = UiSupport.chooseModel();
		UiSupport.tapMenu(meter, R.id.action_settings, item);
		ActivityController<? extends AbstractActivity> screen = MapTransferTest.start(meter);
		InjectionDataModel model = screen.get().ignitionSubDataModel != null ? screen.get().ignitionSubDataModel
				: screen.get().ignitionFullDataModel;
		model.setDwellWithIndex(dwell, 3);
		UiSupport.tapMenu(screen.get(), R.id.action_option, dwellItem);
		screen.pause();
		ActivityController<? extends AbstractActivity> dwellScreen = MapTransferTest.start(screen.get());
		// Window focus and an idle main looper let the grid lay out its cells, so child 3 holds
		// the field for dwell 3.
		DwellActivity dwellActivity = (DwellActivity) dwellScreen.windowFocusChanged(true).get();
		shadowOf(android.os.Looper.getMainLooper()).idle();

		GridView grid = (GridView) dwellActivity.findViewById(R.id.dwellGridView);
		EditText cell = (EditText) grid.getChildAt(3).findViewById(R.id.dwellPercentEditText);
		// The cell shows the dwell in tenths: -15 as -1.5 and 20 as 2.0.
		assertEquals(shown, cell.getText().toString());
		LineChartView chart = (LineChartView) dwellActivity.findViewById(R.id.dwellChartView);
		ChartModel line = ReflectionHelpers.getField(chart, "model");
		// The chart draws the dwell above the minimum: -15 - -100 = 85 for the sub map and 20 - 0
		// = 20 for the full map.
		assertEquals(dwell - minimum, line.getYWithX(3));

		cell.setText(edited);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The edited text goes through the same scale: 2.5 gives 25 and, with minimum -100, a
		// point at 125.
		assertEquals((int) (Float.parseFloat(edited) * 10) - minimum, line.getYWithX(3));
		// Pausing the dwell screen and resuming the map screen is the return the edited dwell must
		// survive.
		dwellScreen.pause();
		screen.resume();
		return model.getDwellWithIndex(3);
	}

	@Test
	public void dwellScreensShowAndKeepTheDwell() {
		// The sub screen's dwell comes back as 25 from the edited 2.5, and the full screen's as 43
		// from 4.3.
		assertEquals(25, dwellRound(R.id.action_ignitionSub, R.id.action_dwelladjust, -15, "-1.5", -100, "2.5"));
		assertEquals(43, dwellRound(R.id.action_ignitionFull, R.id.action_dwellSetting, 20, "2.0", 0, "4.3"));
	}
}
