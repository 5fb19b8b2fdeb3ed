/*
 * Tests the saved data list reached through the sheet's Option menu. A helper saves a map under a
 * name, and the tests then load it back by tapping its row or delete it through a long press, a
 * context menu and a confirm dialog. Rows are counted with the list header at position 0, so one
 * saved map gives a count of 2. Billing state is reset after each test.
 */
package com.obtevia.enigma;

import static com.obtevia.enigma.SheetSupport.alert;
import static com.obtevia.enigma.SheetSupport.cell;
import static com.obtevia.enigma.SheetSupport.change;
import static com.obtevia.enigma.UnitScreens.tapTo;
import static com.obtevia.enigma.SheetSupport.openSheet;
import static com.obtevia.enigma.SheetSupport.saveAs;
import static com.obtevia.enigma.SheetSupport.table;
import static com.obtevia.enigma.SheetSupport.tapCell;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.obtevia.android.util.billing.TestBilling;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class DataListTest {

	@After
	public void unpaid() {
		TestBilling.reset();
	}

	/** Saves the sheet's map as name with 1000 in its top left cell, then opens Option > list. */
	static ActivityController<DataListActivity> listAfterSaving(ActivityController<SheetActivity> sheet, String name) {
		// The top-left cell is selected before the value is typed into it.
		tapCell(table(sheet.get()), 0, 0);
		change(table(sheet.get()), "1000", R.id.action_input_value);
		saveAs(sheet.get(), name);
		// The cell is changed after the save, so a loaded sheet showing 1000 proves the value came
		// from the file and not from the sheet in memory.
		change(table(sheet.get()), "-300", R.id.action_input_value);
		return tapTo(sheet, DataListActivity.class, R.id.action_option, R.id.action_datalist);
	}

	/** A long press on the list's first data row, then the context menu's delete item. */
	private static void deleteFirstRow(ListView list) {
		deleteRow(list, 1);
	}

	/** A long press on the list's row at position (0 is the header), then the context menu's delete item. */
	private static void deleteRow(ListView list, int position) {
		// The list's non-public performLongPress is called with the row's view, position and item
		// id, as a real long press passes them, which opens the context menu dialog.
		ReflectionHelpers.callInstanceMethod(AbsListView.class, list, "performLongPress",
				ClassParameter.from(View.class, list.getChildAt(position)), ClassParameter.from(int.class, position),
				ClassParameter.from(long.class, list.getItemIdAtPosition(position)));
		// Item 0 of the context menu is taken as the delete item; idling the main looper then runs
		// what the click posted, so the confirm dialog is there when the caller looks for it.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void tapLoadsSavedDataIntoTheSheet() {
		ActivityController<DataListActivity> list = listAfterSaving(openSheet(), "map1");
		ListView rows = (ListView) list.get().findViewById(R.id.listview);
		assertEquals(2, rows.getCount());
		assertEquals("map1", rows.getItemAtPosition(1).toString());

		shadowOf(rows).performItemClick(1);
		// The intent the list started is built into a new sheet, which must carry the saved name
		// as its title and the saved value in its top-left cell.
		SheetActivity sheet = Robolectric.buildActivity(SheetActivity.class, shadowOf(list.get()).getNextStartedActivity()).setup().get();
		assertEquals("map1", sheet.getSupportActionBar().getTitle());
		assertEquals("1000", cell(table(sheet), 0, 0).getText().toString());
	}

	@Test
	public void longPressDeletesOnlyAfterTheConfirm() {
		ActivityController<SheetActivity> sheet = openSheet();
		ActivityController<DataListActivity> list = listAfterSaving(sheet, "map1");
		ListView rows = (ListView) list.get().findViewById(R.id.listview);
		// The saved map is stored under the app's data folder as the name plus .ebd, so its
		// existence shows whether a delete reached storage.
		File saved = new File(sheet.get().getApplicationInfo().dataDir + "/HX00/SUB/map1.ebd");

		deleteFirstRow(rows);
		assertEquals("Delete this data?", alert());
		// Declining the confirm keeps both the row and the file.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(2, rows.getCount());
		assertTrue(saved.exists());

		deleteFirstRow(rows);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The looper is idled so work posted by the confirm runs before the row count and the file
		// are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, rows.getCount());
		assertFalse(saved.exists());

		// A long press on the header at position 0 goes through the same steps but must remove
		// nothing.
		deleteRow(rows, 0);
		assertEquals("the header deletes nothing", 1, rows.getCount());
	}
}
