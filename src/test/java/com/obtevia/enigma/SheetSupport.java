package com.obtevia.enigma;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obtevia.android.widget.TableView;

import java.time.Duration;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Drives the map sheet as a user does: taps and long presses on cells, its dialogs and menus. */
final class SheetSupport {
	private SheetSupport() {
	}

	/** Chooses the model, then opens the sheet from the meter's sheet item. */
	static ActivityController<SheetActivity> openSheet() {
		MeterActivity meter = UiSupport.chooseModel();
		UiSupport.tapMenu(meter, R.id.action_sheet);
		return Robolectric.buildActivity(SheetActivity.class, shadowOf(meter).getNextStartedActivity()).setup();
	}

	static TableView table(Activity sheet) {
		return (TableView) sheet.findViewById(R.id.jetTableView);
	}

	static TextView cell(TableView table, int column, int row) {
		List<View> cells = ReflectionHelpers.getField(table, "viewList");
		return (TextView) cells.get(row * table.getAdapter().getColumnCount() + column);
	}

	static int colour(TableView table, int column, int row) {
		return ((GradientDrawable) cell(table, column, row).getBackground()).getColor().getDefaultColor();
	}

	private static void touch(View view, int action, int column, int row) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 75 + 65 * column, 40 + 30 * row, 0));
	}

	/** A tap on a cell (the sheet's cells are 65 by 30 px, after a header of that size). */
	static void tapCell(TableView table, int column, int row) {
		touch(table, MotionEvent.ACTION_DOWN, column, row);
		touch(table, MotionEvent.ACTION_UP, column, row);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	/** A long press on the table: it opens the set/+/- dialog. */
	static Dialog longPress(TableView table) {
		touch(table, MotionEvent.ACTION_DOWN, 0, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		touch(table, MotionEvent.ACTION_UP, 0, 0);
		return ShadowDialog.getLatestDialog();
	}

	/** Long press, type value, tap the button (set, + or -). */
	static void change(TableView table, String value, int button) {
		Dialog dialog = longPress(table);
		((EditText) dialog.findViewById(R.id.input_inc_or_dec)).setText(value);
		dialog.findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Long press, then the dialog's clipboard button and the given context menu row (copy 0, paste 1). */
	static void clipboard(TableView table, int row) {
		longPress(table).findViewById(R.id.action_clipboard).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
		shadowOf(menu).performItemClick(row);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Option > save, then (when the save dialog shows) save as, and the name typed in. */
	static void saveAs(Activity sheet, String name) {
		UiSupport.tapMenu(sheet, R.id.action_option, R.id.action_save_data);
		Dialog save = ShadowDialog.getLatestDialog();
		if (!(save instanceof AlertDialog))
			save.findViewById(R.id.action_save_as).performClick();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(prompt).getView()).setText(name);
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The message of the latest alert, which must be showing. */
	static String alert() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		return shadowOf(alert).getMessage().toString();
	}
}
