/*
 * Tests the Bluetooth device picker. It lists a header, the paired unit and a device that
 * discovery finds; choosing an entry returns it to the meter, which connects; back cancels with no
 * result; and without Bluetooth support an alert says so. The meter starts the picker for a
 * result, and the test hands that result back to the meter itself.
 */
package com.obtevia.enigma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;

import com.obtevia.stubs.EngineUnit;
import com.obtevia.stubs.ShadowUnitBluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class BluetoothListActivityTest {

	@Test
	public void listsPairedAndFoundDevicesAndTheChosenOneIsConnected() {
		EngineUnit unit = new EngineUnit();
		// The paired device returned here is the one expected at list position 1 and as the
		// meter's current device after the pick.
		BluetoothDevice paired = ShadowUnitBluetoothDevice.pair(unit);
		MeterActivity meter = Robolectric.buildActivity(MeterActivity.class).setup().get();
		// nothing in the app starts the picker: it is started for a result as its class comment shows
		meter.startActivityForResult(new Intent(meter, BluetoothListActivity.class), BluetoothListActivity.REQUEST_SELECT);
		ShadowActivity.IntentForResult started = shadowOf(meter).getNextStartedActivityForResult();
		BluetoothListActivity picker = Robolectric.buildActivity(BluetoothListActivity.class, started.intent).setup().get();

		// discovery finds another device, announced as the system does
		BluetoothDevice found = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB");
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		// Idling the main looper delivers the ACTION_FOUND broadcast before the list is counted.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) picker.findViewById(R.id.bluetooth_list_view);
		assertEquals(3, list.getAdapter().getCount()); // header, paired, found
		assertEquals(paired, list.getAdapter().getItem(1));
		assertEquals(found, list.getAdapter().getItem(2));

		shadowOf(list).performItemClick(1);
		assertTrue(picker.isFinishing());
		// Robolectric does not deliver a finished activity's result on its own, so the picker's
		// result code and intent are passed to the meter here.
		shadowOf(meter).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		// Connecting does not finish at once, so the test waits for the subtitle instead of
		// asserting straight away.
		UiSupport.waitFor(() -> "connected - FREE TRIAL".equals(meter.getSupportActionBar().getSubtitle()));
		assertEquals(paired, meter.getCurrentDevice());
		// The unit's first request starts with v, which shows that the meter talked to the chosen
		// unit.
		assertTrue(unit.requests().get(0).startsWith("v"));
	}

	@Test
	public void backReturnsToTheCallerWithNoDevice() {
		ShadowUnitBluetoothDevice.pair(new EngineUnit());
		MeterActivity meter = Robolectric.buildActivity(MeterActivity.class).setup().get();
		meter.startActivityForResult(new Intent(meter, BluetoothListActivity.class), BluetoothListActivity.REQUEST_SELECT);
		BluetoothListActivity picker = Robolectric.buildActivity(BluetoothListActivity.class,
				shadowOf(meter).getNextStartedActivity()).setup().get();

		// A full key press is down then up; the picker must then finish with RESULT_CANCELED and
		// start no other screen.
		picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
		assertNull(shadowOf(picker).getNextStartedActivity());
	}

	@Test
	public void withoutBluetoothTheListSaysSo() {
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		BluetoothListActivity picker = Robolectric.buildActivity(BluetoothListActivity.class).setup().get();
		// The alert comes after setup, so the looper is idled before the latest dialog is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(picker.getString(R.string.message_alert_bluetooth_not_available),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
