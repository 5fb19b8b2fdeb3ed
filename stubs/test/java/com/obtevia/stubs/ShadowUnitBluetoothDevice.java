/*
 * STAND-IN joining: under Robolectric, every RFCOMM socket the app opens to a Bluetooth device
 * gets a fresh socket served by the stand-in EngineUnit (requests in, replies out); while the unit
 * is out of reach the socket fails to connect.
 * pair() turns Bluetooth on and lists the unit among the paired devices.
 */
package com.obtevia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.Collections;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

@Implements(BluetoothDevice.class)
public class ShadowUnitBluetoothDevice extends ShadowBluetoothDevice {

	@Implementation
	protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		ShadowBluetoothSocket shadow = shadowOf(socket);
		EngineUnit unit = EngineUnit.current;
		if (unit.outOfReach) {
			try {
				socket.close(); // a closed socket fails to connect
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		unit.attach(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder(),
				() -> "CLOSED".equals(String.valueOf((Object) ReflectionHelpers.getField(shadow, "state"))));
		return socket;
	}

	/** Bluetooth on, with the unit paired; returns the unit's device. */
	public static BluetoothDevice pair(EngineUnit unit) {
		EngineUnit.current = unit;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(EngineUnit.ADDRESS);
		shadowOf(device).setName(EngineUnit.NAME);
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		return device;
	}
}
