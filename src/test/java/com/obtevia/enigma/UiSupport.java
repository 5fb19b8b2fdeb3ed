package com.obtevia.enigma;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.obtevia.android.util.billing.TestBilling;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import com.android.internal.view.menu.MenuBuilder;
import org.robolectric.Robolectric;

/** Drives the app's screens as a user would: menu taps, waits for the unit's replies. */
final class UiSupport {
	private UiSupport() {
	}

	/** Runs the main looper until cond holds, while the Bluetooth and unit threads work. */
	static void waitFor(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 8000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(3);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Opens the options menu as the framework does and returns it. */
	static Menu openMenu(Activity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		Menu menu = new MenuBuilder(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	/** Taps the menu items ids in turn (a submenu, then its item), each of which must be enabled. */
	static void tapMenu(Activity activity, int... ids) {
		Menu menu = openMenu(activity);
		for (int id : ids) {
			MenuItem item = find(menu, id);
			assertTrue("no menu item " + id, item != null);
			assertTrue("menu item disabled: " + item.getTitle(), item.isEnabled());
			activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Buys (in test code) and chooses the vehicle model as a user does: Settings > select, then
	 * the model's row. Returns the meter screen the choice returns to.
	 */
	static MeterActivity chooseModel() {
		TestBilling.reset();
		TestBilling.own(PurchaseList.PURCHASELISTS[0].PurchaseId);
		MeterActivity meter = Robolectric.buildActivity(MeterActivity.class).setup().get();
		tapMenu(meter, R.id.action_settings, R.id.action_select_model);
		Intent next = shadowOf(meter).getNextStartedActivity();
		ListSelectActivity select = Robolectric.buildActivity(ListSelectActivity.class, next).setup().get();
		ListView list = (ListView) select.findViewById(R.id.purchaseListview);
		waitFor(() -> list.getAdapter().getCount() == 3);
		shadowOf(list).performItemClick(2);
		return Robolectric.buildActivity(MeterActivity.class, shadowOf(select).getNextStartedActivity()).setup().get();
	}

	/** Taps row position of list with a finger, so the list decides as on a phone whether it is a click. */
	static void tapRow(ListView list, int position) {
		shadowOf(Looper.getMainLooper()).idle();
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	static MenuItem find(Menu menu, int id) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getItemId() == id)
				return item;
			if (item.hasSubMenu()) {
				MenuItem found = find(item.getSubMenu(), id);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
