/*
 * Shows the ignition table in a TableView whose data source, value filter, cell validator and
 * InOutData are all one IgnitionFullDataModel, which is saved and loaded through an
 * IgnitionFullDataManager. Device work is steered by cmdTargetBlutooth: a connection request
 * finishes in onCompleted, then executeDeviceCmd starts a writer, reader or verifier, and each
 * reports back through onCompleted, onInCompleted or onErrored. Running status is polled by
 * one-shot Timer tasks that are chained from each completed status read. Every write, read or
 * verify start and onPause cancels and nulls the timer, which ends the chain. A write is always
 * followed by a verify with writeAfterVerifyFlg set. Table scale, selection and the inc/dec step
 * are kept in the application object between onPause and the next onCreate.
 */
package com.obtevia.enigma;

import android.app.AlertDialog;
import android.content.Context;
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
import com.obtevia.enigma.io.IgnitionFullDataManager;
import com.obtevia.enigma.io.InOutData;
import com.obtevia.enigma.model.IgnitionFullDataModel;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class IgnitionFullActivity extends AbstractActivity {
	
	private static final String LOG_TAG = "IgnitionFullActivity";
	
	/**
	 * Assigned in onCreate and used by almost every other method, so onCreate must run before any
	 * of them.
	 */
	TableView 	tableView = null;
	
	// flag for writing verifying
	private boolean	writeAfterVerifyFlg = false;
	
	/**
	 * Holds the sensorError value from the last onShutdown call. It is read only after a
	 * successful verify that follows a write, where it chooses the shutdown notice over the
	 * write-completed notice.
	 */
	private boolean shutdownFlg = false;
	
	/**
	 * Null while polling is stopped. Each cancel site in this class except the two schedulers also
	 * sets it to null, and the StatusReader branch of onCompleted reschedules only when it is
	 * non-null.
	 */
	Timer	timer;
	/**
	 * Milliseconds of delay for scheduleToReadDeviceStatus(false). It is a single delay, not a
	 * repeat rate: polling repeats only because each completed status read schedules the next one.
	 */
	private static final int TIMER_PERIOD = 100;		// 0.1 second
	
	// intent extra key for the source activity
	public static final String SRC_ACTIVITY = "SrcActivity";
	
	// times array
	private Float [] times = { 0.5f, 0.6f, 0.7f, 0.8f, 0.9f, 1.0f, 1.1f,
							 1.2f, 1.3f, 1.4f, 1.5f, 1.6f, 1.7f, 1.8f, 1.9f, 2.0f };

	/*
	 *  activity core implements
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
				
        // table setup
        tableView = (TableView)findViewById(R.id.jetTableView);
         
        // The same params object sizes the view and supplies the text size to the adapter below,
        // so cells and text stay in step.
        TableView.LayoutParams params = getTableLayoutParams();
        tableView.setLayoutParams(params);		        
        
        // A new data model is built on every onCreate, including after a rotation, and then gets
        // the current model copied in from the base activity.
        ignitionFullDataModel = new IgnitionFullDataModel(getApplicationContext(), (BaseApplication)getApplication());
        
        // copy locally from base
        ignitionFullDataModel.setModel(getModel());

        // restore kept table state
        tableView.setScaleFactor(this.getScaleFactor());
        // Restores the state that onPause stored in the application. getSelectedSet returns an
        // empty set when nothing was stored, so the view never gets null here.
        tableView.setSelectedSet(this.getSelectedSet());
        tableView.setIncOrDec(this.getIncOrDec());
        
        // initialize value filter
        tableView.valueFilter = ignitionFullDataModel;
                
        // The same model object also serves as the value filter set just above and as the
        // validator added next.
        TableAdapter adapter = new TableAdapter(this, 
        								ignitionFullDataModel, 
        								params.getTextSize());        
        
        adapter.addValidator(ignitionFullDataModel);
        
        tableView.setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		BaseApplication myApp = (BaseApplication)getApplication();
		/*
		 *  if no model is selected, go to ModelListActivity
		 */
		if(myApp.getModel() == null) {
			Intent callerIntent = new Intent(this, ModelListActivity.class);				
		    callerIntent.putExtra(IgnitionFullActivity.SRC_ACTIVITY, getClass());
		    
			startActivityIfNeeded(callerIntent, 0);
		}
		else {
			/*
			 *  make sure subtitle
			 */
			if(myApp.isMultiModel()) {
				setBarTitle(getString(R.string.title_ignitionSub));
			}
			
			// create timer
			timer = new Timer();
			
			//receive parameter in case of changing from other activity 
			Bundle ex = this.getIntent().getExtras();
			
			if(ex != null) {	
				ex.getSerializable(IgnitionFullActivity.SRC_ACTIVITY);							
			}
			
			//reload current data and show table again
			loadData();
			
			Logger.v(LOG_TAG, "onResume start readStatusFromDevice()?");
			// Polling starts only with a current device and an open Bluetooth connection. The
			// first status read runs 500 ms after resume.
			if(getCurrentDevice() != null &&
							getBluetoothConnection() != null && getBluetoothConnection().isOpened()) {
				Logger.v(LOG_TAG, "start readStatusFromDevice()");
				// The status code matches none of the write, read or verify branches in
				// executeDeviceCmd, so a later call there does only the base preparation.
				cmdTargetBlutooth = CMD_BLUETOOTH_STATUS;
				
				scheduleToReadDeviceStatus(500);
				
				if(prevActivityClass().equals(this.getClass())) {
				}
			}
			tableView.requestDraw();
		}

	}

	@Override
	protected void onPause() {
		System.out.println("onPause!!!");
		
		//stop status polling
		if(timer != null) {
			// The timer is stopped first so that no status read fires while the screen is paused;
			// nulling it also stops the StatusReader completion from rescheduling.
			timer.cancel();
			timer = null;
		}
		
		//hide input control 
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(findViewById(R.id.jetTableView).getWindowToken(), 0);
		
		//keep modified data
		saveData();

		// Table state is copied into the application before clearSelection runs, and onCreate
		// reads it back.
		saveScaleFactor(tableView.getScaleFactor());
		saveSelectedSet(tableView.getSelectedSet());
		saveIncOrDec(tableView.getIncOrDec());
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
	 * Back goes through a selection check first.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// if type back key, not exit application
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// skip only clean selection area
			if(tableView.clearSelection()) {
				// When clearSelection reports that it cleared a selection, super is not called, so
				// Back only drops the selection. Otherwise Back falls through to the default
				// handling.
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// execute initialization data from activity result
		if(resultCode == ModelListActivity.RESULT_SELECT_MODEL) {
			// This result comes from the ModelListActivity that initData starts in multi-model
			// mode; it resets the data to the defaults for the chosen model.
			doInitData();
		}
		else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	// overridden for context menu
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
    	Logger.v("activity", "onCreateContextMenu");    	
        TableView tableView = (TableView)findViewById(R.id.jetTableView);
        
        // The table view adds its own items, so the context menu reflects the table's current
        // selection.
        tableView.addContextMenuItem(menu);
    }  
	

	/*
	 *  initialize specific data of this class 
	 */
	
	@Override
	protected void loadData() {      
		// After the base reload, an empty version or model name is filled from the defaults.
		super.loadData();
		DataManager 	manager = getDataManager();
		BaseApplication thisApp = (BaseApplication) getApplication();
		
		// copy version and model name from default
		if(this.getInOutData().getVersion().equals("")) {
			this.getInOutData().setVersion(getDataVersion());
		}
		
		if(this.getInOutData().getModelName().equals("")) {
			this.getInOutData().setModelName(getDataModelName());
		}
		
		// reload model data
		if(thisApp.isMultiModel() && 
				!thisApp.getModel().equals(ignitionFullDataModel.getModel())) {			
			// In multi-model mode the loaded data decides the model. If it differs from the
			// application's model, the device is disconnected and the application switches to the
			// data's model.
			this.disconnectDevice();
			thisApp.setModel(ignitionFullDataModel.getModel());	
		}
		
		// get current data file
		DataFile currentFile = manager.getCurrentDataFile();
		
		// show sub title
		if(currentFile.getDisplayName() != null && currentFile.getDisplayName().length() > 0) {
			// For example, a display name "Run1" gives "Run1 - " followed by the ignition title;
			// an empty or null name shows only the title.
			setBarTitle(currentFile.getDisplayName() + " - " + getString(R.string.title_ignitionFull));			
		}
		else {
			setBarTitle(getString(R.string.title_ignitionFull));
		}

		tableView.invalidate();
	}
	
	@Override
	protected void addOptionMenuItem(SubMenu menu) {
		
		// Items added by super also pass through the loop below. action_device_list gets its title
		// there, although this method does not add it.
		super.addOptionMenuItem(menu);

		// add menu options
		menu.add(1, R.id.action_graphIgnitionFull, 0, "chart");
		
		// The fourth argument is only a placeholder label. The third argument sets the display
		// order: chart 0, detail 1, list 2, save 3, init 4, read 10, write 11, verify 12, connect
		// 13, disconnect 14, dwell 15.
		menu.add(1, R.id.action_datalist, 2, "list");
		menu.add(1, R.id.action_detail, 1, "detail");
		menu.add(1, R.id.action_save_data, 3, "savedata");
		menu.add(1, R.id.action_init_data, 4, "initdata");
		
		menu.add(1, R.id.action_connect_device, 13, "connect_device");
		menu.add(1, R.id.action_write, 11, "write");
		menu.add(1, R.id.action_read, 10, "read");
		menu.add(1, R.id.action_verify, 12, "verify");
		menu.add(1, R.id.action_disconnect_device, 14, "disconnect_device");

		menu.add(1, R.id.action_dwellSetting, 15, "dwell");
		
		// set option menu
		for(int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			
			// Every item in the submenu is shown as an action and then gets its string-resource
			// title and is enabled.
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			
			switch(item.getItemId()) {
			case R.id.action_device_list:
				item.setTitle(R.string.action_device_list);
				item.setEnabled(true);
				break;
			case R.id.action_connect_device:
				item.setTitle(R.string.action_connect_device);
				item.setEnabled(true);
				break;
			case R.id.action_disconnect_device:
				item.setTitle(R.string.action_disconnect_device);
				item.setEnabled(true);
				break;
			case R.id.action_save_data:
		        @SuppressWarnings("unused")
				IgnitionFullDataManager dataManager 	= new IgnitionFullDataManager(
								getApplicationContext(), (BaseApplication)getApplication()); 
		        
				item.setTitle(getString(R.string.action_save_data));
				item.setEnabled(true);
				break;
			case R.id.action_init_data:
				item.setTitle(R.string.action_init_data);
				item.setEnabled(true);
				break;
			case R.id.action_write:
				item.setTitle(R.string.action_write);
				item.setEnabled(true);
				break;
			case R.id.action_read:
				item.setTitle(R.string.action_read);
				item.setEnabled(true);
				break;
			case R.id.action_verify:
				item.setTitle(R.string.action_verify);
				item.setEnabled(true);
				break;
			case R.id.action_datalist:
				item.setTitle(R.string.action_datalist);
				item.setEnabled(true);
				break;
			case R.id.action_detail:
				item.setTitle(R.string.action_detail);
				item.setEnabled(true);
				break;
			case R.id.action_graphIgnitionFull:
				item.setTitle(R.string.action_graph);
				item.setEnabled(true);
				break;
			case R.id.action_dwellSetting:
				item.setTitle(R.string.action_to_dwellFull);
				item.setEnabled(true);
				break;
			}
				
		}	
	}
	
	@Override
	protected DataManager getDataManager() {
		// Returns a new manager on each call, so loadData, onPrepareWriting and the other callers
		// each work with their own instance.
		return new IgnitionFullDataManager(
				this, (BaseApplication)getApplication());
	}
	
	@Override
	protected InOutData	getInOutData() {
		// The table's data model is itself the InOutData, so edits to version, title, saved time
		// and comment change the data shown in the table.
		return ignitionFullDataModel;
	}

	@Override
	protected int getDeviceReadCMD() {
		// This code and the two below are the values that executeDeviceCmd matches against
		// cmdTargetBlutooth.
		return CMD_BLUETOOTH_READ;
	}

	@Override
	protected int getDeviceWriteCMD() {
		return CMD_BLUETOOTH_WRITE;
	}

	@Override
	protected int getDeviceVerifyCMD() {
		return CMD_BLUETOOTH_VERIFY;
	}

	@Override
	protected void startToWriteDataToDevice() {
		// stop read device status before executing
		if(timer != null) {
			// Status polling is cancelled and the running marker is cleared before the transfer
			// starts. After a write, polling resumes only once the follow-up verify completes.
			timer.cancel();
			timer = null;
		}
		ignitionFullDataModel.clearRunning();
		
		super.startToWriteDataToDevice();
	}
	
	@Override
	protected void startToReadDataFromDevice() {
		// stop read device status before executing
		if(timer != null) {
			timer.cancel();
			timer = null;
		}
		
		ignitionFullDataModel.clearRunning();

		super.startToReadDataFromDevice();
	}
	
	@Override
	protected void startToVerifyDataFromDevice() {
		// stop read device status before executing
		if(timer != null) {
			timer.cancel();
			timer = null;
		}
		
		ignitionFullDataModel.clearRunning();

		super.startToVerifyDataFromDevice();
	}
	
	@Override
	protected void showDeviceList() {
		// search device
		disconnectDevice();
		// Unlike connectDevice, this clears the current device first and does not fix the screen
		// orientation.
		setCurrentDevice(null);
		
		cmdTargetBlutooth = CMD_BLUETOOTH_STATUS;
		startConnectingToDevice();
	}
	
	@Override
	protected void connectDevice() {
		// The orientation stays fixed until a completion handler or a notice dismissal unfixes it.
		this.fixScreenOrientation();
		// search device
		disconnectDevice();

		cmdTargetBlutooth = CMD_BLUETOOTH_STATUS;
		startConnectingToDevice();
	}
	
	@Override
	protected void disconnectDevice() {
		super.disconnectDevice();
		// The running marker comes from status polling, so it is cleared together with the
		// connection.
		ignitionFullDataModel.clearRunning();		
	}
	
	@Override
	protected void executeDeviceCmd() {
		// Nothing happens unless the connection is open.
		if(this.getBluetoothConnection() != null && this.getBluetoothConnection().isOpened()) {
			// transmit command to device to prepare communication
			super.executeDeviceCmd();
			
			// hide progress dialog
			hideProgress();
			
			if(cmdTargetBlutooth == CMD_BLUETOOTH_WRITE) {
				// execute command to write device data
				onPrepareWriting();
				// Each branch resets the target to 0, so a repeated call, such as the one made
				// when the model-change notice is dismissed, starts nothing a second time.
				cmdTargetBlutooth = 0;
			}
			else if(cmdTargetBlutooth == CMD_BLUETOOTH_READ) {
				// execute command to read device data
				onPrepareReading();
				cmdTargetBlutooth = 0;
	
			}
			else if(cmdTargetBlutooth == CMD_BLUETOOTH_VERIFY) {
				// A standalone verify clears the flag, so onInjectionVerify reports "verify
				// completed" rather than "write completed".
				writeAfterVerifyFlg = false;
				onPrepareVerifying();
				cmdTargetBlutooth = 0;
			}
		}
	}

	protected void sendRequestConnectionCmd() {
		if(this.getBluetoothConnection() != null && this.getBluetoothConnection().isOpened()) {
			SocketStringTransmit st = new SocketStringTransmit(getBluetoothConnection());
	
			// Only the current model is offered to the device, together with the highest data
			// version this app accepts.
			String [] thisModel = { getModel() };
			/*
			 * start request connection 
			 */
			RequestConnection requestConnection_ = new RequestConnection(st, this, 
													getConnectionSocketNo(), 
													thisModel, getMaxAvailableVersion());
			
			// if multi model, allow the model to change when reading
			BaseApplication thisApp = (BaseApplication)getApplication();
			if(thisApp.isMultiModel()) {
				// The device may switch the model only in multi-model mode and only for a pending
				// read. Writes and verifies keep the current model.
				if(cmdTargetBlutooth == CMD_BLUETOOTH_READ) {
					requestConnection_.canChangeModel = true;
				}
			}
			requestConnection_.start();
		}
	}
	
	public void onCompleted(AbstractDeviceTransmit transmitter) {
		super.onCompleted(transmitter);

		Logger.v(LOG_TAG, "onComplete!!");
		if(transmitter instanceof RequestConnection ) {
			hideProgress();
			RequestConnection rt = (RequestConnection)transmitter;
			
			// set loaded model to all model data
			BaseApplication thisApp = (BaseApplication)getApplication();
			// When the device reports another model, the user sees a notice, and the pending
			// command runs only when that notice is dismissed.
			if(rt.modelChanged) {
				this.fixScreenOrientation();
				this.notice(getString(R.string.message_alert_model_changed,
									  thisApp.getModelName(), 
									  thisApp.modelToModelName(rt.model)), 
									  new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						BaseApplication thisApp = (BaseApplication)getApplication();
						
						IgnitionFullActivity.this.fixScreenOrientation();
						// execute command to read or write device data
						executeDeviceCmd();
					}
				});
				
				// Both the application and the table data take the device's model.
				thisApp.setModel(rt.model);
				ignitionFullDataModel.setModel(rt.model);
				
				setBarTitle(getString(R.string.title_ignitionFull));
				// Returning here skips showConnectionStatus at the end of the method.
				return;
			}
			else {
				executeDeviceCmd();
			}
		}
		else if(transmitter instanceof InjectionWriter) {
			this.unfixScreenOrientation();
			onInjectionWriten((InjectionWriter)transmitter);
			writeAfterVerifyFlg = true;
			onPrepareVerifying();
		}
		else if(transmitter instanceof InjectionReader) {
			this.unfixScreenOrientation();
			onInjectionRead((InjectionReader)transmitter);
			
			// if have not pause status
			if(!this.isPaused()) {
				scheduleToReadDeviceStatus(false);
			}
		}
		else if(transmitter instanceof InjectionVerifyer) {
			this.unfixScreenOrientation();
			onInjectionVerify((InjectionVerifyer)transmitter, true);
			
			// if have not pause status
			if(!this.isPaused()) {
				scheduleToReadDeviceStatus(false);
			}
		}
		else if(transmitter instanceof StatusReader) {
			this.unfixScreenOrientation();

			Logger.v(LOG_TAG, "Status Read!!");
			StatusReader sr = (StatusReader)transmitter;
			onStatusRead(sr);

			// if have not pause status
			if(!isPaused() && timer != null ) {
				scheduleToReadDeviceStatus(false);
			}
		}
		else {
			super.onCompleted(transmitter);
		}
		// invoke show connection status
		showConnectionStatus();
	}

	@Override
	public void onInCompleted(AbstractDeviceTransmit transmitter) {
		super.onCompleted(transmitter);

		Logger.v(LOG_TAG, "onComplete!!");
		// A verify that ends incomplete is reported with result false. Other transmitter types are
		// handled as normal completions.
		if(transmitter instanceof InjectionVerifyer) {
			this.unfixScreenOrientation();
			onInjectionVerify((InjectionVerifyer)transmitter, false);
			
			// if have not pause status
			if(!this.isPaused()) {
				scheduleToReadDeviceStatus(false);
			}
			
			// invoke show connection status
			showConnectionStatus();
		}
		else {
			onCompleted(transmitter);
		}
	}

	@Override
	public void onErrored(AbstractDeviceTransmit transmitter, DeviceTransmitError error) {
		super.onErrored(transmitter, error);
		
		Logger.v(LOG_TAG, "onErrored!!");
		// Only status-read failures are handled here: polling stops, the running marker is cleared
		// and the current device is dropped. onResume does not restart polling until a device is
		// set again.
		if(transmitter instanceof StatusReader) {
			StatusReader sr = (StatusReader)transmitter;
			
			// release timer
			if(timer != null) {
				timer.cancel();
				timer = null;
			}
			
			// clear running point
			ignitionFullDataModel.clearRunning();
			
			// if getting status is failed, treat the device as disconnected
			setCurrentDevice(null);

		}
	}
	
	public void onStatus(AbstractDeviceTransmit transmitter, int progress) {
		// The progress value from the running transmitter is passed to the horizontal progress bar
		// opened by onPrepareWriting, onPrepareReading or onPrepareVerifying.
		valueProgress(progress);
	}
	
	public void onShutdown(AbstractDeviceTransmit transmitter, boolean sensorError) {	
		// The value is kept until the next onShutdown; nothing in this class resets it.
		shutdownFlg = sensorError;
	}

	/*
	 * Write and Read are handled in the this activity.
	 */
	/* Write to device */
	private void onPrepareWriting() {
		DataManager 	manager = getDataManager();
		// The current file's display name becomes the data title before writing. After a read,
		// onInjectionRead uses the title to choose the current data name.
		DataFile 		file 	= manager.getCurrentDataFile();
		// set file name to inoutdata 
		this.getInOutData().setTitle(file.getDisplayName());
		
		/*
		 * show notification to user about what is happening
		 */
		showHorizontalProgress(getString(R.string.message_progress_write_to_device));
		// The bar starts at zero; onStatus moves it as the writer reports progress.
		valueProgress(0);
		
		/*
		 *  make writing data
		 */
		SocketStringTransmit st = new SocketStringTransmit(getBluetoothConnection());
		InjectionWriter injectionWriter = new InjectionWriter(st, this, getConnectionSocketNo());
		
		/*
		 *  start writing 
		 */
		Logger.v(LOG_TAG, "InjectionWriter start");
		injectionWriter.setInjectionData(ignitionFullDataModel);
		injectionWriter.start();
		
	}
	
	/* Read from device */
	private void onPrepareReading() {
		/*
		 *  show progress
		 */
		showHorizontalProgress(getString(R.string.message_progress_read_from_device));
		
		/*
		 * make connect to device and read data 
		 */
		SocketStringTransmit st = new SocketStringTransmit(getBluetoothConnection());
		InjectionReader injectionReader = new InjectionReader(st, this, getConnectionSocketNo());
		
		Logger.v(LOG_TAG, "InjectionReader start");
		// The reader fills the table's data model directly, so the table only needs a redraw once
		// the read completes.
		injectionReader.setInjectionData(ignitionFullDataModel);
		injectionReader.start();
	}
	
	/* Verify from device */
	private void onPrepareVerifying() {
		/*
		 *  show progress
		 */
		showHorizontalProgress(getString(R.string.message_progress_verify_from_device));
		
		/*
		 * make connect to device and verify data 
		 */
		SocketStringTransmit st = new SocketStringTransmit(getBluetoothConnection());
		InjectionVerifyer injectionVerifyer = new InjectionVerifyer(st, this, getConnectionSocketNo());
		
		Logger.v(LOG_TAG, "InjectionVerifyer start");
		// The flag tells the verifier whether this verify follows a write or was asked for on its
		// own.
		injectionVerifyer.setInjectionData(ignitionFullDataModel, writeAfterVerifyFlg);
		injectionVerifyer.start();
	}
	
	private void onInjectionWriten(InjectionWriter transmitter) {
		hideProgress();

		Logger.v(LOG_TAG, "onCompleted writing to device.");
		// The saved time reported by the device replaces the local one.
		this.getInOutData().setSavedTime(
				transmitter.getDeviceData().getDeviceSavedTime());
	}
	
	private void onInjectionRead(InjectionReader transmitter) {
		hideProgress();
		
		// show read data
        tableView.setWillNotDraw(false);
        tableView.invalidate();
		
		DataManager 	manager = getDataManager();
		try {
			// If switching to the name read from the device fails, the IOException is ignored, the
			// current file is left unchanged, and the data read is still saved below.
			manager.setCurrentDataName(this.getInOutData().getTitle());
		} catch (IOException e) {
		}
		
		// explicit saveing to local.
		saveData();
		
		// get current data file
		DataFile currentFile = manager.getCurrentDataFile();
		
		// show file name on the title bar
		if(currentFile.getDisplayName() != null && currentFile.getDisplayName().length() > 0) {
			setBarTitle(currentFile.getDisplayName() + " - " + getString(R.string.title_ignitionFull));
		}
		else {
			setBarTitle(getString(R.string.title_ignitionFull));
		}
		
		Logger.v(LOG_TAG, "onCompleted reading from device.");
		// The orientation is also unfixed when this notice is dismissed, in addition to the unfix
		// in onCompleted.
		notice(getString(R.string.message_notice_read_completed),
				new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						IgnitionFullActivity.this.unfixScreenOrientation();
					}
		});
	}

	/**
	 * Message choice: result false shows the verify error; result true after a write shows the
	 * shutdown notice when shutdownFlg is set and "write completed" otherwise; result true on its
	 * own shows "verify completed".
	 */
	private void onInjectionVerify(InjectionVerifyer transmitter, boolean result) {
		hideProgress();
		
		// show read data
        tableView.setWillNotDraw(false);
        tableView.invalidate();
		
		/*
		 * show notification to user about what is happening
		 */				
		if(result) {
			Logger.v(LOG_TAG, "onCompleted verifying from device.");
			if(writeAfterVerifyFlg) {
				if(shutdownFlg) {
					notice(getString(R.string.message_notice_shutdown),
							new DialogInterface.OnDismissListener() {

								@Override
								public void onDismiss(DialogInterface dialog) {
									IgnitionFullActivity.this.unfixScreenOrientation();
								}
					});					
				}
				else {
					notice(getString(R.string.message_notice_write_completed),
								new DialogInterface.OnDismissListener() {

									@Override
									public void onDismiss(DialogInterface dialog) {
										IgnitionFullActivity.this.unfixScreenOrientation();
									}
								});
				}
			}
			else {
				notice(getString(R.string.message_notice_verify_completed),
							new DialogInterface.OnDismissListener() {

								@Override
								public void onDismiss(DialogInterface dialog) {
									IgnitionFullActivity.this.unfixScreenOrientation();
								}
							});
			}
		}
		else {
			Logger.v(LOG_TAG, "onInCompleted verifying from device.");
			notice(getString(R.string.message_error_verify),
					new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							IgnitionFullActivity.this.unfixScreenOrientation();
						}
					});
		}
		

	}
	
	private void onStatusRead(StatusReader transmitter) {
		RunningStatusAttribute rsa = transmitter.getRunningStatusAttribute();
		// The running cell is placed from the device's scaled throttle position and engine speed.
		ignitionFullDataModel.setRunningAt(rsa.getScaledThrottlePosition(), 
										   rsa.getScaledEngineSpeed());
	}
	
	private TableView.LayoutParams getTableLayoutParams() {
		TableView.LayoutParams params = new TableView.LayoutParams(this);
		
		// Sizes are given in density-scaled units: cells 30 high and 65 wide, a 70-wide header
		// column and text size 20.
		params.setCellHeightByDpi(30);
		params.setCellWidthByDpi(65);
		params.setColumnHeaderWidthByDp(70);

		params.setTextSizeByDpi(20);
		
		return params;
	}
	
	/**
	 * Schedules a single readStatusFromDevice call: right_away true runs it at once, false runs it
	 * after TIMER_PERIOD (100 ms).
	 */
	private void scheduleToReadDeviceStatus(boolean right_away) {
		Logger.v(LOG_TAG, "scheduleToReadDeviceStatus");
		// A non-daemon Timer runs its task on its own thread, not the UI thread. Each call
		// cancels the Timer it replaces, so a second start of polling cannot run into a transfer.
		if (timer != null) timer.cancel();
		timer = new Timer(false);
		timer.schedule(new TimerTask() {
				@Override
				public void run() {
					readStatusFromDevice();
				}
			}, right_away ? 0 : TIMER_PERIOD);
	}
	
	/**
	 * Same as the boolean version, but with an explicit delay in milliseconds; onResume passes
	 * 500.
	 */
	private void scheduleToReadDeviceStatus(int delay) {
		if (timer != null) timer.cancel();
		timer = new Timer(false);
		timer.schedule(new TimerTask() {
				@Override
				public void run() {
					readStatusFromDevice();
				}
			}, delay);
	}
	
	/*
	 * *******************************************************************
	 *  show times dialog for inflating value
	 * ******************************************************************* 
	 */
	private void showTimesDialog() {
		// Builds a dialog that multiplies the selected cells by a factor picked from times.
		final Spinner spinner = new Spinner(this);
		ArrayAdapter<Float> adapter = 
				new ArrayAdapter<Float>(this, android.R.layout.simple_spinner_item, times);
		
		spinner.setAdapter(adapter);
		
		//default value is 1.0f
		spinner.setSelection(Arrays.binarySearch(times, 1.0f));
		
		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setTitle(R.string.title_times)
		.setView(spinner)
		.setPositiveButton(getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener() {				
			public void onClick(DialogInterface dialog, int whichButton) {
				Object s = spinner.getSelectedItem();
				
				tableView.setValue(s, new CellValueConverter() {					
					@Override
					public Object convert(Object currentValue, Object with) {
						Integer val = null;
						try {
							// The cell text must parse as an integer. Text such as "12.0", or a
							// null value, throws, and the cell becomes 0.
							int thiz = Integer.valueOf(currentValue.toString());
							float incOrDecrease = Float.valueOf(with.toString()).floatValue();
							
							// The product is truncated toward zero, for example 40 × 1.5 = 60 and
							// 45 × 0.5 = 22.5, which becomes 22.
							val = new Integer((int)(thiz * incOrDecrease));  
						} catch(Exception e) {
							val = new Integer(0);
						}
						
						return val;
					}
				});
				
				// close context menu after setting values
				IgnitionFullActivity.this.closeContextMenu();
			}
		})
		.setNegativeButton(getResources().getString(R.string.action_cancel), 
				new DialogInterface.OnClickListener() {				
					@Override
					public void onClick(DialogInterface dialog, int which) {
						IgnitionFullActivity.this.closeContextMenu();					
					}
				})
		.show();
	}
		
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Actions other than the four below are logged with an empty name.
		String actionName = "";
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			actionName = "ACTION_DOWN";
			break;
		case MotionEvent.ACTION_UP:
			actionName = "ACTION_UP";
			break;
		case MotionEvent.ACTION_CANCEL:
			actionName = "ACTION_CANCEL";
			break;
		case MotionEvent.ACTION_MOVE:
			actionName = "ACTION_MOVE";
			break;
		}
		
		Logger.v("activity - MotionEvent",
				"action = " + actionName +
				", x = " + String.valueOf(event.getX()) + 
				", y = " + String.valueOf(event.getY()));
		
		// Returns false, so the event is only logged and not consumed.
		return false;
	}
	
	// scaleFactor, selectedSet and incOrDec keep objects (on handling this screen)
	// while changing orientation 
    public void saveScaleFactor(float scaleFactor) {
        BaseApplication myApp = (BaseApplication)getApplication();
        // These three values are stored in the application object, so they outlive the activity
        // instance that is recreated on rotation.
        myApp.scaleFactorOfSheet = scaleFactor;
    }
    public float getScaleFactor() {
        BaseApplication myApp = (BaseApplication)getApplication();
        return myApp.scaleFactorOfSheet; 
    }

    public void saveSelectedSet(Set<TableView.Selected> selectedSet) {
        BaseApplication myApp = (BaseApplication)getApplication();
        myApp.selectedSetOnSheet = selectedSet;
    }
    public Set<TableView.Selected> getSelectedSet() {
        BaseApplication myApp = (BaseApplication)getApplication();
        // A new empty set stands in when nothing has been stored yet.
        return myApp.selectedSetOnSheet != null ?
				myApp.selectedSetOnSheet : new HashSet<TableView.Selected>() ;
    }

    public void saveIncOrDec(Integer incOrDec) {
        BaseApplication myApp = (BaseApplication)getApplication();
        myApp.applicationStatus.incOrDecValue = incOrDec;
    }
    public Integer getIncOrDec() {
        BaseApplication myApp = (BaseApplication)getApplication();
        return myApp.applicationStatus.incOrDecValue;
    }
    
	@Override
	protected void initData() {
        BaseApplication myApp = (BaseApplication)getApplication();
        
        // In multi-model mode the device is disconnected and the model list opens for a result;
        // onActivityResult then calls doInitData. In single-model mode the user must confirm
        // first, and Cancel does nothing.
        if(myApp.isMultiModel()) {
        	disconnectDevice();
        	
        	Intent callerIntent = new Intent(this, ModelListActivity.class);
			startActivityForResult(callerIntent, 0);		
        }
        else {
			String message = getString(R.string.message_confirm_init_data);
			new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(R.string.title_confirm_delete)
			.setMessage(message)
			.setPositiveButton(getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener() {				
				public void onClick(DialogInterface dialog, int whichButton) {
					doInitData();
				}
			})
			.setNegativeButton(getString(R.string.action_cancel), new DialogInterface.OnClickListener() {				
				public void onClick(DialogInterface dialog, int whichButton) {
					;
				}
			})
			.show();
        }
	}

	protected void doInitData() {
		DataManager 	manager = getDataManager();
		BaseApplication thisApp = (BaseApplication) getApplication();
		
		// switch current data to the default data
        try {
			// The IOException is ignored; the reload below then uses whichever data name is
			// current.
			manager.setCurrentDataName(DataManager.DEFAULT_DATA);
		} catch (IOException e) {
		}
        // The model is read before super.loadData and written back to both the data model and the
        // application afterwards, so resetting to the defaults keeps the chosen model.
        String modelOfCurrent = thisApp.getModel();
		
		// reload data and keep the current model
        super.loadData();
        ignitionFullDataModel.setModel(modelOfCurrent);
        
        // set current model
        thisApp.setModel(modelOfCurrent);

		// The header fields are reset: version and model name to their defaults; saved time, title
		// and comment to empty.
		this.getInOutData().setVersion(getDataVersion());
        this.getInOutData().setSavedTime("");
        this.getInOutData().setModelName(getDataModelName());
        this.getInOutData().setTitle("");
        this.getInOutData().setComment("");
        
        if(thisApp.isMultiModel()) {
        	// set temporary title
			setBarTitle(getString(R.string.title_ignitionFull));
        }
        
        tableView.requestDraw();
	}
}
