/*
 * Shows a table for editing sub-injection data and moves that data to and from a device over a
 * Bluetooth connection. onCreate builds the table around the data model; onResume loads the stored
 * data and, when a connection is open, starts periodic status polling; onPause stops polling and
 * saves both the data and the table's view state. A device command is chosen by setting
 * cmdTargetBlutooth, sent after a connection request, and run by executeDeviceCmd; onCompleted
 * then routes each finished transfer to its handler. A write is always followed by a verify, with
 * writeAfterVerifyFlg picking the closing message, and any transfer start cancels the polling
 * timer so status reads do not overlap the transfer.
 */
package com.obtevia.enigma;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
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
import com.obtevia.enigma.io.InjectionSubDataManager;
import com.obtevia.enigma.model.InjectionSubDataModel;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * サブインジェクションデータを編集するActivityです。<BR>
 */
public class InjectionSubActivity extends AbstractActivity {
	/**
	 * ログ タグです。
	 */
	private static final String LOG_TAG = "InjectionSubActivity";

	/**
	 * Intent extra key under which the class of the activity that launched ModelListActivity is
	 * passed, so the model picker can return to it.
	 */
	public static final String SRC_ACTIVITY = "SrcActivity";

	/**
	 * Delay in milliseconds before the next status read when polling continues after a completed
	 * transfer; scheduleToReadDeviceStatus(false) uses it and (true) uses 0.
	 */
	private static final int TIMER_PERIOD = 100;

	TableView tableView = null;

	/**
	 * True while a verify follows a write from this screen, so the verify result is reported as a
	 * completed write; executeDeviceCmd sets it false for a verify the user asked for.
	 */
	private boolean writeAfterVerifyFlg = false;
	
	/**
	 * Timer for the pending status read; null means polling is stopped, and the StatusReader
	 * branch of onCompleted only reschedules while it is non-null.
	 */
	Timer timer;
	// timesテーブルの値
	private Float[] times = new Float[] { (float) 0.5, (float) 0.6,
			(float) 0.7, (float) 0.8, (float) 0.9, (float) 1.0, (float) 1.1,
			(float) 1.2, (float) 1.3, (float) 1.4, (float) 1.5, (float) 1.6,
			(float) 1.7, (float) 1.8, (float) 1.9, (float) 2.0 };

	/**
	 * 初期化時のイベントです。 テーブルはここで初期化します。
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The table's size is set from dpi-scaled layout params, and the same text size is passed
		// to the adapter below so cells and text match.
		setContentView(R.layout.main);

		tableView = (TableView) findViewById(R.id.jetTableView);

		TableView.LayoutParams layoutParams = getTableLayoutParams();
		tableView.setLayoutParams(layoutParams);
		
		// モデルデータの準備
		injectionSubDataModel = new InjectionSubDataModel(
				this.getApplicationContext(),
				(BaseApplication) getApplication());
		injectionSubDataModel.setModel(getModel());

		// TableViewのセット
		tableView.setScaleFactor(getScaleFactor());
		// Scale, selection and increment step come from the application object, so a recreated
		// activity shows the table as it was left in onPause.
		tableView.setSelectedSet(getSelectedSet());
		tableView.setIncOrDec(getIncOrDec());

		TableAdapter adapter = new TableAdapter(this, injectionSubDataModel,
				layoutParams.getTextSize());
		// The model is both the adapter's data source and its validator, so edited cell values are
		// checked by the model itself.
		adapter.addValidator(injectionSubDataModel);
		tableView.setAdapter(adapter);
	}

	/**
	 * アクティビティ復帰時に実行されるイベントです。
	 */
	@Override
	protected void onResume() {
		super.onResume();

		BaseApplication app = (BaseApplication) getApplication();
		// With no model chosen yet, the model picker opens first and nothing else is loaded; the
		// class extra lets the picker come back here.
		if (app.getModel() == null) {
			Intent intent = new Intent(this, ModelListActivity.class);
			// 戻る時のためにクラス情報をセットする。
			intent.putExtra(SRC_ACTIVITY, this.getClass());
			startActivityIfNeeded(intent, 0);
		} else {
			// レジューム処理 Start
			if(app.isMultiModel()){
				setBarTitle(getString(R.string.title_injectionSub));
			}
			
			// 定期的なステータスの読込
			timer = new java.util.Timer();
            
			Bundle extras = getIntent().getExtras();
			if (extras != null){
				extras.getSerializable(SRC_ACTIVITY);
			}
			
			// データの復帰
			loadData();

			Logger.v(LOG_TAG, "onResume start readStatusFromDevice()?");

			// Polling starts only when a device is set and its connection is open; the first
			// status read runs 500 ms after resume and later reads chain from onCompleted.
			if (getCurrentDevice() != null && getBluetoothConnection() != null
					&& getBluetoothConnection().isOpened()) {
				Logger.v(LOG_TAG, "start readStatusFromDevice()");
				cmdTargetBlutooth = CMD_BLUETOOTH_STATUS;
				scheduleToReadDeviceStatus(500);

				if(this.prevActivityClass().equals(this.getClass())){
				}
			}

			tableView.requestDraw();
			// レジューム処理 End
		}
	}

