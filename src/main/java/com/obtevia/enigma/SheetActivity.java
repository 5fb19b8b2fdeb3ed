/*
 * Shows an InjectionDataModel in a TableView for editing, and reads, writes and verifies that
 * model on a device over a Bluetooth connection while polling the device's running status. A
 * device action first opens a connection; sendRequestConnectionCmd then starts a
 * RequestConnection, and its completion in onCompleted calls executeDeviceCmd, which starts the
 * transfer matching cmdTargetBlutooth and resets that code to 0. A completed write chains straight
 * into a verify with writeAfterVerifyFlg set. Completed reads and verifies restart status polling
 * through the shared timer, and each completed StatusReader schedules the next one for as long as
 * that timer is non-null. The table's zoom, selection and increment value are stored in
 * BaseApplication fields on pause and restored on create, so they outlive the activity instance.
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
import com.obtevia.enigma.io.InOutData;
import com.obtevia.enigma.io.InjectionDataManager;
import com.obtevia.enigma.model.InjectionDataModel;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * dataModel and cmdTargetBlutooth are inherited fields; dataModel is replaced in every onCreate,
 * and cmdTargetBlutooth carries the pending device command from the connect step to
 * executeDeviceCmd.
 */
public class SheetActivity extends AbstractActivity {

	private static final String LOG_TAG = "SheetActivity";
	
	/**
	 * Key of an intent extra that onResume looks up as a Serializable.
	 */
	public static final String SRC_ACTIVITY = "SrcActivity";

	/**
	 * Set in onCreate; almost every other method dereferences it, so they must run after onCreate.
	 */
	TableView tableView = null;
	/**
	 * Status polling continues only while this is non-null: a completed StatusReader reschedules
	 * only when it is set, so cancelling and nulling it ends the loop. onPause, the three start
	 * methods and a StatusReader error all do that.
	 */
	Timer timer;
	
	/**
	 * True while a verify follows a write. Writer completion sets it before starting the verify,
	 * and a verify started from executeDeviceCmd clears it. The verifier receives it, and
	 * onInjectionVerify uses it to pick the completion message.
	 */
	private boolean writeAfterVerifyFlg = false;
	
	/**
	 * Delay between the end of one status read and the start of the next.
	 */
	private static final int TIMER_PERIOD = 100;		// タイマー間隔(ms)
	
	/** showTimesDialog用の倍率 */
	private Float[] times= new Float[]{
			0.5f,0.6f,0.7f,0.8f,0.9f,1.0f,1.1f,1.2f,1.3f,1.4f,1.5f,1.6f,1.7f,1.8f,1.9f,2.0f
		};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// The table is configured, and its saved state is restored, before the adapter is attached
		// below.
		tableView = (TableView)findViewById(R.id.jetTableView);
		TableView.LayoutParams layoutParams = getTableLayoutParams();
		tableView.setLayoutParams(layoutParams);
		
		// The model is set right after construction, so the adapter and validator built below see
		// the current model.
		dataModel = new InjectionDataModel(getApplicationContext(), (BaseApplication)getApplication());
		// modelを初期化
		dataModel.setModel(this.getModel());

		// 保存されたscale factorを設定
		tableView.setScaleFactor(this.getScaleFactor());

		// 選択状態を読み直す
		tableView.setSelectedSet(this.getSelectedSet());
		
		// インクリメント/デクリメント
		tableView.setIncOrDec(this.getIncOrDec());
		
		// The text size comes from the same layout params applied to the table view, keeping cell
		// text matched to the cell sizes set in getTableLayoutParams.
		TableAdapter adapter = new TableAdapter(this, dataModel, layoutParams.getTextSize());
		// rowのvalidationチェックを設定
		adapter.addValidator(dataModel);
		
