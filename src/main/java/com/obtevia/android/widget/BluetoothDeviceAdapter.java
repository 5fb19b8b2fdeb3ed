/*
 * Feeds a list view one platform two-line row per Bluetooth device: the device's name goes on the
 * first line and its address on the second.
 */
package com.obtevia.android.widget;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Lists Bluetooth devices, one row each with the device's name and address.
 */
public class BluetoothDeviceAdapter extends ArrayAdapter<BluetoothDevice> {

	public BluetoothDeviceAdapter(Context context, List<BluetoothDevice> devices) {
		super(context, android.R.layout.simple_list_item_2, devices);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// A recycled row is reused as it is, and only a missing one is inflated; passing false
		// leaves it to the list view to attach the row.
		if (row == null) {
			row = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		BluetoothDevice device = getItem(position);
		((TextView) row.findViewById(android.R.id.text1)).setText(device.getName());
		((TextView) row.findViewById(android.R.id.text2)).setText(device.getAddress());
		return row;
	}
}