	/**
	 * 一時休止時のイベントです。
	 */
	@Override
	protected void onPause() {
		// Polling is stopped before anything is saved so no status read lands while the activity
		// is going to the background.
		System.out.println("onPause!!!");
		
		if(timer != null){
			timer.cancel();
			timer = null;
		}

		// キーボードの停止
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(findViewById(R.id.jetTableView)
				.getWindowToken(), 0);

		// Data and table view state are saved before the selection is cleared, so the saved state
		// reflects what the user had on screen.
		saveData();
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

	/**
	 * メニューが選択された時に呼び出されるイベントです。
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * キーを押した時のイベントです。
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back with a selection active only clears the selection and returns false; a second Back,
		// with nothing selected, reaches the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (tableView.clearSelection()) {
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_SELECT_MODEL from the model picker, opened by initData in multi-model mode, means
		// a model was chosen, so the data is reset for it.
		if(resultCode == ModelListActivity.RESULT_SELECT_MODEL){
			doInitData();
		} else {
			super.onActivityResult(requestCode,resultCode, data);
		}
	}

	/**
	 * コンテキストメニュー表示時の処理です。
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		Logger.v("activity", "onCreateContextMenu");
		TableView tableView = (TableView) findViewById(R.id.jetTableView);
		tableView.addContextMenuItem(menu);
	}

	/**
	 * アプリケーションからデータを読み込みます。
	 */
	@Override
	protected void loadData() {
		super.loadData();
		DataManager manager = getDataManager();
		BaseApplication app = (BaseApplication) getApplication();

		// An empty version or model name in the loaded data is filled with the current defaults so
		// later writes carry both fields.
		if (getInOutData().getVersion().equals("")) {
			getInOutData().setVersion(getDataVersion());
		}
		if (getInOutData().getModelName().equals("")) {
			getInOutData().setModelName(getDataModelName());
		}
		// If the loaded data belongs to a different model, the connection is dropped before the
		// application switches to that model, so no device link stays open for the old model.
		if (app.isMultiModel() && !app.getModel().equals(injectionSubDataModel.getModel())) {
			disconnectDevice();
			app.setModel(injectionSubDataModel.getModel());
		}

		// タイトル表示の設定
		DataFile file = manager.getCurrentDataFile();
		if (file.getDisplayName() != null && file.getDisplayName().length() > 0) {
			setBarTitle(file.getDisplayName() + " - " + getString(R.string.title_injectionSub));
		} else {				
			setBarTitle(getString(R.string.title_injectionSub));
		}
		
		tableView.invalidate();
	}

	/**
	 * サブメニューを設定します
	 */
	@Override
	protected void addOptionMenuItem(SubMenu submenu) {
		super.addOptionMenuItem(submenu);

		// The third argument is the order value, so items are sorted by it rather than by the
		// order of these calls: chart 0, detail 1, list 2 … disconnect 14.
		submenu.add(Menu.FIRST, R.id.action_graphInjectionSub, 0,
				"chart");
		submenu.add(Menu.FIRST, R.id.action_datalist, 2,
				"list");
		submenu.add(Menu.FIRST, R.id.action_detail,
				1, "detail");
		submenu.add(Menu.FIRST, R.id.action_save_data, 3,
				"savedata");
		submenu.add(Menu.FIRST, R.id.action_init_data, 4,
				"initdata");
		submenu.add(Menu.FIRST, R.id.action_connect_device, 13,
				"connect_device");
		submenu.add(Menu.FIRST, R.id.action_write, 11,
				"write");
		submenu.add(Menu.FIRST, R.id.action_read, 10,
				"read");
		submenu.add(Menu.FIRST, R.id.action_verify, 12,
				"verify");
		submenu.add(Menu.FIRST, R.id.action_disconnect_device, 14,
				"disconnect_device");

		// Loops over every item, including any added by the superclass; the action_device_list
		// case only takes effect if the superclass added that item.
		for (int i = 0; i < submenu.size(); i++) {
			MenuItem item = submenu.getItem(i);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			switch (item.getItemId()) {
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
				new InjectionSubDataManager(this.getApplicationContext(),(BaseApplication) getApplication());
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
			case R.id.action_graphInjectionSub:
				item.setTitle(R.string.action_graph);
				item.setEnabled(true);
				break;
			}
		}
	}

	@Override
	protected DataManager getDataManager() {
		// A new manager is built on each call, so callers get no state kept between calls.
		return new InjectionSubDataManager(this,
				(BaseApplication) getApplication());
	}

	@Override
	protected InOutData getInOutData() {
		return injectionSubDataModel;
	}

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

	@Override
	protected void startToWriteDataToDevice() {
		// Polling is cancelled and the running-position highlight cleared before the transfer so
		// status reads do not share the connection with it.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		injectionSubDataModel.clearRunning();
		super.startToWriteDataToDevice();
	}

	@Override
	protected void startToReadDataFromDevice() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		injectionSubDataModel.clearRunning();
		super.startToReadDataFromDevice();
	}

