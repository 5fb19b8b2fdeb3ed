package com.obtevia.android.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * Hears the state of the Bluetooth adapter and the devices that discovery finds.
 */
public interface BluetoothCallback {
	public void onCheckAvailability(boolean available);

	public void onChangeBluetoothState(boolean on);

	public void onDiscoveryStarting();

	public void onDiscovered(BluetoothDevice device);
}
