/*
 * Tests the two-step model picker, where a maker row opens its models and a model row finishes the
 * picker with a result. pick plays the part of Android for a screen that started the picker for a
 * result: it pauses the opener, builds the picker from the started intent, taps the maker and
 * model rows, delivers the result and resumes the opener. The test checks that the chosen model is
 * stored in the application and shown by both the meter and the sheet screens.
 */
package com.obtevia.enigma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListAdapter;
import android.widget.ListView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class ModelListActivityTest {

	/**
	 * Opens the model picker the screen behind opener has just started, taps the maker's row,
	 * then the model's row, and hands the picker's result back to that screen as Android does.
	 * Returns the picker.
	 */
	static ModelListActivity pick(ActivityController<? extends Activity> opener, String maker, String model) {
		// getNext consumes the started intent, so it must still be queued; the test below only
		// peeks at it for that reason.
		ShadowActivity.IntentForResult started = shadowOf(opener.get()).getNextStartedActivityForResult();
		// Pausing and later resuming the opener mirrors the picker covering it, so the opener's
		// resume code runs with the result in place.
		opener.pause();
		ModelListActivity picker = Robolectric.buildActivity(ModelListActivity.class, started.intent).setup().get();
		ListView list = (ListView) picker.findViewById(R.id.listview);
		shadowOf(list).performItemClick(row(list.getAdapter(), maker));
		shadowOf(list).performItemClick(row(list.getAdapter(), model));
		assertTrue(picker.isFinishing());
		shadowOf(opener.get()).receiveResult(started.intent, shadowOf(picker).getResultCode(),
				shadowOf(picker).getResultIntent());
		opener.resume();
		return picker;
	}

	private static int row(ListAdapter rows, String text) {
		// Row 0 is skipped, so a header text never matches; a missing text fails the test with an
		// AssertionError naming it.
		for (int i = 1; i < rows.getCount(); i++)
			if (text.equals(rows.getItem(i)))
				return i;
		throw new AssertionError("no row " + text);
	}

	private static String rows(ListView list) {
		// Rows after row 0 are joined with ';', so three makers read "YAMAHA;HONDA;SUZUKI;".
		StringBuilder s = new StringBuilder();
		for (int i = 1; i < list.getAdapter().getCount(); i++)
			s.append(list.getAdapter().getItem(i)).append(';');
		return s.toString();
	}

	@Test
	public void makerThenModelIsStoredAndTheOpeningScreenGoesOnWithIt() {
		BaseApplication app = (BaseApplication) org.robolectric.RuntimeEnvironment.getApplication();
		ActivityController<MeterActivity> meter = Robolectric.buildActivity(MeterActivity.class).setup();
		UiSupport.tapMenu(meter.get(), R.id.action_settings, R.id.action_select_model);
		ShadowActivity.IntentForResult started = shadowOf(meter.get()).peekNextStartedActivityForResult();
		ModelListActivity shown = Robolectric.buildActivity(ModelListActivity.class, started.intent).setup().get();
		ListView list = (ListView) shown.findViewById(R.id.listview);
		assertEquals("YAMAHA;HONDA;SUZUKI;", rows(list));
		// Position 3 is the third row after row 0, SUZUKI, whose only model is then listed.
		shadowOf(list).performItemClick(3);
		assertEquals("ADDRESS V125K9L0;", rows(list));

		// The earlier peek left the intent queued, so pick reopens the picker from it and finishes
		// the selection.
		pick(meter, "YAMAHA", "CYGNUS-X");
		assertEquals("Y000", app.getModel());
		assertEquals("disconnected - CYGNUS-X", meter.get().getSupportActionBar().getSubtitle());

		// the sheet, a map screen, opens the picker again on init data and goes on with the new model
		UiSupport.tapMenu(meter.get(), R.id.action_sheet);
		ActivityController<SheetActivity> sheet = Robolectric.buildActivity(SheetActivity.class,
				shadowOf(meter.get()).getNextStartedActivity()).setup();
		assertEquals("Y000", app.getModel());
		UiSupport.tapMenu(sheet.get(), R.id.action_option, R.id.action_init_data);
		// Picking here must change both the application's model and the sheet's own data model, as
		// the next asserts check.
		pick(sheet, "SUZUKI", "ADDRESS V125K9L0");
		assertEquals("S000", app.getModel());
		assertEquals("S000", sheet.get().dataModel.getModel());
		assertEquals("disconnected - ADDRESS V125K9L0", sheet.get().getSupportActionBar().getSubtitle());
	}
}
