package com.obtevia.enigma;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.obtevia.android.bluetooth.BluetoothCallback;
import com.obtevia.android.bluetooth.BluetoothConnection;
import com.obtevia.android.widget.BluetoothDeviceAdapter;

import java.util.ArrayList;

/**
 * Displays a list of paired and discovered Bluetooth devices.
 * <p/>
 * 例
 * public void onRequestSelectButtonClick(View view){
 * Intent i = new Intent(this, BluetoothListActivity.class);
 * startActivityForResult(i, BluetoothListActivity.REQUEST_SELECT);
 * }
 * <p/>
 * public void onActivityResult(int requestCode, int resultCode, Intent data){
 * if(resultCode == BluetoothListActivity.RESULT_SELECTED){
 * Bundle bundle = data.getExtras();
 * String address = bundle.getString(BluetoothListActivity.BUNDLE_ADDRESS);
 * }
 * }
 */
public class BluetoothListActivity extends SherlockActivity implements BluetoothCallback, AdapterView.OnItemClickListener {
    BluetoothConnection bluetoothConnection;

    private static final String LOG_TAG = "BluetoothListActivirty";

    public static final int REQUEST_SELECT = 1;
    public static final String BUNDLE_ADDRESS = "address";

    /**
     * If finish, return this flag.
     */
    public static final int RESULT_SELECTED = 1;

    BluetoothDeviceAdapter bluetoothDeviceAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.bluetooth_list);

        ListView listView = (ListView) findViewById(R.id.bluetooth_list_view);

        // The connection lives in this activity, separate from the one held on BaseApplication.
        bluetoothConnection = new BluetoothConnection(BluetoothListActivity.this);
        bluetoothConnection.setCallback(this);

        // Without a usable adapter only an alert is shown; bluetoothDeviceAdapter stays null, and
        // onResume then starts no discovery.
        boolean available = bluetoothConnection.enableDevice();
        if (!available) {
            alert(getString(R.string.message_alert_bluetooth_not_available));
        } else {
            // The list opens with paired devices; discovered ones are appended by onDiscovered.
            bluetoothDeviceAdapter = new BluetoothDeviceAdapter(this, new ArrayList<BluetoothDevice>(bluetoothConnection
                    .getPairedDevices()));

            // The header must be added before setAdapter, and it shifts every row by one, which
            // onItemClick undoes.
            listView.addHeaderView(makeHeaderView());

            // リスビューに表示
            listView.setAdapter(bluetoothDeviceAdapter);
            listView.setOnItemClickListener(this);
        }
    }

    @Override
    public void onResume() {
        // Discovery restarts on every resume, as onPause stops it; there is none to start
        // without a usable adapter.
        if (bluetoothDeviceAdapter != null) {
            bluetoothConnection.startDiscovery();
        }

        super.onResume();
    }

    @Override
    public void onStop() {
        Logger.v(LOG_TAG, "onStop!");
        super.onStop();
    }

    @Override
    public void onPause() {
        Logger.v(LOG_TAG, "onPause!");
        // Back and a selection stop discovery before they finish; any other pause stops it here.
        if (!isFinishing()) {
            bluetoothConnection.stopDiscovery();
        }
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) { // Backキー
            bluetoothConnection.stopDiscovery();
            // Back finishes with no result set, so the caller's onActivityResult gets
            // RESULT_CANCELED and no address.
            finish();
            // The key is consumed here, so the default Back handling never runs.
            return true;
        }

        // Other keys return false without calling super, so they get no default handling here.
        return false;
    }

    //
    // BluetoothCallback
    //
    @Override
    public void onCheckAvailability(boolean availability) {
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

        // Skips devices already listed, whether paired or found earlier, so repeat discovery
        // events add no duplicates.
        if (bluetoothDeviceAdapter.getPosition(device) < 0) {
            bluetoothDeviceAdapter.add(device);
        }
    }

    //
    // OnItemClickListener
    //
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the list header
        if (position != 0) {
            // Subtract one because row 0 is the header.
            BluetoothDevice device = bluetoothDeviceAdapter.getItem(position - 1);

            // Discovery is stopped before returning the device.
            bluetoothConnection.stopDiscovery();

            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString(BUNDLE_ADDRESS, device.getAddress());
            intent.putExtras(bundle);

            setResult(RESULT_SELECTED, intent);
            finish();
            Logger.v(LOG_TAG, "finishi activity");
        }
    }

    /**
     * 確認
     *
     * @param message
     */
    protected void alert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.title_alert)
                .setMessage(message)
                .setPositiveButton(getResources().getString(R.string.action_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // do nothing.
                            }
                        }).show();
    }

    /**
     * Listviewのヘッダを生成する。
     *
     * @return ヘッダ
     */
    private View makeHeaderView() {
        LayoutInflater l = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View header = l.inflate(R.layout.list_header, null);

        TextView listHeaderText = (TextView) header.findViewById(R.id.listview_header_text);
        listHeaderText.setText(getString(R.string.title_bluetooth_list));

        return header;
    }
}
