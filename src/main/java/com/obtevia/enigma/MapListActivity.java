/*
 * Lets the user pick one of four device maps from a checked list and write the chosen map to a
 * device over a Bluetooth socket. On resume it connects, or reuses an open connection, then reads
 * the device parameters and checks the list row for the stored map. After a read or verify it
 * schedules a status read five seconds later, and each completed status read schedules the next
 * one. The OK button reconnects with the write step pending; a finished write starts a verify, and
 * the verify result is shown as a notice. The field cmdTargetBlutooth carries the pending step
 * from the connect request to its completion callback, and the timer field holds the current
 * status poll.
 */
package com.obtevia.enigma;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.device.AbstractDeviceTransmit;
import com.obtevia.enigma.device.DeviceTransmitError;
import com.obtevia.enigma.device.ParameterReader;
import com.obtevia.enigma.device.ParameterVerifyer;
import com.obtevia.enigma.device.ParameterWriter;
import com.obtevia.enigma.device.RequestConnection;
import com.obtevia.enigma.device.StatusReader;
import com.obtevia.enigma.device.entity.DeviceParameters;

import java.util.Timer;
import java.util.TimerTask;

public class MapListActivity extends AbstractActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private static final String LOG_TAG = "MapListActivity";
	/**
	 * Delay in milliseconds before a scheduled status read. It is a one-shot delay, not a repeat
	 * period.
	 */
	private static final int TIMER_PERIOD = 5000;
	
	ArrayAdapter<String> adapter;
	/**
	 * Holds the pending status-read Timer, or null when polling is stopped. readParameters,
	 * verifyParameters, prepareWritingParameters and onPause set it to null, and onStatusRead only
	 * reschedules while it is non-null.
	 */
	Timer timer;
	
	Handler mHandler = new Handler();

	private ListView listView;
	private Button okButton;
	
	/**
	 * Adapter index of the row last long-pressed, with the header row already subtracted; it stays
	 * null until such a press.
	 */
	private Integer selectedIndex = null;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choice_list);

		listView = (ListView) findViewById(R.id.choice_list_view);
		
		okButton = (Button) findViewById(R.id.ok_choice);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				prepareWritingParameters();
			}
		});
		
		BaseApplication application = (BaseApplication)getApplication();

		application.getMakers();
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_checked, maps());
		// The header is added before setAdapter and is not selectable, so it takes list position
		// 0. Map n therefore sits at position n+1 in every position-to-map conversion below.
		listView.addHeaderView(makeHeaderView(), null, false);
		listView.setAdapter(adapter);
		// Single choice mode with the checked row layout shows one tick; getSelectedMap reads that
		// tick back.
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		// The context menu opens on long press; onItemLongClick returns false so the press is not
		// consumed.
		registerForContextMenu(listView);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		BaseApplication application = (BaseApplication)getApplication();
		if(application.isMultiModel()) {
			setBarTitle(getString(R.string.title_map_setting));
		}
		
		// Clears the stored parameters and disables OK until a read succeeds. A StatusReader
		// completing while parameters are null starts a fresh read.
		updateToDiscounetedStatus();
		
		Logger.v(LOG_TAG, "connect to device");
		// With no open connection a new connection is made; otherwise the parameter read is sent
		// straight away over the existing one.
		if(getBluetoothConnection() == null || !getBluetoothConnection().isOpened()) {
			connectDevice();	
		} else {
			cmdTargetBlutooth = CMD_BLUETOOTH_READ_PARAMETERS;
			executeDeviceCmd();
		}
		
	}
	
	@Override
	public void onPause() {
		// Marks the screen paused before the timer is cancelled, so completion callbacks that
		// arrive later see isPaused() and do not reschedule polling.
		setPaused(true);
		
		if(timer != null) {
			timer.cancel();
			timer = null;
		}

		super.onPause();
	}
	
	@Override
	protected void addSettingMenuItem(SubMenu menu) {
		super.addSettingMenuItem(menu);
		// Every item is shown as an action. Of the four known ids only the map entry is disabled;
		// items with other ids keep their inherited title and state.
		for(int i=0; i<menu.size(); ++i) {
			MenuItem item = menu.getItem(i);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			switch (item.getItemId()) {
			case R.id.action_tps_setting:
				item.setTitle(R.string.action_tps_setting);
				item.setEnabled(true);
				break;
			case R.id.action_limiter_setting:
				item.setTitle(R.string.action_limiter_setting);
				item.setEnabled(true);
				break;
			case R.id.action_pump:
				item.setTitle(R.string.action_pump);
				item.setEnabled(true);
				break;
			case R.id.action_map:
				item.setTitle(R.string.action_map);
				item.setEnabled(false);
				break;
			}
		}
	}
	
	@Override
	protected void showDeviceList() {
		// Drops any current connection and device, then starts a new connection with a parameter
		// read as the pending step.
		if(getBluetoothConnection() != null) {
			getBluetoothConnection().disconnect();
		}
		setCurrentDevice(null);
		
		cmdTargetBlutooth = CMD_BLUETOOTH_READ_PARAMETERS;
		startConnectingToDevice();
	}
	
	@Override
	protected void connectDevice() {
		disconnectDevice();
		
		cmdTargetBlutooth = CMD_BLUETOOTH_READ_PARAMETERS;
		startConnectingToDevice();
	}

	@Override
	protected void addOptionMenuItem(SubMenu menu) {
		super.addOptionMenuItem(menu);

		// Both items are added to group 1 with order 13 and 14. Their placeholder titles are
		// replaced with string resources in the loop below.
		menu.add(1, R.id.action_connect_device, 13, "device_list");
		menu.add(1, R.id.action_disconnect_device, 14, "disconnect_device");
		
		for(int i=0; i<menu.size(); ++i) {
			MenuItem item = menu.getItem(i);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			switch (item.getItemId()) {
			case R.id.action_connect_device:
				item.setTitle(R.string.action_connect_device);
				item.setEnabled(true);
				break;
			case R.id.action_disconnect_device:
				item.setTitle(R.string.action_disconnect_device);
				item.setEnabled(true);
				break;
			}
		}
	}

	@Override
	protected void showConnectionStatus() {
		super.showConnectionStatus();
		// OK is enabled only while the Bluetooth connection exists and is open.
		if(getBluetoothConnection() != null && getBluetoothConnection().isOpened()) {
			okButton.setEnabled(true);
		} else {
			okButton.setEnabled(false);
		}
	}
	
	@Override
	public void onCompleted(AbstractDeviceTransmit transmitter) {
		Logger.v(LOG_TAG, "onComplete!!");
		// The base handler runs first for every transmitter. The branches below then route each
		// transmitter type to its own handler.
		super.onCompleted(transmitter);
		if(transmitter instanceof RequestConnection) {
			Logger.v(LOG_TAG, "onComplete 1 !!");
			onRequestConnectionRecieved();
		} else if(transmitter instanceof StatusReader) {
			Logger.v(LOG_TAG, "onComplete StatusReader !!");
			// A status reply while no parameters are stored, as after updateToDiscounetedStatus,
			// triggers a full parameter read instead of a status update.
			if(getDeviceParameters() == null) {
				readParameters();
			} else {
				StatusReader status = (StatusReader)transmitter;
				onStatusRead(status);
			}
		} else if(transmitter instanceof ParameterReader) {
			Logger.v(LOG_TAG, "onComplete 2 !!");
			unfixScreenOrientation();
			ParameterReader params = (ParameterReader)transmitter;
			onParametersRead(params);
			if(getBluetoothConnection() == null || !getBluetoothConnection().isOpened() ||
					isPaused()) {
				return;
			}
		} else if(transmitter instanceof ParameterWriter) {
			unfixScreenOrientation();
			ParameterWriter writer = (ParameterWriter)transmitter;
			onParameterWrite(writer);
			if(getBluetoothConnection() == null || !getBluetoothConnection().isOpened() ||
					isPaused()) {
				return;
			}
		} else if(transmitter instanceof ParameterVerifyer) {
			unfixScreenOrientation();
			ParameterVerifyer verifyer = (ParameterVerifyer)transmitter;
			// true marks a successful verify, which shows the success notice.
			onParameterVerify(verifyer, true);
			if(getBluetoothConnection() == null || !getBluetoothConnection().isOpened() ||
					isPaused()) {
				return;
			}
		} else {
			super.onCompleted(transmitter);
		}

	}
	
	@Override
	public void onInCompleted(AbstractDeviceTransmit transmitter) {
		Logger.v(LOG_TAG, "onComplete!!");
		// Mirrors onCompleted, but a ParameterVerifyer is reported with false, so the user sees
		// the verify error notice instead.
		super.onCompleted(transmitter);
		if(transmitter instanceof RequestConnection) {
			Logger.v(LOG_TAG, "onComplete 1 !!");
			onRequestConnectionRecieved();
		} else if(transmitter instanceof StatusReader) {
			Logger.v(LOG_TAG, "onComplete StatusReader !!");
			if(getDeviceParameters() == null) {
				readParameters();
			} else {
				StatusReader status = (StatusReader)transmitter;
				onStatusRead(status);
			}
		} else if(transmitter instanceof ParameterReader) {
			Logger.v(LOG_TAG, "onComplete 2 !!");
			unfixScreenOrientation();
			ParameterReader params = (ParameterReader)transmitter;
			onParametersRead(params);
			if(getBluetoothConnection() == null || !getBluetoothConnection().isOpened() ||
					isPaused()) {
				return;
			}
		} else if(transmitter instanceof ParameterWriter) {
			unfixScreenOrientation();
			ParameterWriter writer = (ParameterWriter)transmitter;
			onParameterWrite(writer);
			if(getBluetoothConnection() == null || !getBluetoothConnection().isOpened() ||
					isPaused()) {
				return;
			}
		} else if(transmitter instanceof ParameterVerifyer) {
			unfixScreenOrientation();
			ParameterVerifyer verifyer = (ParameterVerifyer)transmitter;
			onParameterVerify(verifyer, false);
			if(getBluetoothConnection() == null || !getBluetoothConnection().isOpened() ||
					isPaused()) {
				return;
			}
		} else {
			super.onCompleted(transmitter);
		}
	}

	@Override
	public void onErrored(AbstractDeviceTransmit transmitter, DeviceTransmitError error) {
		super.onErrored(transmitter, error);
		updateToDiscounetedStatus();
		// After a failed parameter read, the limiter check box and rev limit field are cleared so
		// they show no stale values.
		if(transmitter instanceof ParameterReader) {
			CheckBox checkBox = (CheckBox)findViewById(R.id.limiterCutOnCheckBox);
			checkBox.setChecked(false);
			EditText editText = (EditText)findViewById(R.id.revLimitEditText);
			editText.setText("");
		}
	}
	
	@Override
	public void onStatus(AbstractDeviceTransmit transmitter, int status) {
	}
	
	@Override
	public void onFailedToOpenConnection() {
		Logger.v(LOG_TAG, "onFailedToOpenConnection");
		updateToDiscounetedStatus();
		super.onFailedToOpenConnection();
	}
	
	@Override
	protected void executeDeviceCmd() {
		// With no open connection the pending step stays set, so it can run once a connection
		// opens.
		if(getBluetoothConnection() == null || !getBluetoothConnection().isOpened()) {
			return;
		}
		onRequestConnectionRecieved();
		// Reset to 0 after dispatch so onRequestConnectionRecieved does nothing if it is called
		// again without a new step being set.
		cmdTargetBlutooth = 0;
	}

	//*********************************************************
	// Private Method
	//*********************************************************
	private void onRequestConnectionRecieved() {
		// cmdTargetBlutooth picks the step to run once a connection is up: read, write or verify
		// the parameters; any other value does nothing.
		if(cmdTargetBlutooth == CMD_BLUETOOTH_READ_PARAMETERS) {
			readParameters();
		} else if(cmdTargetBlutooth == CMD_BLUETOOTH_WRITE_PARAMETERS) {
			writeParameters();
		} else if(cmdTargetBlutooth == CMD_BLUETOOTH_VERIFY_PARAMETERS) {
			verifyParameters();
		}
	}
	
	private void onStatusRead(StatusReader reader) {
		Logger.v(LOG_TAG, "onStatusRead");
		showConnectionStatus();
		// The next status read is scheduled only while the screen is active and polling has not
		// been stopped, that is, while timer is still set.
		if(!isPaused() && timer != null) {
			scheduleToReadDeviceStatus(false);
		}
	}
	
	private void onParametersRead(ParameterReader reader) {
		hideProgress();
		Logger.v(LOG_TAG, "onComplete - onCompleted reading to device.");
		DeviceParameters params = reader.getParameters();
		// The device map index is shifted past the header row. For example, map 2 checks list
		// position 3.
		listView.setItemChecked(params.getMap()+1, true);
		setDeviceParameters(params);
		showConnectionStatus();
		okButton.setEnabled(true);
		unfixScreenOrientation();
		if(!isPaused()) {
			scheduleToReadDeviceStatus(false);
		}
	}
	
	private void onParameterWrite(ParameterWriter writer) {
		hideProgress();
		Logger.v(LOG_TAG, "onComplete - onCompleted writing to device.");
		
		// OK stays disabled while the verify runs; onParameterVerify enables it again.
		okButton.setEnabled(false);
		verifyParameters();
	}
	
	private void onParameterVerify(ParameterVerifyer verifyer, boolean isCompleted) {
		hideProgress();
		showConnectionStatus();
		if(isCompleted) {
			Logger.v(LOG_TAG, "onComplete - onCompleted Verifying to device.");
			verifyer.getParameters();
			notice(getString(R.string.message_notice_write_map));
		} else {
			Logger.v(LOG_TAG, "onInCompleted verifying from device.");
			// On a failed verify, screen orientation is released again when the error notice is
			// dismissed.
			notice(getString(R.string.message_error_verify), new DialogInterface.OnDismissListener() { 
				public void onDismiss(DialogInterface dialog) {
					unfixScreenOrientation();
				}
			});
		}
		
		if(!isPaused()) {
			scheduleToReadDeviceStatus(false);
		}
		
		okButton.setEnabled(true);
	}
	
	private void readParameters() {
		// Polling stops so that no status read runs over the socket while the parameter read is in
		// progress.
		if(timer != null) {
			timer.cancel();
			timer = null;
		}
		
		showHorizontalProgress(getString(R.string.message_progress_read_from_device));
		SocketStringTransmit transmit = new SocketStringTransmit(getBluetoothConnection());
		ParameterReader reader = new ParameterReader(transmit, this, getConnectionSocketNo());
		// The read starts from a new empty DeviceParameters, which onParametersRead then stores as
		// the current parameters.
		reader.setParameters(new DeviceParameters());
		Logger.v(LOG_TAG, "onComplete - ParameterReader start");
		reader.start();
	}
	
	private void prepareWritingParameters() {
		// Polling stops before the reconnect for the write; CMD_BLUETOOTH_WRITE_PARAMETERS makes the
		// next request-connection reply call writeParameters.
		if(timer != null) {
			timer.cancel();
			timer = null;
		}
		
		cmdTargetBlutooth = CMD_BLUETOOTH_WRITE_PARAMETERS;
		startConnectingToDevice();
	}
	
	private void writeParameters() {
		SocketStringTransmit transmit = new SocketStringTransmit(getBluetoothConnection());
		ParameterWriter writer = new ParameterWriter(transmit, this, getConnectionSocketNo());

		// Needs the parameters from an earlier successful read, because getDeviceParameters() is
		// dereferenced here. The chosen map and the values from the getters overwrite only these
		// four fields; the other fields read from the device are sent back unchanged.
		getDeviceParameters().setMap(getSelectedMap());
		getDeviceParameters().setSubFullSWRpm(getSubFullSWRpm());
		getDeviceParameters().setSubFullSWHis(getSubFullSWHis());
		getDeviceParameters().setNoRevLimitHis(getNoRevLimitHis());
		
		showHorizontalProgress(getString(R.string.message_progress_write_to_device));
		writer.setParameters(getDeviceParameters());
		Logger.v(LOG_TAG, "onComplete - ParameterWriter start");
		
		// Orientation is fixed for the duration of the write and released in the completion
		// handlers.
		fixScreenOrientation();
		writer.start();
	}
	
	private void verifyParameters() {
		if(timer != null) {
			timer.cancel();
			timer = null;
		}
		
		showHorizontalProgress(getString(R.string.message_progress_verify_from_device));
		SocketStringTransmit transmit = new SocketStringTransmit(getBluetoothConnection());
		ParameterVerifyer verifyer = new ParameterVerifyer(transmit, this, getConnectionSocketNo());
		// The verify checks the same parameter object that was just written.
		verifyer.setParameters(getDeviceParameters());
		Logger.v(LOG_TAG, "onComplete - ParameterVerifyer start");
		verifyer.start();
	}
	
	//*********************************************************
	// onItemClickListener
	//*********************************************************
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		listView.setSelection(position);
		// The logged value is the map index, that is, the list position minus the header row.
		Logger.d("onItemClick", "position: " + String.valueOf(position-1));
	}

	//*********************************************************
	// onItemLongClickListener 
	//*********************************************************
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 is the header row and leaves selectedIndex unchanged.
		if(position != 0) {
			selectedIndex = position - 1;
			Logger.d("onItemLongClick", "position: " + String.valueOf(selectedIndex));
		}
		return false;
	}
	
	//*********************************************************
	//  Private Utility Method
	//*********************************************************
	private String[] maps() {
		// The order here defines the map numbers: array index n is map n and list position n+1.
		return new String[] {
				getString(R.string.value_map_0),
				getString(R.string.value_map_1),
				getString(R.string.value_map_2),
				getString(R.string.value_map_3)
		};
	}
	
	private View makeHeaderView() {
		LayoutInflater inflate = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflate.inflate(R.layout.list_header, null);
		
		TextView textView = (TextView)view.findViewById(R.id.listview_header_text);
		textView.setText(getString(R.string.message_select_model));
		
		return view;
	}
	
	/**
	 * isFirst true runs the read immediately; false waits TIMER_PERIOD (5000 ms). The task runs
	 * once on the Timer's own non-daemon thread, not the UI thread, and the chain continues only
	 * through onStatusRead.
	 */
	private void scheduleToReadDeviceStatus(boolean isFirst) {
		Logger.v(LOG_TAG, "scheduleToReadDeviceStatus");
		// The Timer the field held is cancelled before it is replaced.
		if(timer != null) timer.cancel();
		timer = new Timer(false);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				readStatusFromDevice();
			}
		}, isFirst ? 0 : TIMER_PERIOD);
	}

	private void updateToDiscounetedStatus() {
		setDeviceParameters(null);
		showConnectionStatus();			
		okButton.setEnabled(false);
	}

	private int getSelectedMap() {
		// The checked position minus the header row gives the map. For example, position 3 gives
		// map 2; with no row checked, getCheckedItemPosition returns -1, so the result is -2.
		return listView.getCheckedItemPosition()-1;
	}
}
