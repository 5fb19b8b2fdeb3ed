/*
 * An Android screen that shows an ignition table in a TableView for editing and moves that data
 * between local files and a Bluetooth-connected device. onResume loads the stored data and, when a
 * connection is open, starts a one-shot Timer that polls the device status; each completed
 * StatusReader schedules the next poll, so polling runs as a chain of one-shot timers. Write, read
 * and verify each stop that chain and clear the running marks. executeDeviceCmd then starts an
 * InjectionWriter, InjectionReader or InjectionVerifyer according to cmdTargetBlutooth, and the
 * results arrive in onCompleted, onInCompleted or onErrored. A completed write chains into a
 * verify with writeAfterVerifyFlg set, and that flag chooses the final notice.
 */
package com.obtevia.enigma;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.android.widget.TableView;
import com.obtevia.android.widget.table.CellValueConverter;
import com.obtevia.android.widget.table.TableAdapter;
import com.obtevia.enigma.device.AbstractDeviceTransmit;
import com.obtevia.enigma.device.DeviceTransmitError;
import com.obtevia.enigma.device.InjectionReader;
import com.obtevia.enigma.device.InjectionVerifyer;
import com.obtevia.enigma.device.InjectionWriter;
import com.obtevia.enigma.device.RequestConnection;
import com.obtevia.enigma.device.StatusReader;
import com.obtevia.enigma.device.entity.RunningStatusAttribute;
import com.obtevia.enigma.io.DataFile;
import com.obtevia.enigma.io.DataManager;
import com.obtevia.enigma.io.IgnitionSubDataManager;
import com.obtevia.enigma.io.InOutData;
import com.obtevia.enigma.model.IgnitionSubDataModel;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class IgnitionSubActivity extends AbstractActivity {
	private static final String LOG_TAG = "IgnitionSubActivity";

	public static final String SRC_ACTIVITY = "SrcActivity";

	/**
	 * Delay in milliseconds before the next status poll when scheduleToReadDeviceStatus(false) is
	 * called after a read, a verify or a status completion.
	 */
	private static final int TIMER_PERIOD = 100;

	/**
	 * The one pending status-poll Timer. A null value stops the chain, because onCompleted only
	 * reschedules after a StatusReader while timer is non-null.
	 */
	Timer timer;
	TableView tableView = null;
	/**
	 * True when the current verify follows a write. It is passed to InjectionVerifyer and read in
	 * onInjectionVerify to choose the write or shutdown notice instead of the plain verify notice.
	 */
	private boolean writeAfterVerifyFlg = false;
	/**
	 * Last value reported through onShutdown; it is only consulted after a verify that followed a
	 * write.
	 */
	private boolean shutdownFlg = false;

	/**
	 * column item setting for times.
	 */
	private Float[] times = new Float[] { 0.5f, 0.6f, 0.7f, 0.8f, 0.9f, 1.0f, 1.1f, 1.2f, 1.3f, 1.4f, 1.5f, 1.6f, 1.7f,
			1.8f, 1.9f, 2.0f };

    /**
     * Sizes the table, then restores the scale, selection and increment that onPause stored on the
     * application object, so these settings survive the activity being recreated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        tableView = (TableView) findViewById(R.id.jetTableView);

        TableView.LayoutParams layoutParams = getTableLayoutParams();
		tableView.setLayoutParams(layoutParams);

		// The same model object serves as the adapter's data, the table's value filter and the
		// adapter's validator, so it must exist before the adapter is built.
		ignitionSubDataModel = new IgnitionSubDataModel(this.getApplicationContext(), (BaseApplication) getApplication());
		ignitionSubDataModel.setModel(getModel());
		tableView.setScaleFactor(getScaleFactor());
		tableView.setSelectedSet(getSelectedSet());
		tableView.setIncOrDec(getIncOrDec());
		tableView.valueFilter = ignitionSubDataModel;
		TableAdapter adapter = new TableAdapter(this, ignitionSubDataModel, layoutParams.getTextSize());
		adapter.addValidator(ignitionSubDataModel);
		tableView.setAdapter(adapter);
	}

	/**
	 * When no model is selected, the model list is opened and nothing is loaded. Otherwise the
	 * data is loaded, and polling starts after 500 ms only if a current device exists and its
	 * Bluetooth connection is open.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		BaseApplication app = (BaseApplication) getApplication();

		if (app.getModel() == null) {
			Intent i = new Intent(this, ModelListActivity.class);
			i.putExtra(SRC_ACTIVITY, this.getClass());
			startActivityIfNeeded(i, 0);
		} else {
			if (app.isMultiModel()) {
				setBarTitle(getString(R.string.title_ignitionSub));
			}

			// reading data from file and show it on table.
			timer = new Timer();

			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				bundle.getSerializable(SRC_ACTIVITY);
			}

			loadData();

			// if connected to the device, start to read its status.
			Logger.v(LOG_TAG, "onResume start readStatusFromDevice()?");
			if (getCurrentDevice() != null && getBluetoothConnection() != null && getBluetoothConnection().isOpened()) {
				Logger.v(LOG_TAG, "start readStatusFromDevice()");
				// Marks status reading as the pending device command before the first poll is
				// scheduled.
				cmdTargetBlutooth = CMD_BLUETOOTH_STATUS;
				scheduleToReadDeviceStatus(500);
				if (prevActivityClass().equals(this.getClass())) {
				}
			}
			tableView.requestDraw();
		}
	}

	/**
	 * Cancels polling before anything else so no status read fires while the screen is hidden. It
	 * then hides the keyboard, saves the table data and stores the view settings for onCreate to
	 * read back.
	 */
	@Override
	protected void onPause() {
		System.out.println("onPause!!!");

		// stop reading status from ECU.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(((TableView) findViewById(R.id.jetTableView)).getWindowToken(), 0);

		saveData();
		saveScaleFactor(tableView.getScaleFactor());
		saveSelectedSet(tableView.getSelectedSet());
		saveIncOrDec(tableView.getIncOrDec());
		// The selection is cleared only after the three saves, so the stored values reflect the
		// table as the user left it.
		tableView.clearSelection();

		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * A back press that clears an existing selection is consumed without calling super, so the
	 * screen stays open. The screen closes on back only when nothing was selected.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && tableView.clearSelection()) {
			// if pressed back key and successfully clearing selection, it do
			// nothing.
		} else {
			return super.onKeyDown(keyCode, event);
		}

		return false;
	}


	/**
	 * A model picked in ModelListActivity resets the table to the default data through doInitData.
	 * Any other result goes to the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == ModelListActivity.RESULT_SELECT_MODEL) {
			doInitData();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		Logger.v("activity", "onCreateContextMenu");
		TableView tv = (TableView) findViewById(R.id.jetTableView);
		tv.addContextMenuItem(menu);
	}

	/**
	 * Restore MAP table data from file.
	 *
	 * When data loading is done, reflect on the screen.
	 */
	@Override
	protected void loadData() {
		super.loadData();

		DataManager dataManager = getDataManager();
		BaseApplication app = (BaseApplication) getApplication();
		// Only empty version and model-name fields are filled in; values already loaded from a
		// file are kept.
		if (getInOutData().getVersion().equals("")) {
			getInOutData().setVersion(getDataVersion());
		}
		if (getInOutData().getModelName().equals("")) {
			getInOutData().setModelName(getDataModelName());
		}
		// In multi-model mode, when the loaded data names a different model than the
		// application's, the device is disconnected before the application switches to the data's
		// model.
		if (app.isMultiModel() && !app.getModel().equals(ignitionSubDataModel.getModel())) {
			disconnectDevice();

			app.setModel(ignitionSubDataModel.getModel());
		}

		// set title.
		DataFile currentDataFile = dataManager.getCurrentDataFile();
		// With a non-empty display name the title reads name, " - ", screen title; for example, a
		// file shown as Track gives "Track - " followed by the ignition title. Otherwise only the
		// screen title is shown.
		if (currentDataFile.getDisplayName() != null && currentDataFile.getDisplayName().length() > 0) {
			setBarTitle(currentDataFile.getDisplayName() + " - " + getString(R.string.title_ignitionSub));
		} else {
			setBarTitle(getString(R.string.title_ignitionSub));
		}

		tableView.invalidate();
	}

	@Override
	protected void addOptionMenuItem(SubMenu subMenu) {
		super.addOptionMenuItem(subMenu);
		// Items go into group 1 with order values chart 0, detail 1, list 2, save 3, init 4, read
		// 10, write 11, verify 12, connect 13, disconnect 14 and dwell 15. The loop below sets
		// every submenu item, including any added by super, to always show. It replaces the
		// placeholder titles of the matched ids with localized strings and enables those items.
		subMenu.add(1, R.id.action_graphIgnitionSub, 0, "chart");
		subMenu.add(1, R.id.action_datalist, 2, "list");
		subMenu.add(1, R.id.action_detail, 1, "detail");
		subMenu.add(1, R.id.action_save_data, 3, "savedata");
		subMenu.add(1, R.id.action_init_data, 4, "initdata");
		subMenu.add(1, R.id.action_connect_device, 13, "connect_device");
		subMenu.add(1, R.id.action_write, 11, "write");
		subMenu.add(1, R.id.action_read, 10, "read");
		subMenu.add(1, R.id.action_verify, 12, "verify");
		subMenu.add(1, R.id.action_disconnect_device, 14, "disconnect_device");

		subMenu.add(1, R.id.action_dwelladjust, 15, "dwell");
		for (int i = 0; i < subMenu.size(); i++) {
			MenuItem menuItem = subMenu.getItem(i);
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			switch (menuItem.getItemId()) {
			case R.id.action_device_list:
				menuItem.setTitle(R.string.action_device_list);
				menuItem.setEnabled(true);
				break;
			case R.id.action_connect_device:
				menuItem.setTitle(R.string.action_connect_device);
				menuItem.setEnabled(true);
				break;
			case R.id.action_disconnect_device:
				menuItem.setTitle(R.string.action_disconnect_device);
				menuItem.setEnabled(true);
				break;
			case R.id.action_save_data:
				IgnitionSubDataManager dm = new IgnitionSubDataManager(getApplicationContext(), (BaseApplication) getApplication());
				menuItem.setTitle(getString(R.string.action_save_data));
				menuItem.setEnabled(true);
				break;
			case R.id.action_init_data:
				menuItem.setTitle(R.string.action_init_data);
				menuItem.setEnabled(true);
				break;
			case R.id.action_write:
				menuItem.setTitle(R.string.action_write);
				menuItem.setEnabled(true);
				break;
			case R.id.action_read:
				menuItem.setTitle(R.string.action_read);
				menuItem.setEnabled(true);
				break;
			case R.id.action_verify:
				menuItem.setTitle(R.string.action_verify);
				menuItem.setEnabled(true);
				break;
			case R.id.action_datalist:
				menuItem.setTitle(R.string.action_datalist);
				menuItem.setEnabled(true);
				break;
			case R.id.action_detail:
				menuItem.setTitle(R.string.action_detail);
				menuItem.setEnabled(true);
				break;
			case R.id.action_graphIgnitionSub:
				menuItem.setTitle(R.string.action_graph);
				menuItem.setEnabled(true);
				break;
			case R.id.action_dwelladjust:
				menuItem.setTitle(R.string.action_to_dwellSub);
				menuItem.setEnabled(true);
				break;
			}
		}
	}

	/**
	 * Returns a new manager on every call. Callers use it at once for getCurrentDataFile or
	 * setCurrentDataName.
	 */
	protected DataManager getDataManager() {
		return new IgnitionSubDataManager(this, (BaseApplication) getApplication());
	}

	/**
	 * The table model doubles as the in/out data record, so the version, title, saved time and
	 * comment set here change the object the table shows.
	 */
	protected InOutData getInOutData() {
		return ignitionSubDataModel;
	}

	/**
	 * These command codes are the same constants that executeDeviceCmd compares against
	 * cmdTargetBlutooth.
	 */
	protected int getDeviceReadCMD() {
		return CMD_BLUETOOTH_READ;
	}

	protected int getDeviceWriteCMD() {
		return CMD_BLUETOOTH_WRITE;
	}

	protected int getDeviceVerifyCMD() {
		return CMD_BLUETOOTH_VERIFY;
	}

	/**
	 * Cancelling the timer first means no scheduled status read fires during the transfer.
	 * Clearing the running marks removes the last polled position from the model.
	 */
	@Override
	protected void startToWriteDataToDevice() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		
		ignitionSubDataModel.clearRunning();
		
		super.startToWriteDataToDevice();
	}

	/**
	 * Same order as startToWriteDataToDevice, used before a read.
	 */
	@Override
	protected void startToReadDataFromDevice() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		
		ignitionSubDataModel.clearRunning();
		
		super.startToReadDataFromDevice();
	}

	/**
	 * Same order as startToWriteDataToDevice, used before a verify.
	 */
	@Override
	protected void startToVerifyDataFromDevice() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		
		ignitionSubDataModel.clearRunning();
		
		super.startToVerifyDataFromDevice();
	}

	/**
	 * Drops the current connection and forgets the device, then connects again with status reading
	 * as the command to run first.
	 */
	@Override
	protected void showDeviceList() {
		disconnectDevice();
		
		setCurrentDevice(null);;
		// read status once connected.
		cmdTargetBlutooth = CMD_BLUETOOTH_STATUS;
		startConnectingToDevice();
	}
	
	@Override
	protected void connectDevice() {
		// Orientation is fixed for the whole exchange; the completion handlers and notice dismiss
		// listeners call unfixScreenOrientation.
		fixScreenOrientation();

		disconnectDevice();
		
		// read status once connected.
		cmdTargetBlutooth = CMD_BLUETOOTH_STATUS;
		startConnectingToDevice();
	}
	
	@Override
	protected void disconnectDevice() {
		super.disconnectDevice();
		
		// Also clears the running position that onStatusRead set, so no stale position remains
		// after the link closes.
		ignitionSubDataModel.clearRunning();
	}

	@Override
	protected void executeDeviceCmd() {
		// With no open link this returns at once, leaving cmdTargetBlutooth unchanged.
		if (getBluetoothConnection() == null || !getBluetoothConnection().isOpened()) {
			return;
		}
		super.executeDeviceCmd();

		hideProgress();

		// Starts the transfer that matches cmdTargetBlutooth and then resets the code to 0. A
		// status command matches none of these branches and keeps its value.
		if (cmdTargetBlutooth == CMD_BLUETOOTH_WRITE) {
			// get data from file.
			onPrepareWriting();
			
			cmdTargetBlutooth = 0;		// return to cancel status reading.
		} else if (cmdTargetBlutooth == CMD_BLUETOOTH_READ) {
			// get data from device.
			onPrepareReading();

			// return to cancel status reading.
			cmdTargetBlutooth = 0;
		} else if (cmdTargetBlutooth == CMD_BLUETOOTH_VERIFY) {
			// A verify started directly is not a post-write verify, so the flag is cleared before
			// onPrepareVerifying hands it to the verifier.
			writeAfterVerifyFlg = false;
			onPrepareVerifying();

			// return to cancel status reading.
			cmdTargetBlutooth = 0;
		}
	}

	@Override
	protected void sendRequestConnectionCmd() {
		if (getBluetoothConnection() == null || !getBluetoothConnection().isOpened()) {
			return;
		}

		// The request names the current model and the highest supported data version. The
		// completion is handled in the RequestConnection branch of onCompleted.
		SocketStringTransmit transmit = new SocketStringTransmit(getBluetoothConnection());
		String[] paramModels = new String[] { getModel() };
		RequestConnection requestConnection = new RequestConnection(transmit, this, getConnectionSocketNo(),
				paramModels, getMaxAvailableVersion());
		BaseApplication app = (BaseApplication) getApplication();
		// Only a multi-model app with a pending read lets the device answer with a different
		// model.
		if (app.isMultiModel() && cmdTargetBlutooth == CMD_BLUETOOTH_READ) {
			requestConnection.canChangeModel = true;
		}
		requestConnection.start();
	}

	@Override
	public void onCompleted(AbstractDeviceTransmit transmit) {
		super.onCompleted(transmit);
		Logger.v("IgnitionSubActivity", "onComplete!!");

		// A connection response either runs the pending command at once or, when the device
		// reported another model, shows a notice and runs the command only on dismiss. The
		// model-change path returns before showConnectionStatus.
		if (transmit instanceof RequestConnection) {
			hideProgress();

			RequestConnection requestConnection = (RequestConnection) transmit;
			BaseApplication app = (BaseApplication) getApplication();
			if (requestConnection.modelChanged) {
				final String message = getString(R.string.message_alert_model_changed, app.getModelName(),
						app.modelToModelName(requestConnection.model));
				
				fixScreenOrientation();
				notice(message, new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						BaseApplication app = (BaseApplication) getApplication();

						fixScreenOrientation();
						
						executeDeviceCmd();
					}
				});
	
				// These lines run as soon as notice() returns, before the user dismisses it, so
				// the command executed in onDismiss already sees the new model.
				app.setModel(requestConnection.model);
				ignitionSubDataModel.setModel(requestConnection.model);
				setBarTitle(getString(R.string.title_ignitionSub));
				return;
			} else {
				executeDeviceCmd();
			}
		} else if (transmit instanceof InjectionWriter) {
			unfixScreenOrientation();
			onInjectionWriten((InjectionWriter) transmit);

			// A finished write goes straight into a verify with the flag set, so the user gets one
			// result notice, after the verify.
			writeAfterVerifyFlg = true;
			onPrepareVerifying();
		} else if (transmit instanceof InjectionReader) {		// load data from device.
			unfixScreenOrientation();
			onInjectionRead((InjectionReader) transmit);

			// Reads and verifies resume polling after TIMER_PERIOD unless the screen is paused.
			if (!isPaused()) {
				scheduleToReadDeviceStatus(false);
			}
		} else if (transmit instanceof InjectionVerifyer) {		// verify data from device.
			unfixScreenOrientation();
			onInjectionVerify((InjectionVerifyer) transmit, true);

			if (!isPaused()) {
				scheduleToReadDeviceStatus(false);
			}
		} else if (transmit instanceof StatusReader) {
			unfixScreenOrientation();
			Logger.v("IgnitionSubActivity", "Status Read!!");
			StatusReader statusRead = (StatusReader) transmit;
			onStatusRead(statusRead);
		
			// Requiring a non-null timer lets onPause or a status error end the chain: once timer
			// is null, no further poll is scheduled.
			if (!isPaused() && timer != null) {
				scheduleToReadDeviceStatus(false);
			}
		} else {
			super.onCompleted(transmit);
		}

		showConnectionStatus();
	}
	
	/**
	 * Called for a transfer that ended without full success. A verify shows the verify-error
	 * notice through success=false and resumes polling; any other type takes the normal completion
	 * path.
	 */
	@Override
	public void onInCompleted(AbstractDeviceTransmit transmit) {
		super.onCompleted(transmit);
		Logger.v("IgnitionSubActivity", "onComplete!!");

		if (transmit instanceof InjectionVerifyer) {		// verify data from device.
			unfixScreenOrientation();
			onInjectionVerify((InjectionVerifyer) transmit, false);

			if (!isPaused()) {
				scheduleToReadDeviceStatus(false);
			}
			
			showConnectionStatus();
		} else {
			onCompleted(transmit);
		}
	}

	@Override
	public void onErrored(AbstractDeviceTransmit transmit, DeviceTransmitError error) {
		super.onErrored(transmit, error);
		Logger.v("IgnitionSubActivity", "onErrored!!");
		
		// Only a failed status read stops polling, clears the running marks and forgets the
		// current device. Errors from other transfers go only to the superclass.
		if (transmit instanceof StatusReader) {
			StatusReader statusReader = (StatusReader) transmit;
			if (timer != null) {
				timer.cancel();
				timer = null;
			}

			ignitionSubDataModel.clearRunning();
			setCurrentDevice(null);
		}
	}

	@Override
	public void onStatus(AbstractDeviceTransmit transmit, int statusCode) {
		// Forwards the transfer's progress code to the progress bar.
		valueProgress(statusCode);
	}

	@Override
	public void onShutdown(AbstractDeviceTransmit transmit, boolean shutdown) {
		// Stored for onInjectionVerify, which shows the shutdown notice after a write when this is
		// true.
		this.shutdownFlg = shutdown;
	}

	private void onPrepareWriting() {
		// try to read from file.
		DataManager dataManager = getDataManager();
		DataFile currentDataFile = dataManager.getCurrentDataFile();
		// Copies the current file's display name into the model's title before the writer is
		// handed the model.
		getInOutData().setTitle(currentDataFile.getDisplayName());
 
		showHorizontalProgress(getString(R.string.message_progress_write_to_device));
		valueProgress(0);

		SocketStringTransmit transmit = new SocketStringTransmit(getBluetoothConnection());
		InjectionWriter writer = new InjectionWriter(transmit, this, getConnectionSocketNo());
		Logger.v("IgnitionSubActivity", "InjectionWriter start");
		writer.setInjectionData(ignitionSubDataModel);
		writer.start();
	}

	/**
	 * Load Injection data from device.
	 */
	private void onPrepareReading() {
		showHorizontalProgress(getString(R.string.message_progress_read_from_device));

		// The reader is handed the table model. onInjectionRead then saves the model under the
		// title it now holds.
		SocketStringTransmit transmit = new SocketStringTransmit(getBluetoothConnection());
		InjectionReader reader = new InjectionReader(transmit, this, getConnectionSocketNo());
		Logger.v("IgnitionSubActivity", "InjectionReader start");
		reader.setInjectionData(ignitionSubDataModel);
		reader.start();
	}

	/**
	 * Verify Injection data from device.
	 */
	private void onPrepareVerifying() {
		showHorizontalProgress(getString(R.string.message_progress_verify_from_device));

		SocketStringTransmit transmit = new SocketStringTransmit(getBluetoothConnection());
		InjectionVerifyer verifyer = new InjectionVerifyer(transmit, this, getConnectionSocketNo());
		Logger.v("IgnitionSubActivity", "InjectionVerifyer start");
		// The flag travels with the verifier so the device exchange knows whether it follows a
		// write.
		verifyer.setInjectionData(ignitionSubDataModel, writeAfterVerifyFlg);
		verifyer.start();
	}

	private void onInjectionWriten(InjectionWriter writer) {
		hideProgress();
		Logger.v("IgnitionSubActivity", "onCompleted writing to device.");

		// Keeps the saved time the device reported for the written data on the data record.
		getInOutData().setSavedTime(writer.getDeviceData().getDeviceSavedTime());
	}

	/**
	 * Load Injection data from device.
	 */
	private void onInjectionRead(InjectionReader reader) {
		hideProgress();
		tableView.setWillNotDraw(false);
		tableView.invalidate();
		
		DataManager dataManager = getDataManager();

		// Switches the current file to the title now in the data. If this throws, saveData writes
		// to whichever file was current before.
		try {
			dataManager.setCurrentDataName(getInOutData().getTitle());
		} catch (IOException ioe) {
		}

		saveData();

		// set title.
		DataFile currentDataFile = dataManager.getCurrentDataFile();
		if (currentDataFile.getDisplayName() != null && currentDataFile.getDisplayName().length() > 0) {
			setBarTitle(currentDataFile.getDisplayName() + " - " + getString(R.string.title_ignitionSub));
		} else {
			setBarTitle(getString(R.string.title_ignitionSub));
		}
		Logger.v("IgnitionSubActivity", "onCompleted reading from device.");

		notice(getString(R.string.message_notice_read_completed), new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				unfixScreenOrientation();
			}
		});
	}

	/**
	 * Verify Injection data from device.
	 */
	private void onInjectionVerify(InjectionVerifyer verifyer, boolean success) {
		hideProgress();
		tableView.setWillNotDraw(false);
		tableView.invalidate();
		// Four outcomes: a post-write success with shutdown gives the shutdown notice, a
		// post-write success otherwise gives the write notice, a direct verify gives the verify
		// notice, and failure gives the verify error. Each dismiss listener unfixes the
		// orientation.
		if (success) {
			Logger.v("IgnitionSubActivity", "onCompleted verifying from device.");

			if (writeAfterVerifyFlg) {
				if (shutdownFlg) {
					notice(getString(R.string.message_notice_shutdown), new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							unfixScreenOrientation();
						}
					});
				} else {
					notice(getString(R.string.message_notice_write_completed), new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							unfixScreenOrientation();
						}
					});
				}
			} else {
				notice(getString(R.string.message_notice_verify_completed), new DialogInterface.OnDismissListener() {
	
					@Override
					public void onDismiss(DialogInterface dialog) {
						unfixScreenOrientation();
					}
				});
			}
		} else {
			Logger.v("IgnitionSubActivity", "onInCompleted verifying from device.");
			notice(getString(R.string.message_error_verify), new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					unfixScreenOrientation();
				}
			});
		}
	}

	/**
	 * Reflect the running status read from the device on the table.
	 */
	private void onStatusRead(StatusReader statatusRead) {
		RunningStatusAttribute rsa = statatusRead.getRunningStatusAttribute();
		// The scaled throttle position and engine speed locate the running point in the table
		// model.
		ignitionSubDataModel.setRunningAt(rsa.getScaledThrottlePosition(), rsa.getScaledEngineSpeed());
	}

	private TableView.LayoutParams getTableLayoutParams() {
		TableView.LayoutParams layoutParams;
		layoutParams = new TableView.LayoutParams(this);
		// Cells are 65 wide and 30 high, the row header is 70 dp and the text is 20. onCreate also
		// passes the text size to the adapter.
		layoutParams.setCellHeightByDpi((30));
		layoutParams.setCellWidthByDpi(65);

		layoutParams.setColumnHeaderWidthByDp(70);
		layoutParams.setTextSizeByDpi(20);
		return layoutParams;
	}

	/**
	 * Read the device status at scheduled time.
	 */
	private void scheduleToReadDeviceStatus(boolean immediately) {
		Logger.v("IgnitionSubActivity", "scheduleToReadDeviceStatus");

		// Each call cancels and replaces the Timer, so at most one poll is pending. Passing true
		// polls at once and false waits TIMER_PERIOD (100 ms); new Timer(false) makes a non-daemon
		// thread.
		if (timer != null) timer.cancel();
		timer = new Timer(false);
		timer.schedule(new TimerTask() {
			public void run() {
				readStatusFromDevice();
			}
		}, immediately ? 0 : TIMER_PERIOD);
	}

	/**
	 * Same as the boolean overload but with an explicit delay; onResume uses 500 ms for the first
	 * poll.
	 */
	private void scheduleToReadDeviceStatus(int delay) {
		if (timer != null) timer.cancel();
		timer = new Timer(false);
		timer.schedule(new TimerTask() {
			public void run() {
				readStatusFromDevice();
			}
		}, delay);
	}

	/**
	 * show dialog for selecting times.
	 */
	private void showTimesDialog() {
		final Spinner spinner = new Spinner(this);
		ArrayAdapter<Float> adapter = new ArrayAdapter<Float>(this, android.R.layout.simple_spinner_item, times);
		spinner.setAdapter(adapter);
		// times is sorted ascending, so the binary search finds 1.0f at index 5.
		spinner.setSelection(Arrays.binarySearch(times, 1.0f));	// times(1.0) に選択位置を変更

		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.title_times).setView(
				spinner).setPositiveButton(getResources().getString(R.string.action_ok),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						Object selectedItem = spinner.getSelectedItem();
						tableView.setValue(selectedItem, new CellValueConverter() {

							@Override
							public Object convert(Object currentValue, Object with) {
								Integer convertedValue;
								try {
									// The cell's integer is multiplied and truncated toward zero:
									// 37 × 1.5 = 55.5 gives 55, and -37 × 1.5 gives -55. A value
									// that is not an integer, or a null, becomes 0.
									int curVal = Integer.valueOf(currentValue.toString());
									float timing = Float.valueOf(with.toString());
									convertedValue = new Integer((int) (curVal * timing));
								} catch (Exception e) {
									convertedValue = new Integer(0);
								}
								return convertedValue;
							}
						});
						closeContextMenu();
					}
				}).setNegativeButton(getResources().getString(R.string.action_cancel),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						closeContextMenu();
					}
				}).show();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		String actionStr = "";
		// Only down, up, move and cancel get a name; other actions are logged with an empty
		// string.
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN: // 押した時
			actionStr = "ACTION_DOWN";
			break;
		case MotionEvent.ACTION_UP: // 離した時
			actionStr = "ACTION_UP";
			break;
		case MotionEvent.ACTION_MOVE: // 押しながら移動した
			actionStr = "ACTION_MOVE";
			break;
		case MotionEvent.ACTION_CANCEL:
			actionStr = "ACTION_CANCEL";
			break;
		}

		Logger.v("activity - MotionEvent", "action = " + actionStr + ", x = " + String.valueOf(ev.getX()) + ", y = "
				+ String.valueOf(ev.getY()));

		// Returning false leaves the event unconsumed.
		return false;
	}

	/**
	 * These values live on the application object, so they outlive this activity and are read back
	 * in onCreate.
	 */
	public void saveScaleFactor(float scaleFactor) {
		BaseApplication app = (BaseApplication) getApplication();
		app.scaleFactorOfSheet = scaleFactor;
	}

	public float getScaleFactor() {
		BaseApplication app = (BaseApplication) getApplication();
		return app.scaleFactorOfSheet;
	}

	public void saveSelectedSet(Set<TableView.Selected> selectedSet) {
		BaseApplication app = (BaseApplication) getApplication();
		app.selectedSetOnSheet = selectedSet;
	}

	public Set<TableView.Selected> getSelectedSet() {
		BaseApplication app = (BaseApplication) getApplication();
		// A new empty set is returned when no selection was ever stored.
		return (app.selectedSetOnSheet != null) ? app.selectedSetOnSheet : new HashSet<TableView.Selected>();
	}

	public void saveIncOrDec(Integer incOrDec) {
		BaseApplication app = (BaseApplication) getApplication();
		app.applicationStatus.incOrDecValue = incOrDec;
	}

	public Integer getIncOrDec() {
		BaseApplication app = (BaseApplication) getApplication();
		return app.applicationStatus.incOrDecValue;
	}

	@Override
	protected void initData() {
		BaseApplication app = ((BaseApplication) getApplication());
		// In multi-model mode the device is disconnected and a model is chosen first;
		// onActivityResult then runs doInitData. Otherwise a confirm dialog runs doInitData on OK,
		// and cancel does nothing.
		if (app.isMultiModel()) {
			disconnectDevice();
			
			Intent i = new Intent(this, ModelListActivity.class);
			startActivityForResult(i, 0);
		} else {
			String message = getString(R.string.message_confirm_init_data);

			new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.title_confirm_delete).setMessage(
					message).setPositiveButton(getResources().getString(R.string.action_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							doInitData();
						}
					}).setNegativeButton(getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).show();
		}
	}

	protected void doInitData() {
		DataManager dataManager = getDataManager();
		BaseApplication app = (BaseApplication) getApplication();

		try {
			// Switches to the default data file. If this throws, the reload uses whichever file
			// was current.
			dataManager.setCurrentDataName(DataManager.DEFAULT_DATA);
		} catch (IOException ioe) {
		}

		// The model is read before the superclass reload and written back to both the table model
		// and the application afterwards.
		String model = app.getModel();
		// This calls the superclass loader directly, so this class's loadData model-mismatch check
		// and title update are skipped.
		super.loadData();
		ignitionSubDataModel.setModel(model);
		app.setModel(model);
		// Resets the record's metadata: the version and model name come from the current data, and
		// the saved time, title and comment become empty.
		getInOutData().setVersion(getDataVersion());
		getInOutData().setSavedTime("");
		getInOutData().setModelName(getDataModelName());
		getInOutData().setTitle("");
		getInOutData().setComment("");
		
		if (app.isMultiModel()) {
			setBarTitle(getString(R.string.title_ignitionSub));
		}
		
		tableView.requestDraw();
	}
}
