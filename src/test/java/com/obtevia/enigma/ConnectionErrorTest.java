/*
 * Tests that each way a connection to the engine unit can fail shows its own message on the meter,
 * and that the meter then reports itself disconnected while a later connect can still succeed. The
 * unit's fields are switched between attempts to give a wrong model, a version past the limit, two
 * error replies, no reply and no reach. It also drives a connect request directly with its
 * callback set late, and covers Bluetooth being missing or switched off.
 */
package com.obtevia.enigma;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;

import com.obtevia.android.bluetooth.BluetoothConnection;
import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.android.util.billing.TestBilling;
import com.obtevia.enigma.device.DeviceTransmitCallback;
import com.obtevia.enigma.device.RequestConnection;
import com.obtevia.stubs.EngineUnit;
import com.obtevia.stubs.ShadowUnitBluetoothDevice;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/** Connection errors as the meter shows them; after each, Option > connect tries again. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionErrorTest {

	@After
	public void unpaid() {
		TestBilling.reset();
	}

	/** Waits for the dialog with the message, then closes it with OK as the user does. */
	private static void assertShown(Activity activity, int message) {
		// Finding the dialog by its text ties each step to the right message, and pressing OK
		// closes it before the next attempt.
		ModeChangeActivityTest.dialogSaying(activity.getString(message))
				.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static void waitConnected(MeterActivity meter) {
		UiSupport.waitFor(() -> "connected - FREE TRIAL".equals(meter.getSupportActionBar().getSubtitle()));
	}

	@Test
	public void eachRefusalOfTheUnitShowsItsMessage() {
		EngineUnit unit = new EngineUnit();
		unit.model = "HX00"; // with no model chosen the unit must report .[0L]..
		MeterActivity meter = MeterTest.connectedMeter(unit);
		assertShown(meter, R.string.message_error_invalid_model);
		unit.model = "H000";
		unit.major = 3; // 3.01 is past the 300 allowed
		unit.minor = 1;
		// MeterTest.connect starts a new attempt and returns the same meter, so one meter goes
		// through every refusal.
		assertShown(MeterTest.connect(meter), R.string.message_error_invalid_version);
		unit.major = 2;
		unit.errorReply = "E1";
		assertShown(MeterTest.connect(meter), R.string.message_error_socket_used);
		unit.errorReply = "E2";
		assertShown(MeterTest.connect(meter), R.string.message_error_password_to_device);
		unit.errorReply = null;
		unit.silent = true;
		assertShown(MeterTest.connect(meter), R.string.message_error_inout_to_device);
		unit.silent = false;
		unit.outOfReach = true;
		assertShown(MeterTest.connect(meter), R.string.message_error_connection_to_device);
		assertEquals("disconnected - FREE TRIAL", meter.getSupportActionBar().getSubtitle());

		unit.outOfReach = false;
		// 505 tenths shows as 50 on the throttle meter, which proves live status reads are running
		// before the error reply is set.
		unit.throttleTenths = 505;
		waitConnected(MeterTest.connect(meter));
		UiSupport.waitFor(() -> MeterTest.text(meter, R.id.thtottlePositionMeterValue).equals("50"));
		unit.errorReply = "E1"; // now to the status reads
		assertShown(meter, R.string.message_error_socket_used);
		// An error during status reads clears the meter value to the none text and leaves the
		// meter disconnected.
		assertEquals(meter.getString(R.string.value_none), MeterTest.text(meter, R.id.thtottlePositionMeterValue));
		assertEquals("disconnected - FREE TRIAL", meter.getSupportActionBar().getSubtitle());
	}

	@Test
	public void unitMustReportTheChosenModel() {
		MeterActivity meter = UiSupport.chooseModel();
		// Pairing after a model is chosen makes the connect check the unit against that model's
		// code.
		ShadowUnitBluetoothDevice.pair(new EngineUnit()); // reports H000, not the model's HX00
		assertShown(MeterTest.connect(meter), R.string.message_error_invalid_model);
	}

	/** A connect request given its callback after it is built checks the reply's model and version all the same. */
	@Test
	public void connectRequestWithItsCallbackSetLater() {
		// The request is given the accepted model codes and 300 as the highest version; the
		// replies are fed straight to onDataArrived.
		RequestConnection request = new RequestConnection(new SocketStringTransmit(new BluetoothConnection(null)),
				"01", new String[] {"H000"}, 300);
		List<String> heard = new ArrayList<String>();
		// A dynamic proxy records the name of each callback method called and returns null, so the
		// order of calls can be asserted.
		request.setCallback((DeviceTransmitCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {DeviceTransmitCallback.class}, (proxy, method, args) -> {
					heard.add(method.getName());
					return null;
				}));
		request.onDataArrived("V:02.10H000A 20140119");
		request.onDataArrived("V:03.01H000A 20140119");
		// The first reply completes and the second, carrying 3.01, errors, so both checks work
		// with a callback set after construction.
		assertEquals(Arrays.asList("onCompleted", "onErrored"), heard);
	}

	@Test
	public void bluetoothMissingOrOff() {
		ShadowUnitBluetoothDevice.pair(new EngineUnit());
		MeterActivity meter = Robolectric.buildActivity(MeterActivity.class).setup().get();
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		UiSupport.tapMenu(meter, R.id.action_option, R.id.action_connect_device);
		assertShown(meter, R.string.message_alert_bluetooth_not_available);

		ShadowBluetoothAdapter.setIsBluetoothSupported(true);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// With the adapter off, connecting asks the system to enable Bluetooth.
		shadowOf(adapter).setEnabled(false);
		UiSupport.tapMenu(meter, R.id.action_option, R.id.action_connect_device);
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
				shadowOf(meter).getNextStartedActivityForResult().intent.getAction());
		// the user agrees: Android turns Bluetooth on and says so; the device dialog follows
		shadowOf(adapter).setEnabled(true);
		// The broadcast carries STATE_ON, as the system sends it when Bluetooth comes on.
		meter.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		waitConnected(MeterTest.pickUnit(meter));
	}
}
