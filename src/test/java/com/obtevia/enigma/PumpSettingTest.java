/*
 * Tests the accelerator pump settings screen: editing its two grids, checkbox and time spinner,
 * saving and restoring named data on disk, and writing, verifying and reading it on a stub unit.
 * show builds the screen from an intent into the screen field, which every helper reads, so each
 * later show switches the helpers to the new screen. Cells are found through the grids' child
 * views, and the chart models are read by reflection to check that edits reach the charts.
 */
package com.obtevia.enigma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obtevia.android.model.ChartModel;
import com.obtevia.android.util.billing.TestBilling;
import com.obtevia.enigma.widget.PumpPercentAdapter;
import com.obtevia.enigma.widget.PumpQuantityAdapter;
import com.obtevia.stubs.EngineUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PumpSettingTest {
	/**
	 * Replaced by each call to show; the helpers always act on the latest screen.
	 */
	private ActivityController<PumpSettingActivity> screen;

	@After
	public void unpaid() {
		TestBilling.reset();
	}

	/** Opens the screen from intent and gives its window focus, as Android does once it shows. */
	private void show(Intent intent) {
		screen = Robolectric.buildActivity(PumpSettingActivity.class, intent).setup();
		// The grids are laid out once the window has focus and the looper is idled, so their cells
		// exist before any test reads them.
		screen.windowFocusChanged(true);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private <T extends View> T view(int id) {
		return (T) screen.get().findViewById(id);
	}

	private EditText quantity(int position) {
		return cell(R.id.pumpQuantityGridView, R.id.pumpQuantityEditText, position);
	}

	private EditText percent(int position) {
		return cell(R.id.pumpPercnetGridView, R.id.pumpPercentEditText, position);
	}

	private EditText cell(int grid, int edit, int position) {
		GridView g = view(grid);
		// A GridView has children only for visible positions, so the child index is the position
		// minus the first visible one; a position off screen gives null and throws.
		return (EditText) g.getChildAt(position - g.getFirstVisiblePosition()).findViewById(edit);
	}

	private ChartModel chart(int id) {
		return ReflectionHelpers.getField(view(id), "model");
	}

	/** Types the user's settings: quantity 0, percent 9, pump on, 0.9 s. */
	private void edit() {
		quantity(0).setText("120");
		percent(9).setText("40");
		((CheckBox) view(R.id.pumpOnCheckBox)).setChecked(true);
		((Spinner) view(R.id.pumpTimeSpinner)).setSelection(8);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertShowsTheEdit() {
		assertEquals("120", quantity(0).getText().toString());
		assertEquals("40", percent(9).getText().toString());
		assertTrue(((CheckBox) view(R.id.pumpOnCheckBox)).isChecked());
		assertEquals(0.9f, (Float) ((Spinner) view(R.id.pumpTimeSpinner)).getSelectedItem(), 0f);
	}

	private static void ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static EditText editText(View v) {
		if (v instanceof EditText)
			return (EditText) v;
		// Depth-first search returning the first EditText found, or null when the view tree has
		// none; used to reach the field in the save dialog.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			EditText found = editText(((ViewGroup) v).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void editSaveInitListAndDetailOnDisk() {
		MeterActivity meter = UiSupport.chooseModel();
		UiSupport.tapMenu(meter, R.id.action_settings, R.id.action_pump);
		show(shadowOf(meter).getNextStartedActivity());
		edit();
		// Appending to the cell's "0" gives a value over 2000, which must be refused, leaving "0".
		quantity(1).append("2500");
		assertEquals("a quantity over 2000 is refused", "0", quantity(1).getText().toString());
		assertEquals(120, chart(R.id.pumpQuantityChartView).getYWithX(0));
		assertEquals(40, chart(R.id.pumpPercentChartView).getYWithX(9));

		UiSupport.tapMenu(screen.get(), R.id.action_option, R.id.action_save_data);
		AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
		editText(name.getWindow().getDecorView()).setText("street");
		ok(name);
		assertEquals("Data saved.", UnitScreens.waitForMessage());
		assertEquals("street", screen.get().getSupportActionBar().getTitle());

		UiSupport.tapMenu(screen.get(), R.id.action_option, R.id.action_init_data);
		// Confirming the init dialog must reset all the edits to defaults: quantity 0, pump off
		// and 0.5 s.
		ok(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("0", quantity(0).getText().toString());
		assertFalse(((CheckBox) view(R.id.pumpOnCheckBox)).isChecked());
		assertEquals(0.5f, (Float) ((Spinner) view(R.id.pumpTimeSpinner)).getSelectedItem(), 0f);

		DataListActivity list = Robolectric.buildActivity(DataListActivity.class,
				UnitScreens.leave(screen, R.id.action_option, R.id.action_datalist)).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.listview);
		// Row 1 must be the entry saved as "street"; opening it must bring back every edit made
		// before init.
		assertEquals("street", rows.getAdapter().getItem(1).toString());
		shadowOf(rows).performItemClick(1);
		show(shadowOf(list).getNextStartedActivity());
		assertEquals("street", screen.get().getSupportActionBar().getTitle());
		assertShowsTheEdit();

		ActivityController<DataDetailActivity> detail = Robolectric.buildActivity(DataDetailActivity.class,
				UnitScreens.leave(screen, R.id.action_option, R.id.action_detail)).setup();
		assertEquals("ACCELPUMP", ((TextView) detail.get().findViewById(R.id.dataType)).getText().toString());
		((EditText) detail.get().findViewById(R.id.dataComment)).setText("for the street");
		UiSupport.tapMenu(detail.get(), R.id.action_update);
		assertTrue(detail.get().isFinishing());
		// Pausing the detail and resuming the pump screen mirrors the finished detail returning,
		// so the second detail is opened from a resumed screen and must read the saved comment
		// back.
		detail.pause();
		screen.resume();
		detail = Robolectric.buildActivity(DataDetailActivity.class,
				UnitScreens.leave(screen, R.id.action_option, R.id.action_detail)).setup();
		assertEquals("for the street", ((EditText) detail.get().findViewById(R.id.dataComment)).getText().toString());
	}

	@Test
	public void writeVerifyAndReadWithTheUnit() {
		UiSupport.chooseModel();
		EngineUnit unit = new EngineUnit();
		unit.model = "HX00";
		show(UnitScreens.leave(UnitScreens.connectedMeter(unit, "connected - CROSS CUB 110"), R.id.action_settings, R.id.action_pump));
		edit();

		UiSupport.tapMenu(screen.get(), R.id.action_option, R.id.action_write);
		assertEquals("Write completed.", UnitScreens.waitForMessage());
		// The pump flag is expected at 0x4000 as 1, 0.9 s at 0x4002 as 900 ms, and cells as
		// two-byte words: quantity 0 at 0x4020 and percent 9 at 0x4040 + 9 × 2.
		assertEquals(1, unit.word(0x4000));
		assertEquals(900, unit.word(0x4002));
		assertEquals(120, unit.word(0x4020));
		assertEquals(40, unit.word(0x4040 + 9 * 2));

		UiSupport.tapMenu(screen.get(), R.id.action_option, R.id.action_verify);
		assertEquals("Verify completed. The data matches.", UnitScreens.waitForMessage());

		// Changing quantity 1 (0x4020 + 2) and the time on the unit makes verify fail; read must
		// then show 77 and 0.3 s, from 300.
		unit.setWord(0x4022, 77);
		unit.setWord(0x4002, 300);
		UiSupport.tapMenu(screen.get(), R.id.action_option, R.id.action_verify);
		assertEquals("The data on the device does not match.", UnitScreens.waitForMessage());

		UiSupport.tapMenu(screen.get(), R.id.action_option, R.id.action_read);
		assertEquals("Read completed.", UnitScreens.waitForMessage());
		// The read results reach the views through the main looper, so it is idled before the
		// cells are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("77", quantity(1).getText().toString());
		assertEquals(77, chart(R.id.pumpQuantityChartView).getYWithX(1));
		assertEquals(0.3f, (Float) ((Spinner) view(R.id.pumpTimeSpinner)).getSelectedItem(), 0f);
	}

	@Test
	public void anEditOfACellTheGridBoundAgainIsReportedOnce() {
		MeterActivity meter = UiSupport.chooseModel();
		UiSupport.tapMenu(meter, R.id.action_settings, R.id.action_pump);
		show(shadowOf(meter).getNextStartedActivity());
		int[] reports = new int[1];
		((PumpPercentAdapter) ((GridView) view(R.id.pumpPercnetGridView)).getAdapter()).setOnValueChanged((value, position) -> reports[0]++);
		percent(0).setText("40");
		assertEquals(1, reports[0]);
		((PumpQuantityAdapter) ((GridView) view(R.id.pumpQuantityGridView)).getAdapter()).setOnValueChanged((value, position) -> reports[0]++);
		quantity(0).setText("50");
		assertEquals(2, reports[0]);
	}
}