		tableView.setAdapter(adapter);
		
	}
	/* (非 Javadoc) 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		
		super.onResume();
		
		// A new Timer is needed because onPause cancels and drops the old one, and a cancelled
		// java.util.Timer cannot accept new tasks.
		timer = new Timer();
		
		Bundle extras = getIntent().getExtras();
		if (extras != null){
			Object from = extras.getSerializable(SRC_ACTIVITY);
		}
		
		
		// Reloading may disconnect the device when the application's model differs from the data's
		// model; see loadData.
		loadData();
		
		// ステータスを読み取る
		Logger.v(LOG_TAG, "onResume start readStatusFromDevice()?");
		// Polling resumes only with a known device and an open connection; otherwise the table
		// stays without live status.
		if (this.getCurrentDevice() != null && this.getBluetoothConnection() != null) {
			if (this.getBluetoothConnection().isOpened()){		// bluetooth接続中
				Logger.v(LOG_TAG, "start readStatusFromDevice()");
				// CMD_BLUETOOTH_STATUS matches none of the read, write or verify codes, so
				// executeDeviceCmd starts no transfer after this connection.
				cmdTargetBlutooth = CMD_BLUETOOTH_STATUS;
				// The int overload delays the first status read by 500 ms; later reads use
				// TIMER_PERIOD.
				scheduleToReadDeviceStatus(500);		// 0.5秒後に status取得開始
				if (this.prevActivityClass().equals(this.getClass())){
				}
			} 
		}
		
		tableView.requestDraw();
		
	}
	
	
	
	
	
	/* (非 Javadoc) 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		
		System.out.println("onPause!!!");
		
		if (timer != null){
			// Cancelling and nulling the timer stops polling while the activity is not visible,
			// because the StatusReader branch checks for null.
			timer.cancel();
			timer = null;
		}
		
		// The soft keyboard is closed using the table view's window token before the activity
		// leaves the screen.
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(findViewById(R.id.jetTableView).getWindowToken(), 0);
		
		// Data and view state are saved before super.onPause, so the next onCreate/onResume can
		// restore zoom, selection and the increment value from BaseApplication.
		saveData();
		saveScaleFactor(tableView.getScaleFactor());
		saveSelectedSet(tableView.getSelectedSet());
		saveIncOrDec(tableView.getIncOrDec());
		super.onPause();
		
	}
	
	
	
	
	/* (非 Javadoc) 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		return super.onOptionsItemSelected(item);
	}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		
		// The first back press only clears the table's selection when one exists; that press then
		// skips super.onKeyDown and the activity's default back handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK)){
			if (this.tableView.clearSelection()){
				return false;
			}
		}
		
		return super.onKeyDown(keyCode, event);
		
	}
	

	/**
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// This result code comes from the model list that initData opens in multi-model mode; the
		// request code is not checked, and the data is then reset to defaults.
		if (resultCode == ModelListActivity.RESULT_SELECT_MODEL){
			doInitData();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	

	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo){
		
		Logger.v("activity", "onCreateContextMenu");
		
		// The context menu's items are supplied by the table view itself.
		TableView tableView = (TableView)findViewById(R.id.jetTableView);
		tableView.addContextMenuItem(menu);
	}
	
	
	@Override
	protected void loadData(){
		
		// The base class loads the data first, so dataModel already carries the loaded model when
		// it is compared below.
		super.loadData();
		
		DataManager dataManager = getDataManager();
		BaseApplication application = (BaseApplication)getApplication();
		
		// In multi-model mode the loaded data's model wins: the device is disconnected first, then
		// the application's model is aligned to the data.
		if (application.isMultiModel() && !application.getModel().equals(dataModel.getModel())){
			
			// 接続済の場合は切断する
			disconnectDevice();
			
			// applicationのmodelを、dataModelのmodelに合わせる
			application.setModel(dataModel.getModel());
			

		}
	
		
		// The bar shows the file's display name when it is non-null and non-empty, and the generic
		// title otherwise.
		DataFile datafile = dataManager.getCurrentDataFile();

		// タイトルを表示
		if (datafile.getDisplayName() != null && datafile.getDisplayName().length() > 0){
			
			setBarTitle(datafile.getDisplayName());
		} else {
			setBarTitle(getString(R.string.title_injection));
		}
		tableView.invalidate();

	}
	


	/* (非 Javadoc) 
	 * @see com.obtevia.enigma.AbstractActivity#addOptionMenuItem(com.actionbarsherlock.view.SubMenu)
	 */
	@Override
	protected void addOptionMenuItem(SubMenu menu) {
		
		// The third argument of add is the sort order. It places detail(1), list(2), save(3) and
		// init(4) before read(10), write(11), verify(12), connect(13) and disconnect(14). The
		// string titles are placeholders replaced in the loop below.
		super.addOptionMenuItem(menu);
		
		// datalist
		menu.add(1, R.id.action_datalist, 2, "list");

		// detail
		menu.add(1, R.id.action_detail, 1, "detail");
		
		// save
		menu.add(1, R.id.action_save_data, 3, "savedata");
		// init data
		menu.add(1, R.id.action_init_data, 4, "initdata");
		// connet
		menu.add(1, R.id.action_connect_device, 13, "connect_device");
		// write
		menu.add(1, R.id.action_write, 11, "write");
		// read
		menu.add(1, R.id.action_read, 10, "read");
		// verify start
		menu.add(1, R.id.action_verify, 12, "verify");
		// disconnet
		menu.add(1, R.id.action_disconnect_device, 14, "disconnect_device");


		// Every item in the submenu is forced to show as an action, including any already present.
		// Items whose id matches no case keep their title and enabled state.
		for (int i = 0; i < menu.size(); i++){
			MenuItem item = menu.getItem(i);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			
			switch (item.getItemId()){
			// parts DeviceList
			case com.obtevia.enigma.R.id.action_device_list:
				item.setTitle(com.obtevia.enigma.R.string.action_device_list);
				item.setEnabled(true);
				break;
			// parts Connect
			case com.obtevia.enigma.R.id.action_connect_device:
				item.setTitle(com.obtevia.enigma.R.string.action_connect_device);
				item.setEnabled(true);
				break;
			// parts Disconnect
			case com.obtevia.enigma.R.id.action_disconnect_device:
				item.setTitle(com.obtevia.enigma.R.string.action_disconnect_device);
				item.setEnabled(true);
				break;
			// data save
			case com.obtevia.enigma.R.id.action_save_data:
				item.setTitle(getString(com.obtevia.enigma.R.string.action_save_data));
				item.setEnabled(true);
				break;
			// init data
			case com.obtevia.enigma.R.id.action_init_data:
				item.setTitle(com.obtevia.enigma.R.string.action_init_data);
				item.setEnabled(true);
				break;
			// write
			case com.obtevia.enigma.R.id.action_write:
				item.setTitle(com.obtevia.enigma.R.string.action_write);
				item.setEnabled(true);
				break;
			// read
			case com.obtevia.enigma.R.id.action_read:
				item.setTitle(com.obtevia.enigma.R.string.action_read);
				item.setEnabled(true);
				break;
			// verify
			case com.obtevia.enigma.R.id.action_verify:
				item.setTitle(com.obtevia.enigma.R.string.action_verify);
				item.setEnabled(true);
				break;
			// datalist
			case com.obtevia.enigma.R.id.action_datalist:
				item.setTitle(com.obtevia.enigma.R.string.action_datalist);
				item.setEnabled(true);
				break;
			// detail
			case com.obtevia.enigma.R.id.action_detail:
				item.setTitle(com.obtevia.enigma.R.string.action_detail);
				item.setEnabled(true);
				break;
			
			}
		}

		
	}

	@Override
	protected DataManager getDataManager() {

		// A new manager is built on every call, so callers share no manager state between calls.
		return new InjectionDataManager(this, (BaseApplication)getApplication());
		
	}

	
	@Override
	protected InOutData getInOutData(){
		// The table's data model also serves as the in/out data that the save and load code works
		// with.
		return dataModel;
	}
	
	
	/**
	 * The read, write and verify codes are the values that executeDeviceCmd compares
	 * cmdTargetBlutooth against.
	 */
	@Override
	protected int getDeviceReadCMD() {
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

	
	
	/*
	 * (非 Javadoc)
	 * @see com.obtevia.enigma.AbstractActivity#startToWriteDataToDevice()
	 */
	@Override
	protected void startToWriteDataToDevice(){
		
		// Polling stops and the running marker is cleared before the transfer. Polling restarts
		// only from the read and verify completion handlers; a write restarts it through its
		// follow-up verify.
		if (timer != null){
			timer.cancel();
			timer = null;
		}
		
		dataModel.clearRunning();
		
		super.startToWriteDataToDevice();
	}

	@Override
	protected void startToReadDataFromDevice() {
		
		if (timer != null){
			timer.cancel();
			timer = null;
		}
		
		dataModel.clearRunning();

		super.startToReadDataFromDevice();
	}

	
	/*
	 * (非 Javadoc)
	 * @see com.obtevia.enigma.AbstractActivity#startToVerifyDataFromDevice()
	 */
	@Override
	protected void startToVerifyDataFromDevice() {
		
		if (timer != null){
			timer.cancel();
			timer = null;
		}
		
		dataModel.clearRunning();
		
		super.startToVerifyDataFromDevice();
	}


	
	
	@Override
	protected void showDeviceList(){

		// The device is dropped and a fresh device connection is started with the status code, so
		// once connected only the connection request and status polling follow.
		disconnectDevice();
		// device情報を消す
		setCurrentDevice(null);
		cmdTargetBlutooth = CMD_BLUETOOTH_STATUS;
		startConnectingToDevice();
		
	}



	
	@Override
	protected void connectDevice(){
		
		// The orientation is locked during connecting; completion handlers and dialog dismissals
		// unlock it.
		fixScreenOrientation();
		
		// Any existing connection is closed first, so the new connection always starts from a
		// clean state.
		disconnectDevice();
		
		cmdTargetBlutooth = CMD_BLUETOOTH_STATUS;

		startConnectingToDevice();
	}

	
	/**
	 * disconnectDevice
	 */
	@Override
	protected void disconnectDevice(){
		super.disconnectDevice();
		// The running marker is cleared after the base disconnect, so the table stops showing the
		// last live position.
		dataModel.clearRunning();
	}


	
	@Override
	protected void executeDeviceCmd(){
		
		// This guard drops the command when the link is missing or closed; cmdTargetBlutooth is
		// then left unchanged.
		if (getBluetoothConnection() == null || !getBluetoothConnection().isOpened()){
			return;
		}
		
		super.executeDeviceCmd();

		// Closes the progress shown while connecting; each transfer opens its own progress bar.
		hideProgress();
		
		if (cmdTargetBlutooth == CMD_BLUETOOTH_WRITE){
			onPrepareWriting();
			// Resetting the code to 0 makes a later call, such as the one after the model-change
			// dialog, start nothing more.
			cmdTargetBlutooth = 0;
		} else if (cmdTargetBlutooth == CMD_BLUETOOTH_READ){
			onPrepareReading();
			cmdTargetBlutooth = 0;
		} else if (cmdTargetBlutooth == CMD_BLUETOOTH_VERIFY){
			// A verify started directly is not part of a write, so the completion message is the
			// verify message.
			writeAfterVerifyFlg = false;
			onPrepareVerifying();
			cmdTargetBlutooth = 0;
		}
		
	}




	
	/*
	 * (非 Javadoc)
	 * @see com.obtevia.enigma.AbstractActivity#sendRequestConnectionCmd()
	 */
	@Override
	protected void sendRequestConnectionCmd(){
		
		if (getBluetoothConnection() == null || !getBluetoothConnection().isOpened()){
			return;
		}

		SocketStringTransmit sst = new SocketStringTransmit(this.getBluetoothConnection());
		// The request offers only the current model to the device.
		String[] models = {this.getModel()};
		RequestConnection requestConnection = new RequestConnection(sst, this, getConnectionSocketNo(), models, getMaxAvailableVersion());
		
		BaseApplication application = (BaseApplication)getApplication();
		
		// 読み取り時のみ、model変更あり
		if (application.isMultiModel() && cmdTargetBlutooth == CMD_BLUETOOTH_READ){
			requestConnection.canChangeModel = true;
		}

		requestConnection.start();

	}
	
	
	/*
	 * (非 Javadoc)
	 * @see com.obtevia.enigma.AbstractActivity#onCompleted(com.obtevia.enigma.device.AbstractDeviceTransmit)
	 */
	@Override
	public void onCompleted(AbstractDeviceTransmit transmit){
		
		super.onCompleted(transmit);

		Logger.v(LOG_TAG, "onComplete!!");
		
		if (transmit instanceof RequestConnection){
			    		
			hideProgress();
			
			// The completed connection request reports whether the device's model differs and, if
			// so, which model it is.
			RequestConnection rc = (RequestConnection)transmit;
			BaseApplication application = (BaseApplication)getApplication();
			
	
			if (rc.modelChanged){
				fixScreenOrientation();

				// 接続したdeviceのmodelに、application/dataModelのmodelを切り替える
				notice(getString(R.string.message_alert_model_changed, application.getModelName(), application.modelToModelName(rc.model)), new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						fixScreenOrientation();
						// The pending transfer starts only after the user dismisses the notice, by
						// which point the model switch below has already been applied.
						executeDeviceCmd();
					}
				});
		
				application.setModel(rc.model);
				dataModel.setModel(rc.model);
				
				setBarTitle(getString(R.string.title_injection));

				// Returning here skips showConnectionStatus; the status shows after the deferred
				// transfer completes.
				return;

			} else {
				// Without a model change the pending command runs at once; with a status-only
				// connection it starts nothing.
				executeDeviceCmd();
			}
			
		}
		

		
		else if (transmit instanceof InjectionWriter){
			unfixScreenOrientation();
			InjectionWriter writer = (InjectionWriter)transmit;
			
			onInjectionWriten(writer);
			// A write is never reported as done by itself: the flag is set before the verify
			// starts, so the verify's result carries the write-completed message.
			writeAfterVerifyFlg = true;
			onPrepareVerifying();
		}
		
		else if (transmit instanceof InjectionReader){
			unfixScreenOrientation();
			InjectionReader reader = (InjectionReader)transmit;
			onInjectionRead(reader);
			if (!isPaused()){
				// After a read, polling resumes after TIMER_PERIOD unless the activity is paused.
				scheduleToReadDeviceStatus(false);
			}
		}

		else if (transmit instanceof InjectionVerifyer){
			unfixScreenOrientation();
			InjectionVerifyer verifyer = (InjectionVerifyer)transmit;
			onInjectionVerify(verifyer, true);
			if (!isPaused()){
				scheduleToReadDeviceStatus(false);
			}
		}

		else if (transmit instanceof StatusReader){
			unfixScreenOrientation();
			Logger.v(LOG_TAG, "Status Read!!");
			StatusReader reader = (StatusReader)transmit;
			onStatusRead(reader);
			// Each status read schedules the next, forming a loop that runs every 100 ms after the
			// previous read completes; a null timer or a paused activity ends it.
			if (!isPaused() && timer != null){
				scheduleToReadDeviceStatus(false);
			}
		} 
		
		else {
			super.onCompleted(transmit);
		}

		// Runs for every branch except a model change.
		showConnectionStatus();
		
	}

	

	/*
	 * (非 Javadoc)
	 * @see com.obtevia.enigma.AbstractActivity#onInCompleted(com.obtevia.enigma.device.AbstractDeviceTransmit)
	 */
	@Override
	public void onInCompleted(AbstractDeviceTransmit transmit){
		
		// Called for transfers that finished incompletely. A verifier gets the error message
		// through onInjectionVerify with alert false; any other transfer is handled as a normal
		// completion.
		super.onCompleted(transmit);

		Logger.v(LOG_TAG, "onComplete!!");
		
		if (transmit instanceof InjectionVerifyer){
			unfixScreenOrientation();
			InjectionVerifyer verifyer = (InjectionVerifyer)transmit;
			onInjectionVerify(verifyer, false);
			if (!isPaused()){
				scheduleToReadDeviceStatus(false);
			}
			showConnectionStatus();
		} else {
			onCompleted(transmit);
		}
		
	}

	/* 
	 * @see com.obtevia.enigma.AbstractActivity#onErrored(com.obtevia.enigma.device.AbstractDeviceTransmit, com.obtevia.enigma.device.DeviceTransmitError)
	 */
	@Override
	public void onErrored(AbstractDeviceTransmit transmit, DeviceTransmitError error) {
		super.onErrored(transmit, error);

		Logger.v(LOG_TAG, "onErrored!!");

		// A failed status read ends polling, clears the running marker and forgets the device, so
		// polling will not restart until a device is chosen again. Errors from other transfers are
		// left to the base class.
		if (transmit instanceof StatusReader){
			
			if (timer != null){
				timer.cancel();
				timer = null;
			}
			
			dataModel.clearRunning();
			setCurrentDevice(null);
		}
		
	}



	
	/** 進捗を表示する
	 * @param transmit
	 */
	@Override
	public void onStatus(AbstractDeviceTransmit transmit, int status) {
		// The transfer's status value is passed to the horizontal progress bar as is.
		valueProgress(status);
	}


	private void onPrepareWriting(){
		
		// The bar is reset to 0 because the write progresses through onStatus callbacks.
		showHorizontalProgress(getString(R.string.message_progress_write_to_device));
		valueProgress(0);
		
		SocketStringTransmit sst = new SocketStringTransmit(this.getBluetoothConnection());
		// Each transfer wraps the same open connection in a new SocketStringTransmit and uses the
		// current socket number.
		InjectionWriter writer = new InjectionWriter(sst, this, this.getConnectionSocketNo());

		Logger.v(LOG_TAG, "InjectionWriter start");
		
		// The data must be attached before start; the writer sends dataModel's values.
		writer.setInjectionData(dataModel);
		writer.start();
	}
	

	private void onPrepareReading(){
		
		showHorizontalProgress(getString(R.string.message_progress_read_from_device));
		
		SocketStringTransmit sst = new SocketStringTransmit(this.getBluetoothConnection());
		InjectionReader reader = new InjectionReader(sst, this, this.getConnectionSocketNo());

		Logger.v(LOG_TAG, "InjectionReader start");

		// The reader is given dataModel as the target of the read.
		reader.setInjectionData(dataModel);
		reader.start();

	}
	
	
	private void onPrepareVerifying(){
		
		showHorizontalProgress(getString(R.string.message_progress_verify_from_device));
		
		SocketStringTransmit sst = new SocketStringTransmit(this.getBluetoothConnection());
		InjectionVerifyer verifyer = new InjectionVerifyer(sst, this, this.getConnectionSocketNo());

		Logger.v(LOG_TAG, "InjectionVerifyer start");

		// The flag passed here tells the verifier whether this run follows a write.
		verifyer.setInjectionData(dataModel, writeAfterVerifyFlg);
		verifyer.start();
		
	}
	

	/**
	 * 
	 * @param writer
	 */
	private void onInjectionWriten(InjectionWriter writer){
		
		hideProgress();
		Logger.v(LOG_TAG, "onCompleted writing to device.");
		
		// The save time reported by the device after writing is copied into the data, so the data
		// records when the device stored it.
		getInOutData().setSavedTime(writer.getDeviceData().getDeviceSavedTime());

		
	}

	/**
	 * 
	 * @param reader
	 */
	private void onInjectionRead(InjectionReader reader){

		// 読み取りが終わったら作動状態を読み取る
		hideProgress();
		
		// setWillNotDraw(false) lets the table's onDraw run, and invalidate redraws it with the
		// new values.
		tableView.setWillNotDraw(false);
		tableView.invalidate();

		
		Logger.v(LOG_TAG, "onCompleted reading from device.");
		
		// The screen orientation stays locked until the user dismisses this notice.
		notice(getString(R.string.message_notice_read_completed), new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				unfixScreenOrientation();
			}
		});


		
	}
	
	/**
	 * alert is true for a complete verify and false for an incomplete one. In both cases the caller
	 * schedules the next status read.
	 */
	private void onInjectionVerify(InjectionVerifyer verifyer, boolean alert){
		
		hideProgress();
		
		tableView.setWillNotDraw(false);
		tableView.invalidate();
		
		if (alert){
			
			Logger.v(LOG_TAG, "onCompleted verifying from device.");
	
			// The same verify result yields "write completed" when it followed a write and "verify
			// completed" otherwise.
			if (writeAfterVerifyFlg){
	
				notice(getString(R.string.message_notice_write_completed), new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						unfixScreenOrientation();
					}
				});
	
			} else {
	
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
	
	
	
	private void onStatusRead(StatusReader reader){
		
		RunningStatusAttribute runningStatus = reader.getRunningStatusAttribute();
		// The live operating point is marked in the model from the device's scaled throttle
		// position and scaled engine speed.
		dataModel.setRunningAt(runningStatus.getScaledThrottlePosition(), runningStatus.getScaledEngineSpeed());
		
	}
	

	
	
	
	/**
	 * テーブルビューのレイアウトのパラメータを取得
	 */
	private TableView.LayoutParams getTableLayoutParams() {
		
		// Sizes are given in density-independent units: cells 30 high and 65 wide, a 70-wide row
		// header and 20 for text.
		TableView.LayoutParams layoutParams = new TableView.LayoutParams(this);
		
		// パラメータ
		layoutParams.setCellHeightByDpi(30);
		layoutParams.setCellWidthByDpi(65);
		layoutParams.setColumnHeaderWidthByDp(70);

		layoutParams.setTextSizeByDpi(20);

		return layoutParams;
	}
	
	
	/**
	 * isImmediate false waits TIMER_PERIOD (100 ms); true runs at once. Each call cancels the
	 * timer it replaces, so a second start of polling cannot leave a poll running into a transfer.
	 */
	private void scheduleToReadDeviceStatus(boolean isImmediate){
		
		Logger.v(LOG_TAG, "scheduleToReadDeviceStatus");
		if (timer != null) timer.cancel();
		// new Timer(false) uses a non-daemon thread, and readStatusFromDevice runs on that thread,
		// not on the UI thread.
		timer = new Timer(false);
		
		timer.schedule(new TimerTask() {
		    @Override
		    public void run() {
					SheetActivity.this.readStatusFromDevice();	

		    }
		}, isImmediate? 0 : TIMER_PERIOD);

	}

	/**
	 * Same as the boolean version but with an explicit delay in ms; onResume uses it for the
	 * initial 500 ms wait.
	 */
	private void scheduleToReadDeviceStatus(int millisecond){
		
		if (timer != null) timer.cancel();
		timer = new Timer(false);

		timer.schedule(new TimerTask() {
		    @Override
		    public void run() {
					SheetActivity.this.readStatusFromDevice();	

		    }
		}, millisecond);

	}
	
	
	
	private void showTimesDialog()
	{
		final Spinner spinner = new Spinner(this);
		
		// Arrays.binarySearch needs times sorted ascending. It is ascending from 0.5 to 2.0 in
		// steps of 0.1, so searching for 1.0f returns index 5 and the spinner starts at 1.0.
		ArrayAdapter<Float> adapter = new ArrayAdapter<Float>(this, android.R.layout.simple_spinner_item, times);
		
		//アダプターの読み込み  
		spinner.setAdapter(adapter);

		// default を1.0にしておく
		spinner.setSelection(Arrays.binarySearch(times, 1.0f));
		
		new AlertDialog.Builder(this)  
		.setIcon(android.R.drawable.ic_dialog_info)  
		.setTitle(com.obtevia.enigma.R.string.title_times)    
		.setView(spinner)  
		.setPositiveButton(getResources().getString(com.obtevia.enigma.R.string.action_ok), new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int whichButton) {   
		
				// The selected item is one of the Float values of times.
				Object s = spinner.getSelectedItem();  

				// The converter runs for each selected cell, with with set to the chosen factor.
				tableView.setValue(s, new CellValueConverter(){
					@Override
					public Object convert(Object currentValue, Object with) {
						
						Integer newVal;
						
						try {
							int curVal = Integer.valueOf(currentValue.toString());
							float times = Float.valueOf(with.toString());

							// The product is truncated toward zero, e.g. 37 × 1.5 = 55.5 becomes
							// 55 and -37 × 0.5 = -18.5 becomes -18.
							newVal = new Integer((int)(curVal * times));
						} catch (Exception e){
							// Any parse failure, such as a cell holding "12.5" or no value, sets
							// that cell to 0.
							newVal = 0;
						}
						return newVal;
					}
				});
				
				closeContextMenu();
		
			}  
		})  
		.setNegativeButton(getResources().getString(com.obtevia.enigma.R.string.action_cancel), new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int whichButton) {   
				SheetActivity.this.closeContextMenu();
			}  
		}).show();
	}

	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		
		// Only logs the touch; pointer-down and other actions that match no branch log an empty
		// action name.
		String actionString = "";
		
	    // 押された
	    if (event.getAction() == MotionEvent.ACTION_DOWN) {
	        actionString = "ACTION_DOWN";
	    }
	    // 離された
	    else if (event.getAction() == MotionEvent.ACTION_UP) {
	        actionString = "ACTION_UP";
	    }
	    // 動かされた
	    else if (event.getAction() == MotionEvent.ACTION_MOVE) {
	    	actionString = "ACTION_MOVE";
	    }
	    // キャンセルされた
	    else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
	        actionString = "ACTION_CANCEL";
	    }
	    
	    
		Logger.v("activity - MotionEvent", "action = " + actionString + ", x = " + String.valueOf(event.getX()) + ", y = " + String.valueOf(event.getY()));
	    

		// Returning false leaves the event unconsumed.
		return false;
	}


	
	
	/**
	 * scale factorを保存
	 */
	public void saveScaleFactor(float scaleFactor) {
		
		// テーブルビュー復帰後の表示幅をBaseApplicationに格納する
		BaseApplication application = (BaseApplication)getApplication();
		// BaseApplication lives as long as the process, so the value survives a new instance of
		// this activity.
		application.scaleFactorOfSheet = scaleFactor;

	}

	
	/**
	 * 保存されたscale factorを取得
	 */
	public float getScaleFactor() {

		// テーブルビュー復帰後の表示幅を取得
		BaseApplication application = (BaseApplication)getApplication();
		return application.scaleFactorOfSheet;
		
	}

	/**
	 * 選択箇所を保存
	 */
	public void saveSelectedSet(Set<TableView.Selected> selectedSet) {
		
		// テーブルビュー復帰後の選択箇所をBaseApplicationに格納する
		BaseApplication application = (BaseApplication)getApplication();
		application.selectedSetOnSheet = selectedSet;

	}

	
	/**
	 * 保存された選択箇所データを取得
	 */
	public Set<TableView.Selected> getSelectedSet() {

		// テーブルビュー復帰後の選択箇所を取得
		BaseApplication application = (BaseApplication)getApplication();
		// A missing saved selection becomes an empty set, so the table never receives null.
		if (application.selectedSetOnSheet != null){ 
			return application.selectedSetOnSheet;
		}  else {
			return new HashSet<TableView.Selected>();
		}
		
	}
	

	public void saveIncOrDec(Integer incOrDec) {
		
			// インクリメント/デクリメント値をApplicationStatusに格納する
			BaseApplication application = (BaseApplication)getApplication();
			// The value is stored as given, including null.
			application.applicationStatus.incOrDecValue = incOrDec;

	}

	
	/**
	 * 保存されたインクリメント/デクリメント値を取得
	 */
	public Integer getIncOrDec() {

		BaseApplication application = (BaseApplication)getApplication();
		// Returned unchanged, so it is null if nothing was saved yet.
		return application.applicationStatus.incOrDecValue;
		
	}
	
	@Override
	protected void initData() {
		
		BaseApplication application = (BaseApplication)getApplication();
		
		// In multi-model mode initialising means choosing a model: the device is disconnected, the
		// model list opens, and onActivityResult calls doInitData when a model is selected. In
		// other modes a confirmation dialog guards the reset, and cancel does nothing.
		if (application.isMultiModel()){
			
			// 接続済の場合は切断する
			disconnectDevice();
			
			Intent intent = new Intent(this, ModelListActivity.class);
			startActivityForResult(intent, 0);
			
		} else {
			
			String message = getString(com.obtevia.enigma.R.string.message_confirm_init_data);
			
			new AlertDialog.Builder(this)  
				.setIcon(android.R.drawable.ic_dialog_info)  
				.setTitle(com.obtevia.enigma.R.string.title_confirm_delete)
				.setMessage(message)
				.setPositiveButton(getResources().getString(com.obtevia.enigma.R.string.action_ok), new DialogInterface.OnClickListener() {  
					public void onClick(DialogInterface dialog, int whichButton) {
						
						doInitData();
						
					}	
			})  
			.setNegativeButton(getString(com.obtevia.enigma.R.string.action_cancel), new DialogInterface.OnClickListener() {  
					public void onClick(DialogInterface dialog, int whichButton) {
						
					}	
			}).show();
		
		}

	}



	protected void doInitData() {
		
		DataManager dataManager = getDataManager();
		BaseApplication application = (BaseApplication)getApplication();

		try {
			// The data manager is pointed at the default data before loading; an IOException is
			// caught and loading continues.
			dataManager.setCurrentDataName(DataManager.DEFAULT_DATA);
		} catch (IOException e) {
			
		}
		
		// 現在のモデル名を保持
		String model = application.getModel();
		
		// super.loadData is called, not this class's override, so the model-mismatch disconnect
		// and the title logic in loadData do not run here.
		super.loadData();

		// modelを再設定
		dataModel.setModel(model);
		// The model captured before loading is set back on both the data model and the
		// application, so the reset keeps the current model whatever the loaded data holds.
		application.setModel(model);

		// The save time and comment are cleared and the default new-map title is set, so the reset
		// data does not carry the old file's metadata.
		getInOutData().setSavedTime("");

		getInOutData().setTitle(getString(com.obtevia.enigma.R.string.new_map_title));
		getInOutData().setComment("");
		
		if (application.isMultiModel()){
			// The bar title is reset only in multi-model mode.
			setBarTitle(getString(R.string.title_injection));
		}


		// Redraws the table with the reset values.
		tableView.requestDraw();
		

	}

	
	
	
}
