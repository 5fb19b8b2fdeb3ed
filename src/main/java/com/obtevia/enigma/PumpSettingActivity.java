/*
 * Edits one set of pump settings: an on/off switch, a pump time picked from a spinner, and two
 * value grids (quantity by throttle, percent by engine speed), each drawn again as a line chart.
 * One PumpData object backs the grids, the chart models, the switch and the spinner. It is loaded
 * on resume and saved on pause, and grid edits reach the charts through the OnValueChanged
 * callbacks. Device work runs over the Bluetooth connection: when a RequestConnection completes,
 * executeDeviceCmd starts the pending read, write or verify. A completed write goes straight into
 * a verify. Between transfers a one-shot Timer schedules a status read, and each transfer start
 * cancels that timer first.
 */
package com.obtevia.enigma;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.android.util.DeviceUtils;
import com.obtevia.android.widget.LineChartView;
import com.obtevia.android.widget.ObservableScrollView;
import com.obtevia.enigma.device.AbstractDeviceTransmit;
import com.obtevia.enigma.device.DeviceTransmitCallback;
import com.obtevia.enigma.device.DeviceTransmitError;
import com.obtevia.enigma.device.PumpReader;
import com.obtevia.enigma.device.PumpVerifyer;
import com.obtevia.enigma.device.PumpWriter;
import com.obtevia.enigma.device.RequestConnection;
import com.obtevia.enigma.device.StatusReader;
import com.obtevia.enigma.io.DataFile;
import com.obtevia.enigma.io.DataManager;
import com.obtevia.enigma.io.InOutData;
import com.obtevia.enigma.io.PumpData;
import com.obtevia.enigma.io.PumpDataManager;
import com.obtevia.enigma.model.PumpPercentModel;
import com.obtevia.enigma.model.PumpQuantityModel;
import com.obtevia.enigma.widget.PumpAdapter;
import com.obtevia.enigma.widget.PumpPercentAdapter;
import com.obtevia.enigma.widget.PumpQuantityAdapter;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the scroll listener, the value-change callbacks of both grid adapters, and the device
 * transmit callback that receives completion, error and progress from the reader, writer and
 * verifier.
 */