	@Override
	protected void startToVerifyDataFromDevice() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		injectionSubDataModel.clearRunning();
		super.startToVerifyDataFromDevice();
	}

	@Override
	protected void showDeviceList(){
		// The current device is cleared before connecting so a device is chosen again; the status
		// target keeps executeDeviceCmd from starting a read, write or verify after connecting.
		disconnectDevice();
		setCurrentDevice(null);
		cmdTargetBlutooth = CMD_BLUETOOTH_STATUS;
		startConnectingToDevice();
	}
	
	@Override
	protected void connectDevice() {
		// Orientation is fixed for the connection; the completion handlers and the notice dialogs
		// unfix it when the exchange ends.
		fixScreenOrientation();
		disconnectDevice();
		cmdTargetBlutooth = CMD_BLUETOOTH_STATUS;
		startConnectingToDevice();
	}

	@Override
	protected void disconnectDevice() {
		super.disconnectDevice();
		injectionSubDataModel.clearRunning();
	}

	@Override
	protected void executeDeviceCmd() {
		// Does nothing unless the connection is open. After the superclass step it starts the
		// transfer named by cmdTargetBlutooth and resets it to 0, so a later call does not repeat
		// the transfer; CMD_BLUETOOTH_STATUS matches no branch here.
		if (getBluetoothConnection() != null
				&& getBluetoothConnection().isOpened()) {
			super.executeDeviceCmd();
			hideProgress();

			if (cmdTargetBlutooth == CMD_BLUETOOTH_WRITE) {
				onPrepareWriting();
				cmdTargetBlutooth = 0;
			} else if (cmdTargetBlutooth == CMD_BLUETOOTH_READ) {
				onPrepareReading();
				cmdTargetBlutooth = 0;
			} else if (cmdTargetBlutooth == CMD_BLUETOOTH_VERIFY) {
				writeAfterVerifyFlg = false;
				onPrepareVerifying();
				cmdTargetBlutooth = 0;
			}
		}
	}

	@Override
	protected void sendRequestConnectionCmd() {
		if (getBluetoothConnection() != null
				&& getBluetoothConnection().isOpened()) {
			SocketStringTransmit socketStringTransmit = new SocketStringTransmit(
					getBluetoothConnection());

			// Only the current model is offered to the device in the connection request.
			String[] modelList = new String[1];
			modelList[0] = getModel();
			RequestConnection requestConnection = new RequestConnection(
					socketStringTransmit, this,
					getConnectionSocketNo(), modelList, getMaxAvailableVersion());
			BaseApplication app = (BaseApplication) getApplication();
			// Only a read in multi-model mode may let the device switch the model, because a read
			// replaces the local data anyway; a write or verify must match the current model.
			if(app.isMultiModel() && cmdTargetBlutooth == CMD_BLUETOOTH_READ){
				requestConnection.canChangeModel = true;
			}
			requestConnection.start();
		}
	}

	@Override
	public void onCompleted(AbstractDeviceTransmit transmit) {
		super.onCompleted(transmit);
		Logger.v(LOG_TAG, "onComplete!!");
		
		if (transmit instanceof RequestConnection) {
			// 接続の次にすべきことを担当
			hideProgress();
			RequestConnection request = (RequestConnection)transmit;
			BaseApplication app = (BaseApplication) getApplication();
			// When the device reports another model, the application and data model switch at
			// once, and the pending command runs only after the user dismisses the notice; the
			// return skips the connection status update.
			if(request.modelChanged){
				fixScreenOrientation();
				notice(getString(
						R.string.message_alert_model_changed,
						app.getModelName(),
						app.modelToModelName(request.model)
						) ,new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {

								BaseApplication app = (BaseApplication) getApplication();
								fixScreenOrientation();
								executeDeviceCmd();
							}
						});
				app.setModel(request.model);
				injectionSubDataModel.setModel(request.model);
				setBarTitle(getString(R.string.title_injectionSub));
				return;
			}else{
				executeDeviceCmd();
			}
		} else if (transmit instanceof InjectionWriter) {
			unfixScreenOrientation();
			onInjectionWriten((InjectionWriter) transmit);
			// The flag is set before the verify starts so its result is reported as a completed
			// write.
			writeAfterVerifyFlg = true;
			onPrepareVerifying();
		} else if (transmit instanceof InjectionReader) {
			unfixScreenOrientation();
			onInjectionRead((InjectionReader) transmit);
			// Polling resumes 100 ms after a read or verify, but not while paused, so a finished
			// transfer does not restart polling in the background.
			if (!isPaused()) {
				scheduleToReadDeviceStatus(false);
			}
		} else if (transmit instanceof InjectionVerifyer) {
			unfixScreenOrientation();
			onInjectionVerify((InjectionVerifyer) transmit,true);
			if (!isPaused()) {
				scheduleToReadDeviceStatus(false);
			}
		} else if (transmit instanceof StatusReader) {
			unfixScreenOrientation();
			Logger.v(LOG_TAG, "Status Read!!");
			StatusReader statusReader = (StatusReader) transmit;
			onStatusRead(statusReader);
			if (!isPaused()) {
				// A null timer means polling was stopped by onPause, a transfer start or an error,
				// so no further read is chained.
				if (timer != null) {
					scheduleToReadDeviceStatus(false);
				}
			}
		} else {
			super.onCompleted(transmit);
		}
		showConnectionStatus();
	}

	@Override
	public void onInCompleted(AbstractDeviceTransmit transmit) {
		// Handles a transfer that ended without success; for a verify this reports a mismatch, and
		// any other transfer goes on to onCompleted.
		super.onCompleted(transmit);
		Logger.v(LOG_TAG, "onComplete!!");
		if (transmit instanceof InjectionVerifyer) {
			unfixScreenOrientation();
			onInjectionVerify((InjectionVerifyer) transmit,false);
			if (!isPaused()) {
				scheduleToReadDeviceStatus(false);
			}
			showConnectionStatus();
		}else{
			onCompleted(transmit);
		}
	}

	@Override
	public void onErrored(AbstractDeviceTransmit transmit,
			DeviceTransmitError error) {
		super.onErrored(transmit, error);
		Logger.v(LOG_TAG, "onErrored!!");
		// A failed status read stops polling, clears the running highlight and forgets the current
		// device, so polling does not retry against it.
		if (transmit instanceof StatusReader) {
			StatusReader sdmr = (StatusReader) transmit;
			
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			injectionSubDataModel.clearRunning();
			setCurrentDevice(null);
		}
	}

	@Override
	public void onStatus(AbstractDeviceTransmit transmit, int status) {
		// Forwards the transfer's progress value to the progress bar.
		valueProgress(status);
	}
	
	private void onPrepareWriting() {
		DataManager dataManager = getDataManager();
		DataFile df = dataManager.getCurrentDataFile();
		// The current file's display name is copied into the data as its title so the device
		// stores it with the data.
		getInOutData().setTitle(df.getDisplayName()); 
		showHorizontalProgress(getString(R.string.message_progress_write_to_device));
		valueProgress(0);
		SocketStringTransmit socketStringTransmit = new SocketStringTransmit(
				getBluetoothConnection());
		InjectionWriter writer = new InjectionWriter(socketStringTransmit,
				this, getConnectionSocketNo());
		Logger.v(LOG_TAG, "InjectionWriter start");

		writer.setInjectionData(injectionSubDataModel);
		writer.start();
	}

	private void onPrepareReading() {
		showHorizontalProgress(getString(R.string.message_progress_read_from_device));
		SocketStringTransmit socketStringTransmit = new SocketStringTransmit(
				getBluetoothConnection());
		InjectionReader reader = new InjectionReader(socketStringTransmit, this,
				getConnectionSocketNo());
		Logger.v(LOG_TAG, "InjectionReader start");

		reader.setInjectionData(injectionSubDataModel);
		reader.start();
	}

	private void onPrepareVerifying() {
		showHorizontalProgress(getString(R.string.message_progress_verify_from_device));
		SocketStringTransmit socketStringTransmit = new SocketStringTransmit(
				getBluetoothConnection());
		InjectionVerifyer verifyer = new InjectionVerifyer(socketStringTransmit,
				this, getConnectionSocketNo());
		Logger.v(LOG_TAG, "InjectionVerifyer start");
		verifyer.setInjectionData(injectionSubDataModel, writeAfterVerifyFlg);
		verifyer.start();
	}

	private void onInjectionWriten(InjectionWriter writer) {
		hideProgress();
		Logger.v(LOG_TAG,"onCompleted writing to device.");
		// The saved time reported by the device is kept in the data for later display and saving.
		getInOutData().setSavedTime(writer.getDeviceData().getDeviceSavedTime());
	}

	private void onInjectionRead(InjectionReader reader) {
		hideProgress();
		tableView.setWillNotDraw(false);
		tableView.invalidate();
		
		DataManager dataManager = getDataManager();
		try {
			// The title read from the device becomes the current data name; if that fails the old
			// name is kept and the read data is still saved.
			dataManager.setCurrentDataName(getInOutData().getTitle());
		} catch (IOException e) {
		}
		saveData();

		DataFile file = dataManager.getCurrentDataFile();
		if (file.getDisplayName() != null && file.getDisplayName().length() > 0) {
			setBarTitle(file.getDisplayName() + " - " + getString(R.string.title_injectionSub));
		} else {				
			setBarTitle(getString(R.string.title_injectionSub));
		}
		
		
		Logger.v(LOG_TAG,"onCompleted reading from device.");

		notice(getString(R.string.message_notice_read_completed),new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				unfixScreenOrientation();
			}
		});
	}

	/**
	 * isCompleted is true from onCompleted and false from onInCompleted; false shows the verify
	 * error, and true shows the write message when the verify followed a write, else the verify
	 * message.
	 */
	private void onInjectionVerify(InjectionVerifyer verifyer,boolean isCompleted) {
		hideProgress();
		tableView.setWillNotDraw(false);
		tableView.invalidate();

		if (isCompleted) {
			Logger.v(LOG_TAG,"onCompleted verifying from device.");
			
			if(writeAfterVerifyFlg){
				notice(getString(R.string.message_notice_write_completed),new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						unfixScreenOrientation();
					}
				});
			}else{
				notice(getString(R.string.message_notice_verify_completed),new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						unfixScreenOrientation();
					}
				});
			}
		} else {
			Logger.v(LOG_TAG,"onInCompleted verifying from device.");
			notice(getString(R.string.message_error_verify),new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					unfixScreenOrientation();
				}
			});
		}
	}

	private void onStatusRead(StatusReader reader) {
		RunningStatusAttribute rSA = reader.getRunningStatusAttribute();
		// Marks the table cell the engine is running at, from the scaled throttle position and
		// engine speed the device reported.
		injectionSubDataModel.setRunningAt(rSA.getScaledThrottlePosition(),
				rSA.getScaledEngineSpeed250());
	}

	private TableView.LayoutParams getTableLayoutParams() {
		TableView.LayoutParams layoutParams = new TableView.LayoutParams(this);
		layoutParams.setCellHeightByDpi(30);
		layoutParams.setCellWidthByDpi(65);
		layoutParams.setColumnHeaderWidthByDp(70);
		layoutParams.setTextSizeByDpi(20);

		return layoutParams;
	}

	private void scheduleToReadDeviceStatus(boolean fast) {
		Logger.v(LOG_TAG, "scheduleToReadDeviceStatus");
		// A new non-daemon timer replaces the field on each call; the old one is cancelled, so a
		// second start of polling cannot leave a poll running into a transfer.
		if (timer != null) timer.cancel();
		timer = new Timer(false);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				readStatusFromDevice();
			}
		}, fast? 0 : TIMER_PERIOD);
	}

	/**
	 * タイマを開始します。
	 * 
	 * @param period ステータス読込までの遅延時間（ミリ秒）
	 */
	private void scheduleToReadDeviceStatus(int period) {
		// Replaces any pending read with one due after period milliseconds; onResume passes 500.
		if (timer != null) timer.cancel();
		timer = new Timer(false);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				readStatusFromDevice();
			}
		}, period);
	}

	private void showTimesDialog() {
		final Spinner spinner = new Spinner(this);
		ArrayAdapter<Float> adapter = new ArrayAdapter<Float>(this,
				android.R.layout.simple_spinner_item, times);
		spinner.setAdapter(adapter);
		// The values rise from 0.5 to 2.0 in steps of 0.1, so the binary search finds 1.0 at index
		// 5 and the spinner starts at no change.
		spinner.setSelection(Arrays.binarySearch(times, (float) 1.0));

		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.title_times).setView(spinner)
				.setPositiveButton(getResources().getString(R.string.action_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Object s = spinner.getSelectedItem();
								tableView.setValue(s, new CellValueConverter() {
									@Override
									public Object convert(Object currentValue,
											Object with) {
										// Multiplies the cell value by the chosen factor and
										// truncates, e.g. 37 with 1.3 gives 48; a cell value that
										// is not a whole number, such as "12.5", gives 0.
										Object result;
										try {
											int curVal = Integer
													.valueOf(currentValue
															.toString());
											float timing = Float.valueOf(with
													.toString());
											result = (int) (curVal * timing);
										} catch (Exception e) {
											result = 0;
										}
										return result;
									}

								});
								closeContextMenu();
							}
						})
				.setNegativeButton(getResources().getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						closeContextMenu();
					}
				}).show();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		String action = "";
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			action = "ACTION_DOWN";
			break;
		case MotionEvent.ACTION_MOVE:
			action = "ACTION_MOVE";
			break;
		case MotionEvent.ACTION_UP:
			action = "ACTION_UP";
			break;
		case MotionEvent.ACTION_CANCEL:
			action = "ACTION_CANCEL";
			break;
		default:
			break;
		}
		Logger.v("activity - MotionEvent",
				"action = " + action + ", x = " + String.valueOf(event.getX())
						+ ", y = " + String.valueOf(event.getY()));
		// Only logs the touch and returns false, so the event is not consumed.
		return false;
	}

	public void saveScaleFactor(float factor) {
		BaseApplication app = (BaseApplication) getApplication();
		// View state is kept on the application object so it outlives this activity and is read
		// back in onCreate.
		app.scaleFactorOfSheet = factor;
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
		// Returns a new empty set when nothing was saved, so the table never gets null.
		return (app.selectedSetOnSheet != null) ? app.selectedSetOnSheet
				: new HashSet<TableView.Selected>();
	}

	public void saveIncOrDec(Integer value) {
		BaseApplication app = (BaseApplication) getApplication();
		app.applicationStatus.incOrDecValue = value;
	}

	public Integer getIncOrDec() {
		BaseApplication app = (BaseApplication) getApplication();
		return app.applicationStatus.incOrDecValue;
	}
	
	/**
	 * DataManagerから取得したデータの初期化です。
	 */
	@Override
	protected void initData() {
		BaseApplication app = (BaseApplication) getApplication();

		// In multi-model mode the link is dropped and a model is picked first, and
		// onActivityResult resets the data after the choice; otherwise the user confirms before
		// the reset.
		if(app.isMultiModel()){
			disconnectDevice();
			Intent intent = new Intent(this, ModelListActivity.class);
			startActivityForResult(intent,0);
		}else{
	    	String mag = getString(R.string.message_confirm_init_data);
	    	new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(R.string.title_confirm_delete)
			.setMessage(mag)
			.setPositiveButton(getResources().getString(R.string.action_ok), 
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					doInitData();
				}
			})
			.setNegativeButton(getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.show();
		}
	}
	
	protected void doInitData(){
		
		DataManager dataManager = getDataManager();
		BaseApplication app = (BaseApplication) getApplication();
		try {
			dataManager.setCurrentDataName(DataManager.DEFAULT_DATA);
		} catch (IOException e) {
		}

    	// The model is read before the data is reloaded and set back on both the data model and
    	// the application, so the reset keeps the chosen model.
    	String model = app.getModel();
        
		super.loadData();
		injectionSubDataModel.setModel(model);
		app.setModel(model);
		// The header is reset to the current version and model name with an empty saved time,
		// title and comment, as for new data.
		getInOutData().setVersion(getDataVersion());
		getInOutData().setSavedTime("");
		getInOutData().setModelName(getDataModelName());
		getInOutData().setTitle("");
		getInOutData().setComment("");

		if(app.isMultiModel()){
			setBarTitle(getString(R.string.title_injectionSub));
		}
		
		tableView.requestDraw();
	}
}
