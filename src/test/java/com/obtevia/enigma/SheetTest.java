/*
 * Exercises the map sheet end to end under Robolectric. Each test opens it through
 * SheetSupport.openSheet, which first buys and chooses a model, then drives cells, the long-press
 * value dialog, the clipboard menu and the option menu as a user would. It checks cell text, cell
 * colours, alerts, the system clipboard and files under the app's data directory. Cells are
 * addressed as (column, row), and selection builds up through taps, so the value dialog acts on
 * whatever earlier taps in the same test picked. Saved maps land in dataDir/HX00/SUB as name.ebd,
 * which saved reads back.
 */
package com.obtevia.enigma;

import static com.obtevia.enigma.SheetSupport.alert;
import static com.obtevia.enigma.SheetSupport.cell;
import static com.obtevia.enigma.SheetSupport.change;
import static com.obtevia.enigma.SheetSupport.clipboard;
import static com.obtevia.enigma.SheetSupport.colour;
import static com.obtevia.enigma.SheetSupport.openSheet;
import static com.obtevia.enigma.SheetSupport.saveAs;
import static com.obtevia.enigma.SheetSupport.table;
import static com.obtevia.enigma.SheetSupport.tapCell;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.obtevia.android.model.TableModel;
import com.obtevia.android.util.billing.TestBilling;
import com.obtevia.android.widget.TableView;
import com.obtevia.android.widget.table.TableAdapter;
import com.obtevia.enigma.model.InjectionDataModel;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SheetTest {

	/**
	 * Runs TestBilling.reset after each test, the same call chooseModel makes before it marks the
	 * purchase owned.
	 */
	@After
	public void unpaid() {
		TestBilling.reset();
	}

	/**
	 * cell finds the view in the table's viewList at index row × columnCount + column, so (column
	 * 1, row 2) is index 2 × columnCount + 1.
	 */
	private static String text(TableView table, int column, int row) {
		return cell(table, column, row).getText().toString();
	}

	/**
	 * Reads the whole saved file as one string in the platform charset so tests can search it for
	 * quoted CSV fields; a missing file throws NoSuchFileException.
	 */
	private static String saved(Activity sheet, String name) throws Exception {
		return new String(Files.readAllBytes(new File(sheet.getApplicationInfo().dataDir + "/HX00/SUB/" + name + ".ebd").toPath()));
	}

	@Test
	public void tableShowsColouredValuesAndTheDialogChangesTheSelectedCells() {
		SheetActivity sheet = openSheet().get();
		TableView table = table(sheet);
		assertEquals("Default", sheet.getSupportActionBar().getTitle());
		assertEquals("0", text(table, 0, 0));
		// Colour of a zero cell that no tap touches, read before any change so later checks have a
		// baseline.
		int zero = colour(table, 2, 0);

		// tapCell touches at 75 + 65 × column, 40 + 30 × row, so (1,0) is hit at (140, 40); the
		// two taps leave both cells selected for the set below.
		tapCell(table, 0, 0);
		tapCell(table, 1, 0);
		change(table, "1000", R.id.action_input_value);
		assertEquals("1000", text(table, 0, 0));
		assertEquals("1000", text(table, 1, 0));
		// + adds 250 to each selected cell: (1,0) goes from 1000 to 1250, while (2,0), never
		// tapped, stays 0.
		change(table, "250", R.id.action_inc);
		assertEquals("1250", text(table, 1, 0));
		assertEquals("0", text(table, 2, 0));

		// The baseline belongs to the zero cell (2,0), so the tapped (0,0), now holding 1000, must
		// differ from it while (2,0) still matches.
		tapCell(table, 0, 0);
		assertNotEquals(zero, colour(table, 0, 0));
		assertEquals(zero, colour(table, 2, 0));
	}

	@Test
	public void copyAndPasteGoThroughTheClipboardAsCsv() {
		SheetActivity sheet = openSheet().get();
		TableView table = table(sheet);
		// (0,0) alone is set to 1000, then (1,0) joins the selection before the copy, which is row
		// 0 of the clipboard menu.
		tapCell(table, 0, 0);
		change(table, "1000", R.id.action_input_value);
		tapCell(table, 1, 0);
		clipboard(table, 0);
		ClipboardManager board = (ClipboardManager) sheet.getSystemService(Context.CLIPBOARD_SERVICE);
		// Copy quotes each selected value, separates them with commas and ends the row with a
		// newline.
		assertEquals("\"1000\",\"0\"\n", board.getText().toString());

		tapCell(table, 0, 0);
		tapCell(table, 1, 0);
		// The paste targets are (4,2) and (5,2); the clipboard's values go into them in order.
		tapCell(table, 4, 2);
		tapCell(table, 5, 2);
		board.setText("\"-700\",\"300\"\n");
		clipboard(table, 1);
		assertEquals("-700", text(table, 4, 2));
		assertEquals("300", text(table, 5, 2));

		// An empty clipboard pastes nothing, so (4,2) keeps -700.
		board.setText("");
		clipboard(table, 1);
		assertEquals("-700", text(table, 4, 2));
	}

	/**
	 * Taps on the left-top corner and, once a landscape table is pinched out as far as it goes, on
	 * the band under its last row and right of its last column.
	 */
	@Test
	@Config(qualifiers = "land")
	public void headerTapsOnTheCornerOrPastTheLastRowOrColumnSelectNothing() {
		TableView table = table(openSheet().get());
		// Draws once at the starting scale and again after setScaleFactor(0.1f); the cell size is
		// read only after both draws.
		Canvas canvas = new Canvas(Bitmap.createBitmap(table.getWidth(), table.getHeight(), Bitmap.Config.ARGB_8888));
		table.draw(canvas);
		table.setScaleFactor(0.1f);
		table.draw(canvas);
		ViewGroup.LayoutParams size = cell(table, 0, 0).getLayoutParams();
		// Points are the left-top corner, 22 cell heights down, and 30 cell widths across, each
		// one pixel past that multiple; each tap idles 400 ms like tapCell so it is handled before
		// the next.
		for (int[] xy : new int[][] { { 1, 1 }, { 1, size.height * 22 + 1 }, { size.width * 30 + 1, 1 } }) {
			long now = SystemClock.uptimeMillis();
			table.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
			table.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, xy[0], xy[1], 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		}
		// Checked once at the end, so any of the three taps selecting a cell fails the test.
		assertTrue(table.getSelectedSet().isEmpty());
	}

	/** A table a program builds with the adapter constructor, shows and draws; with row headers or without. */
	@Test
	public void tableBuiltInCodeDrawsWithOrWithoutRowHeaders() {
		SheetActivity sheet = openSheet().get();
		// Same model type with hasRowHeader forced false; setModel gives it the sheet's own model,
		// so both tables show the same values.
		InjectionDataModel noRowHeader = new InjectionDataModel(sheet, (BaseApplication) sheet.getApplication()) {
			@Override
			public boolean hasRowHeader() {
				return false;
			}
		};
		noRowHeader.setModel(sheet.dataModel.getModel());
		for (TableModel model : new TableModel[] { sheet.dataModel, noRowHeader }) {
			// The adapter constructor and hand-set layout params (65 by 30 cells, a column header
			// 70 wide) build a table apart from the sheet's own.
			TableView view = new TableView(sheet, new TableAdapter(sheet, model, 14));
			TableView.LayoutParams params = new TableView.LayoutParams(sheet);
			params.setCellWidth(65);
			params.setCellHeight(30);
			params.setColumnHeaderWidth(70);
			view.setLayoutParams(params);
			// setContentView swaps each table in; idling the looper lets it lay out before it is
			// drawn into a 480 by 800 bitmap and its first cell is read.
			sheet.setContentView(view);
			shadowOf(Looper.getMainLooper()).idle();
			view.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
			assertEquals("0", text(view, 0, 0));
		}
	}

	@Test
	public void valueOutsideTheModelRangeIsRefusedWithItsMessage() {
		SheetActivity sheet = openSheet().get();
		TableView table = table(sheet);
		((ClipboardManager) sheet.getSystemService(Context.CLIPBOARD_SERVICE)).setText("3000");
		tapCell(table, 0, 0);
		clipboard(table, 1);
		assertEquals("Enter a value from -2500 to 2500.", alert());
		assertEquals("0", text(table, 0, 0));
	}

	@Test
	public void workingCopyIsKeptWhenTheSheetPauses() {
		// tapTo to the meter pauses the first sheet, and stop and destroy end it, so the second
		// sheet is a new instance that can only get -1200 from what the first kept.
		ActivityController<SheetActivity> first = openSheet();
		tapCell(table(first.get()), 3, 4);
		change(table(first.get()), "-1200", R.id.action_input_value);
		ActivityController<MeterActivity> meter = UnitScreens.tapTo(first, MeterActivity.class, R.id.action_meter);
		first.stop().destroy();
		SheetActivity sheet = UnitScreens.tapTo(meter, SheetActivity.class, R.id.action_sheet).get();
		assertEquals("-1200", text(table(sheet), 3, 4));
	}

	@Test
	public void saveAsStoresUnderANewNameAndOverwriteUnderTheCurrentOne() throws Exception {
		SheetActivity sheet = openSheet().get();
		TableView table = table(sheet);
		tapCell(table, 0, 0);
		change(table, "1000", R.id.action_input_value);
		// saveAs takes the save-as path, so the map gets the new name map1, which then shows as
		// the title.
		saveAs(sheet, "map1");
		assertEquals("Data saved.", alert());
		assertEquals("map1", sheet.getSupportActionBar().getTitle());
		// The saved text holds the quoted pair of "100%" and the cell value: 1000 now, 500 after
		// the overwrite.
		assertTrue(saved(sheet, "map1").contains("\"100%\",\"1000\""));

		// (0,0) is still the only selected cell, so 500 replaces its 1000.
		change(table, "500", R.id.action_input_value);
		UiSupport.tapMenu(sheet, R.id.action_option, R.id.action_save_data);
		// With a current name the save dialog offers overwrite, which writes to map1 with no name
		// prompt.
		ShadowDialog.getLatestDialog().findViewById(R.id.action_overwrite).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Data saved.", alert());
		assertTrue(saved(sheet, "map1").contains("\"100%\",\"500\""));
	}

	@Test
	public void saveAsRefusesAnExistingOrAnEmptyName() throws Exception {
		SheetActivity sheet = openSheet().get();
		// The first save stores the default map as map1, so that name exists before the refused
		// saves.
		saveAs(sheet, "map1");
		tapCell(table(sheet), 0, 0);
		change(table(sheet), "900", R.id.action_input_value);

		// Both refused saves end at an alert and write nothing: map1 lacks 900 and the folder
		// holds one file matching map1.*.
		saveAs(sheet, "map1");
		assertEquals("Data with this name already exists.", alert());
		saveAs(sheet, "");
		assertEquals("Enter a name.", alert());
		assertFalse(saved(sheet, "map1").contains("\"900\""));
		assertEquals(1, new File(sheet.getApplicationInfo().dataDir + "/HX00/SUB").list((d, n) -> n.matches("map1.*")).length);
	}

	@Test
	public void initDataBringsTheDefaultBackAfterAConfirm() {
		SheetActivity sheet = openSheet().get();
		TableView table = table(sheet);
		tapCell(table, 0, 0);
		change(table, "1000", R.id.action_input_value);

		// Init data asks for a confirm first; until the positive button is clicked, (0,0) keeps
		// 1000.
		UiSupport.tapMenu(sheet, R.id.action_option, R.id.action_init_data);
		assertEquals("Reset the map to its default values?", alert());
		assertEquals("1000", text(table, 0, 0));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("0", text(table, 0, 0));
	}

	@Test
	public void everyMapScreenOpensOnItsDefaultData() {
		MeterActivity meter = UiSupport.chooseModel();
		// Nothing in the app starts these three yet; AbstractActivity.toInjectionSub and its kin
		// would start them with these plain intents.
		for (Class<? extends AbstractActivity> type : java.util.Arrays.asList(SheetActivity.class,
				InjectionSubActivity.class, IgnitionSubActivity.class, IgnitionFullActivity.class)) {
			// Each screen is built straight from its plain intent after chooseModel, with no menu
			// path leading to it.
			AbstractActivity screen = Robolectric.buildActivity(type, new Intent(meter, type)).setup().get();
			assertTrue(screen.getSupportActionBar().getTitle().toString().startsWith("Default"));
			// Parsed as a float so a zero written in any decimal form passes.
			assertEquals(0f, Float.parseFloat(text(table(screen), 0, 0)), 0f);
		}
		// The pump screen is reached through the meter's settings menu instead, and its title is
		// exactly Default.
		UiSupport.tapMenu(meter, R.id.action_settings, R.id.action_pump);
		PumpSettingActivity pump = Robolectric.buildActivity(PumpSettingActivity.class, shadowOf(meter).getNextStartedActivity()).setup().get();
		assertEquals("Default", pump.getSupportActionBar().getTitle());
	}
}
