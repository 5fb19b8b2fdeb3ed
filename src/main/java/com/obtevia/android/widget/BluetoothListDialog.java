/*
 * Shows a dialog that lists Bluetooth devices and reports the one the user taps. getDialog builds
 * the instance with its layout and title. onCreate creates a BluetoothConnection, registers this
 * dialog for its callbacks and tries to enable Bluetooth. If that fails it shows an alert and
 * leaves the list empty. Otherwise it fills an adapter with the paired devices behind a header
 * row, and onDiscovered later appends any device not yet listed. A tap on a device row dismisses
 * the dialog and hands the device to the Callback given through setCallback.
 */
package com.obtevia.android.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.obtevia.android.bluetooth.BluetoothCallback;
import com.obtevia.android.bluetooth.BluetoothConnection;
import com.obtevia.enigma.Logger;
import com.obtevia.enigma.R;

import java.util.ArrayList;
import java.util.List;

/**
 * ブルートゥースのリストダイアログ
 */
public class BluetoothListDialog extends Dialog implements BluetoothCallback, AdapterView.OnItemClickListener {
	private final static String LOG_TAG = "BluetoothListDialog";

	/** 選択結果 */
	public static final int RESULT_SELECTED = 1;

	/** リクエスト : 選択 */
	public static final int REQUEST_SELECT = 1;

	private Activity activity;
	/**
	 * Set only in onCreate's success branch and null otherwise; onDiscovered and onItemClick use
	 * it without a null check, so they depend on enabling having succeeded.
	 */
	BluetoothDeviceAdapter bluetoothDeviceAdapter;
	BluetoothConnection bluetoothConnection;
	/**
	 * Optional; when it is null, a selection only dismisses the dialog.
	 */
	private Callback callback;
	
	public static final String BUNDLE_ADDRESS = "address";

	/**
	 * コールバック
	 */
	public static interface Callback {

		/**
		 * デバイスを選択
		 * @param device
		 */
		public void onDeviceSelected(BluetoothDevice device);
	}

	/**
	 * ダイアログを取得
	 * @param activity
	 * @return ...
	 */
	public static BluetoothListDialog getDialog(Activity activity) {
		// The constructors are private, so instances are created only here.
		BluetoothListDialog d = new BluetoothListDialog(activity);
		d.setContentView(R.layout.bluetooth_list);
		d.setTitle(R.string.title_bluetooth_list);
		return d;
	}

	/**
	 * コンストラクタ
	 * @param activity
	 */
	private BluetoothListDialog(Activity activity) {
		super(activity);
		this.activity = activity;
	}

	/**
	 * コンストラクタ
	 * @param activity
	 * @param theme
	 */
	private BluetoothListDialog(Activity activity, int theme) {
		super(activity, theme);
		this.activity = activity;
	}

	/**
	 * コンストラクタ
	 * @param activity
	 * @param cancelable
	 * @param cancelListener
	 */
	private BluetoothListDialog(Activity activity, boolean cancelable, OnCancelListener cancelListener) {
		super(activity, cancelable, cancelListener);
		this.activity = activity;
	}
	
	/**
	 * コールバック設定
	 * @param callback ...
	 */
	public void setCallback(Callback callback) {
		this.callback = callback;
	}


	/*
	 * (非 Javadoc)
	 * @see android.app.Dialog#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.bluetooth_list);

		ListView list = (ListView) this.findViewById(R.id.bluetooth_list_view);

		// A new connection is made on each onCreate, and this dialog receives its callbacks,
		// including onDiscovered.
		bluetoothConnection = new BluetoothConnection(activity);
		bluetoothConnection.setCallback(this);
		// On false the alert is shown, and no adapter, header or click listener is attached to the
		// list.
		boolean result = bluetoothConnection.enableDevice();
		if (!result) {
			alert(getContext().getString(R.string.message_alert_bluetooth_not_available));
		} else {

			// The paired devices are copied into a new ArrayList before the adapter receives them.
			List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>(bluetoothConnection.getPairedDevices());
			// Later onDiscovered calls add to this adapter, so discovered devices appear after the
			// paired ones.
			bluetoothDeviceAdapter = new BluetoothDeviceAdapter(getContext(), devices);
			// add header
			list.addHeaderView(makeHeaderView());
			// set adapter
			list.setAdapter(bluetoothDeviceAdapter);
			// set click listener
			list.setOnItemClickListener(this);
		}

	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Dialog#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Only the back key is consumed and closes the dialog; every other key returns false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			dismiss();
			handled = true;
		}
		return handled;
	}

	/**
	 * Availability and state changes are only logged; they do not change the list.
	 */
	@Override
	public void onCheckAvailability(boolean available) {
		Logger.v(LOG_TAG, "onCheckAvailability");
	}


	@Override
	public void onChangeBluetoothState(boolean on) {
        Logger.v(LOG_TAG, "onChangeBluetoothState enabled?=" + on);		
	}

	@Override
	public void onDiscoveryStarting() {
		Logger.v(LOG_TAG, "onDiscoveryStarting");
	}

	@Override
	public void onDiscovered(BluetoothDevice device) {
		Logger.v(LOG_TAG, "onDiscovered");
        // A negative position means the device is not in the adapter yet, so a paired or already
        // discovered device is not listed twice.
        if(bluetoothDeviceAdapter.getPosition(device) < 0){
            bluetoothDeviceAdapter.add(device);
        }
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 is the header row added in onCreate, so taps on it are ignored.
		if(position != 0){
			// The header shifts adapter positions by one; for example, list position 3 is adapter
			// item 2.
			position = position -1;
            Logger.d( "onItemLongClick", "position: "+position);
            BluetoothDevice device = bluetoothDeviceAdapter.getItem(position);
            // The dialog is dismissed before the callback runs, so the callback sees it already
            // closed.
            dismiss();
            Logger.v(LOG_TAG, "dismiss");
            if (callback != null) {
                   Logger.v(LOG_TAG, "callbak.onDeviceSelected");
            	callback.onDeviceSelected(device);
            }
		}

	}

	/**
	 * アラートを表示
	 * @param message ...
	 */
	protected void alert(String message) {
		// The OK listener is empty; tapping OK only closes the alert.
		new AlertDialog.Builder(this.getContext()).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.title_alert).setMessage(message).setPositiveButton(getContext().getResources()
				.getString(R.string.action_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		}).show();
	}
	
	
	/**
	 * ヘッダーを作成
	 * @return view 
	 */
	private View makeHeaderView() {
		
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The header is inflated with no parent, and its text repeats the dialog title.
		View view = inflater.inflate(R.layout.list_header, null);
		
		TextView text = (TextView) view.findViewById(R.id.listview_header_text);
		text.setText(getContext().getString(R.string.title_bluetooth_list));
		
		return view;
	}

}