public class PumpSettingActivity extends AbstractActivity implements ObservableScrollView.ScrollViewListener,
		PumpQuantityAdapter.OnValueChanged, PumpPercentAdapter.OnValueChanged, DeviceTransmitCallback {
	private static final String LOG_TAG = "PumpSettingActivity";

	/**
	 * Margin in dp on each side of a grid cell, converted with dpiToPx when layoutGridView works
	 * out columns and rows.
	 */
	private static final int PUMP_SETTING_EDIT_VER_MARGIN = 5;

	private static final int PUMP_SETTING_EDIT_HOR_MARGIN = 5;

	/**
	 * Chart width cap in dp. A chart wider than this is shrunk to it, and its height follows from
	 * the new width.
	 */
	private static final int MAX_CHART_VIEW_WIDTH = 500;

	/**
	 * Chart height as a fraction of width: 0.5 when the chart is wider than tall, 0.75 otherwise.
	 * For example, a 400 px wide portrait chart becomes 300 px high.
	 */
	private static final float CHART_ASPECT_RATIO_WHEN_LANDSCAPE = 0.5F;
	private static final float CHART_ASPECT_RATIO_WHEN_PORTRAIT = 0.75F;

	public static final String SRC_ACTIVITY = "SrcActivity";

	/**
	 * Delay in milliseconds before one scheduled status read. It is the delay for a single read,
	 * not a repeat interval.
	 */
	private static final int TIMER_PERIOD = 5000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// pumpData must exist before any view is bound, because the chart models and grid adapters
		// below take its lists.
		pumpData = new PumpData();
		setContentView(R.layout.pump_setting);

		getSupportActionBar().setTitle(R.string.title_pump_setting);

		Spinner pumpTimeSpinner = (Spinner) findViewById(R.id.pumpTimeSpinner);
		// Spinner selections made by code, as in setPumpTime and initPumpTime, also reach this
		// listener, so they write the time back into pumpData too.
		pumpTimeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				onSelectPumpTime((Spinner) findViewById(R.id.pumpTimeSpinner));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});

		CheckBox offCheckBox = (CheckBox) findViewById(R.id.pumpOffCheckBox);
		// Off starts checked so the pair shows one state before any data is applied.
		offCheckBox.setChecked(true);

		CheckBox onCheckBox = (CheckBox) findViewById(R.id.pumpOnCheckBox);

		// Both boxes share one handler, which keeps them opposite to each other and stores the
		// result in pumpData.
		onCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onChangePumpSwitch((CheckBox) buttonView, isChecked);
			}
		});

		offCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onChangePumpSwitch((CheckBox) buttonView, isChecked);
			}

		});

		ObservableScrollView scrollView = (ObservableScrollView) findViewById(R.id.pumpSettingScrollView);
		scrollView.setOnScrollViewListener(this);

		pumpQuantityChartView = (LineChartView) findViewById(R.id.pumpQuantityChartView);
		pumpPercentChartView = (LineChartView) findViewById(R.id.pumpPercentChartView);

		pumpQuantityModel = new PumpQuantityModel(pumpData.getQuantities());
		pumpPercentModel = new PumpPercentModel(pumpData.getPercentDatas());
		
		pumpQuantityChartView.setModel(pumpQuantityModel);
		pumpQuantityChartView.setFontSize(DeviceUtils.dpiToPx(16, this));

		pumpPercentChartView.setModel(pumpPercentModel);
		pumpPercentChartView.setFontSize(DeviceUtils.dpiToPx(16, this));

		pumpQuantityChartView.setXAxisNote(getString(R.string.note_chart_throttle));
		pumpQuantityChartView.setYAxisNote(getString(R.string.note_chart_quantity));
		pumpPercentChartView.setXAxisNote(getString(R.string.note_chart_engine_speed));
		pumpPercentChartView.setYAxisNote(getString(R.string.note_chart_percent));

		pumpPercentChartView.setAxisNoteTextSize(DeviceUtils.dpiToPx(16, this));
		pumpQuantityChartView.setAxisNoteTextSize(DeviceUtils.dpiToPx(16, this));

		// Fills the spinner's adapter. setPumpTime in onResume walks that adapter, so it must
		// already be filled.
		initPumpTime();

	}

	@Override
	public void onResume() {
		super.onResume();
		// Cleared so the next gain of window focus sizes the grids and charts again for the
		// current view sizes.
		isLayouted = false;

		// Status polling starts here only when a connection is already open. Otherwise it waits
		// for executeDeviceCmd after a connection completes.
		if (getBluetoothConnection() != null && getBluetoothConnection().isOpened()) {
			readStatusFromDevice();
		}

		BaseApplication application = (BaseApplication) getApplication();

		if (application.isMultiModel()) {
			setBarTitle(getString(R.string.title_pump_setting));
		}

		getIntent().getExtras();

		// The adapters are built after loadData, so they bind pumpData's lists as they stand after
		// loading.
		loadData();
		GridView gridview = (GridView) findViewById(R.id.pumpQuantityGridView);
		PumpQuantityAdapter quantityAdapter = new PumpQuantityAdapter(this, R.layout.edit_pump, pumpData.getQuantities());
		quantityAdapter.setOnValueChanged(this);
		gridview.setAdapter(quantityAdapter);

		gridview = (GridView) findViewById(R.id.pumpPercnetGridView);
		PumpPercentAdapter percentAdapter = new PumpPercentAdapter(this, R.layout.edit_pump_percent, pumpData.getPercentDatas());
		percentAdapter.setOnValueChanged(this);
		gridview.setAdapter(percentAdapter);

		// Setting the switch and spinner fires their listeners, which write the same values back
		// into pumpData.
		setSwitchOn(pumpData.isSwitchOn());
		setPumpTime(pumpData.getTime());

	}

	@Override
	public void onPause() {
		// Edits are saved on every pause, and the pending status read is dropped so none starts
		// while the activity is paused.
		saveData();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		super.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Picking a model in ModelListActivity resets to the default data straight away, without
		// the confirmation that initData shows.
		if (resultCode == ModelListActivity.RESULT_SELECT_MODEL) {
			doInitData();
		}
		else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * The pump entry is disabled because this screen is the pump screen. The TPS and limiter
	 * entries stay enabled for navigation.
	 */
	protected void addSettingMenuItem(SubMenu menu) {
		super.addSettingMenuItem(menu);

		for (int i = 0; i < menu.size(); i++) {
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
					item.setEnabled(false);
					break;
			}
		}
	}

	/**
	 * Makes sure grid and chart sizing runs once per resume.
	 */
	private boolean isLayouted = false;

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// The scroll view and chart sizes are read here, after the window has gained focus. Before
		// layout, views report a width and height of zero.
		if (hasFocus && !isLayouted) {

			GridView gridview = (GridView) findViewById(R.id.pumpQuantityGridView);
			layoutGridView(gridview, (PumpQuantityAdapter) gridview.getAdapter());

			gridview = (GridView) findViewById(R.id.pumpPercnetGridView);
			layoutGridView(gridview, (PumpPercentAdapter) gridview.getAdapter());

			layoutSurfaceView(pumpPercentChartView);
			layoutSurfaceView(pumpQuantityChartView);
			isLayouted = true;
		}
	}

	@Override
	protected void loadData() {
		super.loadData();

		DataManager manager = getDataManager();
		DataFile dataFile = manager.getCurrentDataFile();

		// Data without a version or model name gets them from getDataVersion and getDataModelName.
		if (getInOutData().getVersion().equals("")) {
			getInOutData().setVersion(getDataVersion());
		}

		if (getInOutData().getModelName().equals("")) {
			getInOutData().setModelName(getDataModelName());
		}

		// The bar shows the file's display name, or the screen title when that name is null or
		// empty.
		if (dataFile.getDisplayName() != null && dataFile.getDisplayName().length() > 0) {
			setBarTitle(dataFile.getDisplayName());
		}
		else {
			setBarTitle(getString(R.string.title_pump_setting));
		}
	}

	/**
	 * The order argument sorts the entries, not the add order: detail 1, datalist 2, initdata 3,
	 * savedata 4, read 10, write 11, verify 12, connect 13, disconnect 14. So "initdata" comes
	 * before "savedata" even though it is added after it.
	 */
	protected void addOptionMenuItem(SubMenu menu) {
		super.addOptionMenuItem(menu);
		menu.add(1, R.id.action_detail, 1, "detail");
		menu.add(1, R.id.action_datalist, 2, "datalist");
		menu.add(1, R.id.action_save_data, 4, "savedata");
		menu.add(1, R.id.action_init_data, 3, "initdata");
		menu.add(1, R.id.action_connect_device, 13, "device_list");

		menu.add(1, R.id.action_write, 11, "write");
		menu.add(1, R.id.action_read, 10, "read");
		menu.add(1, R.id.action_verify, 12, "verify");

		menu.add(1, R.id.action_disconnect_device, 14, "disconnect_device");

		// Every item in the submenu, including any added by super, is shown as an action. The
		// placeholder titles above are replaced with string resources.
		for (int i = 0; i < menu.size(); i++) {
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
				case R.id.action_save_data:
					item.setTitle(getString(R.string.action_save_data_pump));
					item.setEnabled(true);
					break;
				case R.id.action_init_data:
					item.setTitle(R.string.action_init_data_pump);
					item.setEnabled(true);
					break;
				case R.id.action_write:
					item.setTitle(R.string.action_write_pump);
					item.setEnabled(true);
					break;
				case R.id.action_read:
					item.setTitle(R.string.action_read_pump);
					item.setEnabled(true);
					break;
				case R.id.action_verify:
					item.setTitle(R.string.action_verify_pump);
					item.setEnabled(true);
					break;
				case R.id.action_datalist:
					item.setTitle(R.string.action_datalist_pump);
					item.setEnabled(true);
					break;
				case R.id.action_detail:
					item.setTitle(R.string.action_detail);
					item.setEnabled(true);
					break;
			}
		}
	}

	/**
	 * Only the OK button resets the data, through doInitData. Cancel closes the dialog and changes
	 * nothing.
	 */
	@Override
	protected void initData() {

		BaseApplication application = (BaseApplication) getApplication();

		final String message = getString(R.string.message_confirm_init_pump_data);
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.title_confirm_delete)
				.setMessage(message)
				.setPositiveButton(getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						doInitData();
					}
				}).setNegativeButton(getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});

		builder.show();
	}

	/**
	 * Switches the current data to the default file, reloads it, then resets metadata and pump
	 * fields and rebinds every view. If switching fails, it shows a read error and returns before
	 * touching pumpData.
	 */
	protected void doInitData() {

		BaseApplication application = (BaseApplication) getApplication();

		DataManager dataManager = getDataManager();

		try {
			dataManager.setCurrentDataName(DataManager.DEFAULT_DATA);
		}
		catch (IOException e) {
			error(getString(R.string.message_error_read));
			return;
		}

		loadData();

		// Saved time and comment are cleared, so the reset data carries no device save time from
		// earlier data.
		getInOutData().setSavedTime("");
		getInOutData().setModelName(getDataModelName());
		getInOutData().setTitle(getString(R.string.new_pump_title));
		getInOutData().setComment("");
		toPumpSetting();
		
		// Resets to switch off and 500 ms. setPumpTime then selects the last spinner entry that is
		// not above 500 ms.
		pumpData.setSwitchOn(false);
		pumpData.setTime(500);

		// New adapters are needed so the grids show the reset lists and report edits to this
		// activity.
		GridView gridview = (GridView) findViewById(R.id.pumpQuantityGridView);
		PumpQuantityAdapter quantityAdapter = new PumpQuantityAdapter(this, R.layout.edit_pump, pumpData.getQuantities());
		quantityAdapter.setOnValueChanged(this);
		gridview.setAdapter(quantityAdapter);

		gridview = (GridView) findViewById(R.id.pumpPercnetGridView);
		PumpPercentAdapter percentAdapter = new PumpPercentAdapter(this, R.layout.edit_pump_percent, pumpData.getPercentDatas());
		percentAdapter.setOnValueChanged(this);
		gridview.setAdapter(percentAdapter);

		setSwitchOn(pumpData.isSwitchOn());
		setPumpTime(pumpData.getTime());

		if (application.isMultiModel()) {
			setBarTitle(getString(R.string.title_pump_setting));
		}
	}
	
	/**
	 * Empty hook called in doInitData, after the metadata is reset and before the pump fields are.
	 */
	protected void toPumpSetting(){
		
	}

	@Override
	protected DataManager getDataManager() {
		// Returns a new PumpDataManager on each call, so doInitData and loadData each get their
		// own instance.
		return new PumpDataManager(this);
	}

	@Override
	protected InOutData getInOutData() {
		// Returns pumpData, so code that goes through getInOutData, such as the metadata resets,
		// acts on the same object the views show.
		return pumpData;
	}

	private PumpData pumpData;
	/**
	 * Holds the single pending status read, or null when none is scheduled.
	 */
	Timer timer;

	/**
	 * Created while the activity is constructed on the main thread, so posted runnables run on the
	 * UI thread. Device callbacks use it to touch views.
	 */
	Handler handler = new Handler();
	private LineChartView pumpQuantityChartView;
	private LineChartView pumpPercentChartView;
	private PumpQuantityModel pumpQuantityModel;
	private PumpPercentModel pumpPercentModel;

	/**
	 * Pump command codes for read, write and verify. executeDeviceCmd compares cmdTargetBlutooth
	 * with these same values.
	 */
	@Override
	protected int getDeviceReadCMD() {
		return CMD_BLUETOOTH_READ_PUMP;
	}

	@Override
	protected int getDeviceWriteCMD() {
		return CMD_BLUETOOTH_WRITE_PUMP;
	}

	@Override
	protected int getDeviceVerifyCMD() {
		return CMD_BLUETOOTH_VERIFY_PUMP;
	}

	/**
	 * Runs the command stored in cmdTargetBlutooth once the connection is open. Each branch resets
	 * it to 0, so a later connection completion does not repeat the command. With no command
	 * pending, it only schedules a status read after TIMER_PERIOD.
	 */
	@Override
	protected void executeDeviceCmd() {

		if (getBluetoothConnection() != null && getBluetoothConnection().isOpened()) {
			if (cmdTargetBlutooth == CMD_BLUETOOTH_READ_PUMP) {
				onPreparedReadingPump();
				cmdTargetBlutooth = 0;
			}
			else if (cmdTargetBlutooth == CMD_BLUETOOTH_WRITE_PUMP) {
				onPreparedWritingPump();
				cmdTargetBlutooth = 0;
			}
			else if (cmdTargetBlutooth == CMD_BLUETOOTH_VERIFY_PUMP) {
				// A verify the user asks for is not a check after a write, so the flag is cleared
				// before the verifier is given it.
				writeAfterVerifyFlg = false;
				onPreparedVerifyingPump();
				cmdTargetBlutooth = 0;
			}
			else {
				setReadingStatus(true);
				scheduleToReadDeviceStatus(false);
			}
		}
	}

	@Override
	protected void startToWriteDataToDevice() {

		// Each start method stops the pending status read so it cannot run during the transfer the
		// base class starts.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		super.startToWriteDataToDevice();
	}

	@Override
	protected void startToReadDataFromDevice() {

		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		super.startToReadDataFromDevice();
	}

	@Override
	protected void startToVerifyDataFromDevice() {

		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		super.startToVerifyDataFromDevice();
	}

	@Override
	public void onCompleted(AbstractDeviceTransmit transmit) {

		Logger.v(LOG_TAG, "onComplete!!");
		super.onCompleted(transmit);
		if (transmit instanceof RequestConnection) {
			executeDeviceCmd();
		}
		else if (transmit instanceof PumpReader) {
			onPumpRead((PumpReader) transmit);
		}
		else if (transmit instanceof PumpWriter) {
			onPumpWrite((PumpWriter) transmit);
		}
		else if (transmit instanceof PumpVerifyer) {
			onPumpVerify((PumpVerifyer) transmit, true);
		}
		else {
			super.onCompleted(transmit);
		}
		showConnectionStatus();

	}

	@Override
	public void onInCompleted(AbstractDeviceTransmit transmit) {
		
		Logger.v(LOG_TAG, "onComplete!!");
		super.onCompleted(transmit);
		if (transmit instanceof RequestConnection) {
			executeDeviceCmd();
		}
		else if (transmit instanceof PumpReader) {
			onPumpRead((PumpReader) transmit);
		}
		else if (transmit instanceof PumpWriter) {
			onPumpWrite((PumpWriter) transmit);
		}
		else if (transmit instanceof PumpVerifyer) {
			onPumpVerify((PumpVerifyer) transmit, false);
		}
		else {
			super.onCompleted(transmit);
		}
		showConnectionStatus();
	}

	@Override
	public void onErrored(AbstractDeviceTransmit transmit, DeviceTransmitError error) {

		// A failed status read drops the connection and the current device. timer is cancelled, so
		// its thread ends, and cleared.
		super.onErrored(transmit, error);
		if (transmit instanceof StatusReader) {
			StatusReader statusReader = (StatusReader) transmit;
			if (getBluetoothConnection() != null) {
				getBluetoothConnection().disconnect();
				setBluetoothConneciton(null);
			}
			if (timer != null) timer.cancel();
			timer = null;
			setCurrentDevice(null);
		}
	}

	@Override
	public void onStatus(AbstractDeviceTransmit transmit, int status) {
		// Progress values from the running transmit go straight to the progress display.
		valueProgress(status);
	}

	/**
	 * An edit goes into the data at once (a grid rebinding its first cell reads it back); the
	 * chart is redrawn through the handler. An empty (null) cell is drawn as 0.
	 */
	@Override
	public void pumpQuentityChanged(final Integer value, final int position) {

		pumpQuantityModel.setYWithX(value == null ? 0 : value, position);
		handler.post(new Runnable() {

			public void run() {
				pumpQuantityChartView.invalidate();
			}
		});
	}

	@Override
	public void pumpPercentChanged(final Integer value, final int position) {

		pumpPercentModel.setYWithX(value == null ? 0 : value, position);
		handler.post(new Runnable() {

			public void run() {
				pumpPercentChartView.invalidate();
			}
		});

	}

	/**
	 * True only for a verify started right after a write. It is passed to the verifier and picks
	 * the completion message in onPumpVerify.
	 */
	private boolean writeAfterVerifyFlg = false;

	/**
	 * Sends all of pumpData through a PumpWriter on the connection's socket. Its completion comes
	 * back through onCompleted to onPumpWrite.
	 */
	private void onPreparedWritingPump() {

		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		showHorizontalProgress(getString(R.string.message_progress_write_to_device));
		SocketStringTransmit transmitter = new SocketStringTransmit(getBluetoothConnection());
		PumpWriter quantityWriter = new PumpWriter(transmitter, this, getConnectionSocketNo());
		quantityWriter.setPump(pumpData);
		quantityWriter.start();
	}

	/**
	 * Starts a PumpReader on pumpData. When it completes, onReadingCompleted rebuilds the views
	 * from pumpData.
	 */
	private void onPreparedReadingPump() {

		SocketStringTransmit transmitter = new SocketStringTransmit(getBluetoothConnection());
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		showHorizontalProgress(getString(R.string.message_progress_read_from_device));
		PumpReader quantityReader = new PumpReader(transmitter, this, getConnectionSocketNo());
		quantityReader.setPump(pumpData);
		Logger.v(LOG_TAG, "onPreparedReadingPump");
		quantityReader.start();
	}

	private void onPreparedVerifyingPump() {
		SocketStringTransmit transmitter = new SocketStringTransmit(getBluetoothConnection());
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		showHorizontalProgress(getString(R.string.message_progress_verify_from_device));
		PumpVerifyer pumpVerifyer = new PumpVerifyer(transmitter, this, getConnectionSocketNo());
		pumpVerifyer.setPump(pumpData, writeAfterVerifyFlg);
		Logger.v(LOG_TAG, "onPreparedReadingPump");
		pumpVerifyer.start();
	}

	private void onPumpRead(PumpReader quantityReader) {
		onReadingCompleted();
	}

	private void onPumpWrite(PumpWriter writer) {

		hideProgress();

		// The device's saved time is copied into the data's metadata before the verify starts.
		getInOutData().setSavedTime(writer.getDeviceData().getDeviceSavedTime());
		// Set before the verify starts, so its result shows the write-completed message instead of
		// the verify one.
		writeAfterVerifyFlg = true;
		onPreparedVerifyingPump();

	}

	/**
	 * Runs from a transmit callback, so every view change is posted to the handler. Polling
	 * restarts, and dismissing the notice unfixes the screen orientation.
	 */
	private void onReadingCompleted() {
		Logger.v(LOG_TAG, "onReadingCompleted");
		hideProgress();
		scheduleToReadDeviceStatus(false);

		final PumpQuantityAdapter quantityAdapter = new PumpQuantityAdapter(this, R.layout.edit_pump, pumpData.getQuantities());
		final PumpPercentAdapter percentAdapter = new PumpPercentAdapter(this, R.layout.edit_pump_percent, pumpData.getPercentDatas());

		// New models and adapters are built from pumpData and passed to the UI-thread runnable as
		// final locals.
		final PumpQuantityModel pumpQuantityModel2 = new PumpQuantityModel(pumpData.getQuantities());
		final PumpPercentModel pumpPercentModel2 = new PumpPercentModel(pumpData.getPercentDatas());
		final PumpSettingActivity activity = this;
		handler.post(new Runnable() {
			public void run() {
				pumpQuantityChartView.setModel(pumpQuantityModel2);
				pumpPercentChartView.setModel(pumpPercentModel2);
				pumpQuantityChartView.invalidate();
				pumpPercentChartView.invalidate();

				GridView gridview = (GridView) findViewById(R.id.pumpQuantityGridView);
				gridview.setAdapter(quantityAdapter);
				gridview = (GridView) findViewById(R.id.pumpPercnetGridView);
				gridview.setAdapter(percentAdapter);

				// Listeners are attached after the adapters are set, so grid edits after the read
				// reach this activity.
				percentAdapter.setOnValueChanged(activity);
				quantityAdapter.setOnValueChanged(activity);

				setSwitchOn(pumpData.isSwitchOn());
				setPumpTime(pumpData.getTime());

			}
		});

		notice(getString(R.string.message_notice_read_completed), new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				unfixScreenOrientation();
			}
		});

	}

	/**
	 * result is true from onCompleted and false from onInCompleted. It leads to one of three
	 * messages: write completed, verify completed, or verify error. Each dismissal unfixes the
	 * orientation.
	 */
	private void onPumpVerify(PumpVerifyer verifyer, boolean result) {
		hideProgress();
		scheduleToReadDeviceStatus(false);
		if (result) {
			Logger.v(LOG_TAG, "onCompleted verifying from device.");
			if (writeAfterVerifyFlg) {
				notice(getString(R.string.message_notice_write_completed), new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						unfixScreenOrientation();
					}
				});
			}
			else {
				notice(getString(R.string.message_notice_verify_completed), new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						unfixScreenOrientation();
					}
				});
			}
		}
		else {
			Logger.v(LOG_TAG, "onInCompleted verifying from device.");
			notice(getString(R.string.message_error_verify), new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					unfixScreenOrientation();
				}
			});
		}
	}

	/**
	 * Sizes a grid so every row fits inside the outer scroll view. The column count comes from the
	 * scroll view's width and the adapter's cell size.
	 */
	private void layoutGridView(GridView gridView, PumpAdapter pumpAdapter) {

		ScrollView scrollView = (ScrollView) findViewById(R.id.pumpSettingScrollView);

		int height = scrollView.getHeight();
		int width = scrollView.getWidth();

		Logger.v(LOG_TAG, "scrollView height/width = " + height + "/" + width);

		int elemWidth = pumpAdapter.getWidth();
		int elemHeight = pumpAdapter.getHeight();

		int horMargin = DeviceUtils.dpiToPx(PUMP_SETTING_EDIT_HOR_MARGIN, this);
		int verMargin = DeviceUtils.dpiToPx(PUMP_SETTING_EDIT_VER_MARGIN, this);
		
		// Example: width 1080 px, cell width 200 px and a 5 dp margin at 2x density (10 px) gives
		// 1080 / 220 = 4 columns. With 10 items and a 100 px cell height, that is 10/4 = 2 rows
		// plus 1 for the remainder, 3 rows, so (20 + 100) * 3 + 10 = 370 px.
		int numColumns = width / (horMargin * 2 + elemWidth);

		int count = pumpAdapter.getCount();

		gridView.setNumColumns(numColumns);

		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) gridView.getLayoutParams();
		// enough rows for all items, plus a small padding
		param.height = (verMargin * 2 + elemHeight) * ((count / numColumns) + (count % numColumns > 0 ? 1 : 0))+10;

		gridView.setLayoutParams(param);
	}

	/**
	 * Sets a chart's height from its current width and shape. The width is changed only when it is
	 * above the cap. Example: a portrait chart 1080 px wide at 3x density is 360 dp, within the
	 * cap, so its height is 1080 * 0.75 = 810 px. A landscape chart 1920 px wide at 2x is 960 dp,
	 * so its width becomes 1000 px and its height 500 px.
	 */
	private void layoutSurfaceView(View chartView) {

		int height = chartView.getHeight();
		int width = chartView.getWidth();

		Logger.v(LOG_TAG, "chart view height/width = " + height + "/" + width);

		// Landscape is judged from the chart's own shape, not from the device orientation.
		boolean isLandscape = width > height;

		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) chartView.getLayoutParams();

		if (isLandscape) {
			if (DeviceUtils.pxTpDpi(width, this) > MAX_CHART_VIEW_WIDTH) {
				param.width = DeviceUtils.dpiToPx(MAX_CHART_VIEW_WIDTH, this);
				param.height = (int) (param.width * CHART_ASPECT_RATIO_WHEN_LANDSCAPE);
			}
			else {
				param.height = (int) (width * CHART_ASPECT_RATIO_WHEN_LANDSCAPE);
			}

		}
		else {
			if (DeviceUtils.pxTpDpi(width, this) > MAX_CHART_VIEW_WIDTH) {
				param.width = DeviceUtils.dpiToPx(MAX_CHART_VIEW_WIDTH, this);
				param.height = (int) (param.width * CHART_ASPECT_RATIO_WHEN_PORTRAIT);
			}
			else {
				param.height = (int) (width * CHART_ASPECT_RATIO_WHEN_PORTRAIT);
			}
		}
		chartView.setLayoutParams(param);

	}

	/**
	 * Keeps the pair opposite. If the changed box now matches the other one, the other flips.
	 * Checking On while Off is checked unchecks Off. Unchecking On while Off is unchecked checks
	 * Off. That inner setChecked calls this handler again for the other box, which finds the boxes
	 * already opposite and stops.
	 */
	private void onChangePumpSwitch(CheckBox changedCheckBox, boolean isChecked) {
		CheckBox onCheckBox = (CheckBox) findViewById(R.id.pumpOnCheckBox);
		CheckBox offCheckBox = (CheckBox) findViewById(R.id.pumpOffCheckBox);

		if (changedCheckBox == onCheckBox) {
			if (offCheckBox.isChecked() == isChecked) {
				offCheckBox.setChecked(isChecked ? false : true);
			}
		}
		else {
			if (onCheckBox.isChecked() == isChecked) {
				onCheckBox.setChecked(isChecked ? false : true);
			}
		}

		pumpData.setSwitchOn(isSwitchOn());

	}

	/**
	 * Converts the selected entry to milliseconds through getPumpTime and stores it.
	 */
	private void onSelectPumpTime(Spinner spinner) {
		pumpData.setTime(getPumpTime());
	}


	/**
	 * The On box alone decides the stored state.
	 */
	private boolean isSwitchOn() {
		CheckBox checkBox = (CheckBox) findViewById(R.id.pumpOnCheckBox);

		return checkBox.isChecked();

	}

	/**
	 * Checking or unchecking On fires the pair handler, which flips Off and stores the state in
	 * pumpData.
	 */
	private void setSwitchOn(boolean value) {
		CheckBox checkBox = (CheckBox) findViewById(R.id.pumpOnCheckBox);
		checkBox.setChecked(value);
	}

	/**
	 * Schedules one status read, not a repeating one. When a read or verify finishes, polling
	 * starts again from here. The task runs on the Timer's own thread, not the UI thread; the timer
	 * it replaces is cancelled.
	 */
	private void scheduleToReadDeviceStatus(boolean isImmediate) {
		Logger.v(LOG_TAG, "scheduleToReadDeviceStatus");
		if (timer != null) timer.cancel();
		// Timer(false) runs on a non-daemon thread, so readStatusFromDevice runs off the UI
		// thread.
		timer = new Timer(false);

		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				readStatusFromDevice();
			}
		}, (isImmediate ? 0 : TIMER_PERIOD));
	}

	private int getPumpTime() {
		Spinner spinner = (Spinner) findViewById(R.id.pumpTimeSpinner);
		Float fVal = (Float) spinner.getSelectedItem();
	
		// Spinner items are seconds, and the stored value is milliseconds, for example 1.5 becomes
		// 1500. Rounded, as 0.9f times 1000 is just under 900.
		return (int) Math.round(fVal * 1000.0);
	}

	// selects the last entry whose time does not exceed val
	private void setPumpTime(int val) {
		Spinner spinner = (Spinner) findViewById(R.id.pumpTimeSpinner);
		// The default index is set first, so a value below every entry keeps the default. For
		// entries 0.5, 1.0 and 1.5 with val 1200, indexes 0 and 1 match, and 1 is the one kept.
		spinner.setSelection(PumpData.getDefaultPumpTimeIndex());
		for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
			Float fVal = (Float) spinner.getAdapter().getItem(i);

			// Truncates instead of rounding: 0.9f gives 899 here, which a stored 900 still passes.
			int iVal = (int) (fVal * 1000.0);
			if (val>=iVal) {
				spinner.setSelection(i);
			}
		}


	}

	/**
	 * Entries are stored in milliseconds and shown in seconds as Float, for example 1500 becomes
	 * 1.5. The adapter displays each value through its toString.
	 */
	private void initPumpTime() {

		int[] iTimes = PumpData.getPumpTimeEntries();
		
		Float[] times = new Float[iTimes.length];
		
		for (int i = 0; i < iTimes.length; i++){
			times[i] = (float)((float)iTimes[i]/1000.0);
		}
		
		ArrayAdapter<Float> timesAdapter = new ArrayAdapter<Float>(this, android.R.layout.simple_spinner_item, times);
		Spinner spinner = (Spinner) findViewById(R.id.pumpTimeSpinner);
		spinner.setAdapter(timesAdapter);

		// Setting the default selection can fire onItemSelected, which writes that time into
		// pumpData.
		spinner.setSelection(PumpData.getDefaultPumpTimeIndex());

	}

	/**
	 * Only logs the charts' top and bottom and the scroll offset. It changes no view.
	 */
	public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
		int top = pumpQuantityChartView.getTop();
		int bottom = pumpPercentChartView.getBottom();
		Logger.v(LOG_TAG, "chartView top/bottom = " + top + "/" + bottom);
		Logger.v(LOG_TAG, "scroll to  = " + y);


	}
}
