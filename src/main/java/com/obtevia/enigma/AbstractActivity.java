/*
 * Base screen for the app's activities: it builds the shared action-bar menu, turns menu choices
 * into screen changes, save and load operations and device exchanges, and runs the Bluetooth link
 * to the device together with its connect and disconnect requests. A device operation always
 * starts in startConnectingToDevice, which either asks for a device, connects, or runs the pending
 * command. A successful connect leads to onConnected, then a RequestConnection, then onCompleted,
 * onIgnoreMode or onErrored. Connection, device, socket number, pause flag and device parameters
 * live on the BaseApplication object, so every screen sees the same link. Subclasses supply the
 * DataManager, the InOutData, the device command codes and the option submenu items.
 */
package com.obtevia.enigma;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.View;
import android.view.WindowManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.obtevia.android.bluetooth.BluetoothCallback;
import com.obtevia.android.bluetooth.BluetoothConnection;
import com.obtevia.android.net.SocketConnectCallback;
import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.android.util.DeviceUtils;
import com.obtevia.android.widget.BluetoothListDialog;
import com.obtevia.android.widget.SaveDialog;
import com.obtevia.enigma.device.AbstractDeviceTransmit;
import com.obtevia.enigma.device.DeviceTransmitCallback;
import com.obtevia.enigma.device.DeviceTransmitError;
import com.obtevia.enigma.device.RequestConnection;
import com.obtevia.enigma.device.RequestDisconnection;
import com.obtevia.enigma.device.StatusReader;
import com.obtevia.enigma.device.entity.DeviceParameters;
import com.obtevia.enigma.entity.TemperatureConstant;
import com.obtevia.enigma.io.DataFile;
import com.obtevia.enigma.io.DataManager;
import com.obtevia.enigma.io.InOutData;
import com.obtevia.enigma.model.IgnitionFullDataModel;
import com.obtevia.enigma.model.IgnitionSubDataModel;
import com.obtevia.enigma.model.InjectionDataModel;
import com.obtevia.enigma.model.InjectionSubDataModel;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;

/**
 * 各Activityの基底クラス.
 * <p>
 * アクティビティの表示/非表示をまたいで扱うデータはBaseApplicationを通して保存
 */
public abstract class AbstractActivity extends SherlockActivity
        implements BluetoothCallback,
        SocketConnectCallback, DeviceTransmitCallback, SaveDialog.Callback,
        BluetoothListDialog.Callback {

    /**
     * ログラベル
     */
    private static final String LOG_TAG = "AbstractActivity";

    /**
     * 処理状態：接続要求
     */
    static final int CMD_BLUETOOTH_REQUEST = 1;

    /**
     * 処理状態：書き込み
     */
    static final int CMD_BLUETOOTH_WRITE = 2;

    /**
     * 処理状態：読み込み（データテーブル）
     */
    static final int CMD_BLUETOOTH_READ = 3;

    /**
     * 処理状態：書き込み(パラメータ)
     */
    static final int CMD_BLUETOOTH_WRITE_PARAMETERS = 4;

    /**
     * 処理状態：読み込み（パラメータ）
     */
    static final int CMD_BLUETOOTH_READ_PARAMETERS = 5;

    /**
     * 処理状態：書き込み(ポンプ特性)
     */
    static final int CMD_BLUETOOTH_WRITE_PUMP = 6;

    /**
     * 処理状態：読み込み（ポンプ特性）
     */
    static final int CMD_BLUETOOTH_READ_PUMP = 7;

    /**
     * 処理状態：ベリファイ
     */
    static final int CMD_BLUETOOTH_VERIFY = 8;

    /**
     * 処理状態：ベリファイ(パラメータ)
     */
    static final int CMD_BLUETOOTH_VERIFY_PARAMETERS = 9;

    /**
     * 処理状態：ベリファイ(ポンプ特性)
     */
    static final int CMD_BLUETOOTH_VERIFY_PUMP = 10;

    /**
     * 処理状態：接続確認
     */
    static final int CMD_BLUETOOTH_STATUS = 11;

    /**
     * 処理状態
     */
    int cmdTargetBlutooth;

    /**
     * ハンドラ.
     */
    protected Handler mHandler = new Handler();

    /**
     * データモデル
     */
    InjectionDataModel dataModel;

    /**
     * 噴射生データモデル
     */
    InjectionSubDataModel injectionSubDataModel;

    /**
     * 点火生データモデル
     */
    IgnitionSubDataModel ignitionSubDataModel;

    /**
     * 点火RAWデータモデル
     */
    IgnitionFullDataModel ignitionFullDataModel;

    /**
     * デバイスのステータス参照クラス
     */
    StatusReader statusReader;

    /**
     * 入力・出力
     */
    protected InOutMode inOutMode;

    /**
     * バージョン
     */
    protected String version;

    /**
     * 動作モード（リード or ライト).
     */
    enum InOutMode {
        /**
         * onWrite is set only by startToWriteDataToDevice; both read and verify set onRead, so the
         * mode alone does not separate a read from a verify, and cmdTargetBlutooth must be checked
         * for that.
         */
        onWrite, onRead
    }

    /**
     * プログレスダイアログ
     */
    private ProgressDialog progressDialog;

    /**
     * プログラム日付
     */
    protected static String programDate;

    /**
     * メニュー
     */
    protected Menu menu;

    /**
     * Fragment that shows the licence text bundled in assets; static, as the fragment manager
     * requires, and dismissed in its own onPause instead of being kept across a pause.
     */
    @SuppressLint("ValidFragment")
    public static class displayLicenceDialogFragment extends DialogFragment {

        /**
         * ダイアログ生成
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Lines are collected into one string, each followed by a newline, so a file of two
            // lines "a" and "b" gives "a\nb\n".
            AssetManager assetManager = getResources().getAssets();
            InputStream is = null;
            BufferedReader br = null;
            String text = "";
            try {
                // ライセンスファイルのオープン
                is = assetManager.open("licence/actionbarsherlock.txt");
                // The reader uses the platform default charset, because InputStreamReader is built
                // without one.
                br = new BufferedReader(new InputStreamReader(is));
                String str;
                // readLine returns null at end of stream, which ends the loop; the line
                // terminators it strips are put back as "\n" below.
                while ((str = br.readLine()) != null) {
                    text = text + str + "\n";
                }

            } catch (Throwable e) {
                // If opening or reading throws an exception, the stream is closed and the
                // exception is swallowed right here, so the dialog still opens with the lines read
                // so far, or with an empty message if nothing was read.
                try {
                    if (is != null) {
                        is.close();
                    }
                    if (br != null) {
                        is.close();
                    }
                    throw e;
                } catch (Exception ee) {
                    // 読み込めた分のテキストで処理を継続
                }
            } finally {
                // Runs on both success and failure; a failed close is ignored so that building the
                // dialog always goes ahead.
                try {
                    if (is != null) {
                        is.close();
                    }
                    if (br != null) {
                        is.close();
                    }
                } catch (Exception e) {
                    // ここに入っても処理を継続
                }
            }

            // The message is the whole licence text; the close button has a null listener, so
            // pressing it only dismisses the dialog.
            AlertDialog.Builder alert_dialog = new AlertDialog.Builder(
                    getActivity());
            alert_dialog
                    .setTitle(R.string.title_licence)
                    .setMessage(text)
                    .setPositiveButton(getString(R.string.action_close), null);

            return alert_dialog.create();

        }

        @Override
        public void onPause() {
            super.onPause();
            // Dismissing on pause means the dialog has to be opened again from the menu after the
            // app comes back to the front.
            dismiss();
        }

    }

    /**
     * アクティビティ作成
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs in every subclass before its own setup; the Sherlock theme and standard navigation
        // mode give all screens the same action bar.
        Logger.v(LOG_TAG, "onCreate");

        super.onCreate(savedInstanceState);
        setTheme(R.style.Theme_Sherlock);

        // getSupportActionBar comes from the ActionBarSherlock base class, so this works on
        // platforms without a native action bar.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }

    /**
     * アプリケーション復旧時
     */
    @Override
    protected void onResume() {

        // The pause flag is kept on the Application object, so any code that checks isPaused sees
        // false again before the screen redraws.
        setPaused(false);
        super.onResume();

        // Forces onCreateOptionsMenu to run again, so enabled states that depend on the selected
        // model and on trial status match what changed while this screen was in the background.
        invalidateOptionsMenu();

        // Refreshes the subtitle and logo because another screen may have connected or
        // disconnected the shared link in the meantime.
        showConnectionStatus();
    }

    /**
     * アプリケーション停止時.
     */
    @Override
    protected void onPause() {
        // Cancelling the status reader stops a running status poll for this screen; the reader is
        // only created by readStatusFromDevice.
        setPaused(true);
        if (statusReader != null) {
            statusReader.setCanceled(true);
        }
        Logger.v(LOG_TAG, "onPause - paused - " + isPaused());

        // The progress dialog belongs to this window, so it is closed before the activity leaves
        // the front, and the reference is cleared.
        hideProgress();

        // ソフトキーボードを非表示にする
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The application status, which a screen stores before calling this, is saved on every
        // pause, because Android ends a process without calling Application.onTerminate.
        try (FileOutputStream fos = openFileOutput("application_status.ser", MODE_PRIVATE);
             ObjectOutputStream oos = new ObjectOutputStream(fos)) {
            oos.writeObject(((BaseApplication) getApplication()).applicationStatus);
        } catch (Exception ex) {
            Logger.e(LOG_TAG, "Error", ex);
        }

        // 直前のアクティビティを保存しておく
        setPrevActivityClass(getClass());
        // prevActivityClass is set just above, so the next screen can read which activity was on
        // screen before it.
        super.onPause();

    }

    /**
     * WindowsFocus処理
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * アクティビティ破棄
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * オプションメニューの作成
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The menu is kept in a field because addMenuItem and its helpers work on this.menu
        // instead of taking it as a parameter.
        this.menu = menu;

        addMenuItem();

        return true;
    }

    /**
     * アクティビティからの戻り値を取得
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Handles results from screens started with startActivityIfNeeded(intent, 0); a request
        // code of 0 is what lets results come back here.
        Logger.v(LOG_TAG, "onActivityResult :resultCode = " + resultCode);

        // RESULT_FIRST_USER is treated as "a device was chosen"; data must then carry an "address"
        // extra, because it is read without a null check.
        if (resultCode == Activity.RESULT_FIRST_USER) {
            String address = data.getExtras().getString("address");

            // The connection is created lazily and is shared through the Application, so it is
            // created once here and then reused by other screens.
            if (getBluetoothConnection() == null) {
                setBluetoothConneciton(new BluetoothConnection(this));
                getBluetoothConnection().setCallback(this);
                getBluetoothConnection().setConnectCallback(this);
            }

            // Resolves the address to a BluetoothDevice through the connection and stores it as
            // the app-wide current device before connecting.
            setCurrentDevice(getBluetoothConnection().getDevice(address));

            // The spinner stays up until a callback such as onCompleted, onErrored or
            // onFailedToOpenConnection calls hideProgress.
            showProgress(getString(R.string.message_progress_connection_device));
            getBluetoothConnection().connect(getCurrentDevice());
        }
    }

    /**
     * アンドロイドオプション item 追加
     */
    protected Menu addMenuItem() {
        // add menu item
        menu.add(Menu.NONE, R.id.action_sheet, 1, "sheet");
        // Item order values 1 to 5 fix the order in the action bar: sheet, chart, meter, then the
        // option and setting submenus.
        menu.add(Menu.NONE, R.id.action_chart, 2, "chart");
        menu.add(Menu.NONE, R.id.action_meter, 3, "meter");
        menu.addSubMenu(Menu.NONE, R.id.action_option, 4, "option");
        menu.addSubMenu(Menu.NONE, R.id.action_settings, 5, "setting");

        // Screens that need a vehicle model are enabled only once BaseApplication has one; a null
        // model disables them.
        Boolean model_select = true;

        BaseApplication app = (BaseApplication) getApplication();
        model_select = (app.getModel() != null) ? true : false;

        // Every top-level item is forced to always show in the action bar, never in the overflow
        // menu.
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            MenuItem item = menu.getItem(i);

            switch (item.getItemId()) {
                // toSheet//
                case R.id.action_sheet:
                    // The sheet entry is disabled on the sheet screen itself, so the user cannot
                    // reopen the screen they are on.
                    item.setEnabled(model_select);
                    item.setIcon(R.drawable.matrix);

                    // Sheetアクティビティ中の場合は無効
                    if (getClass().equals(SheetActivity.class)) {
                        item.setEnabled(false);
                    }
                    // Alpha 255 draws the icon at full strength and 100 dims it, so the icon looks
                    // disabled when no model is selected.
                    item.getIcon().setAlpha(model_select ? 255 : 100);
                    break;

                // toChart//
                case R.id.action_chart:
                    item.setEnabled(model_select);
                    if (getClass().equals(ChartActivity.class)) {
                    }

                    item.setIcon(R.drawable.graph);
                    item.setTitle(R.string.action_chart);
                    item.getIcon().setAlpha(model_select ? 255 : 100);
                    break;

                // toMeter//
                case R.id.action_meter:
                    // Meter does not depend on the model; it is disabled only while MeterActivity
                    // is the current screen.
                    if (getClass().equals(MeterActivity.class)) {
                        item.setEnabled(false);
                    }
                    item.setIcon(R.drawable.gauge);
                    item.setTitle(R.string.action_meter);
                    break;

                // The option submenu starts empty and is filled by the subclass through
                // addOptionMenuItem; the base version adds nothing.
                case R.id.action_option:
                    item.setTitle(R.string.action_option);
                    item.setIcon(R.drawable.inout);
                    SubMenu optionSubMenu = item.getSubMenu();
                    addOptionMenuItem(optionSubMenu);
                    break;

                // The settings submenu is built by addSettingMenuItem, which subclasses may
                // extend.
                case R.id.action_settings:
                    item.setTitle(R.string.action_settings);
                    item.setIcon(android.R.drawable.ic_menu_manage);
                    SubMenu settingSubMenu = item.getSubMenu();
                    addSettingMenuItem(settingSubMenu);
                    break;
                default:
                    break;
            }
        }

        // Runs last so the trial restrictions override whatever the switch above enabled in the
        // option submenu.
        setDisableToMenuItemIfTrial(menu);

        return menu;

    }

    /**
     * オプションアイテム追加
     */
    protected void addOptionMenuItem(SubMenu optionSubMenu) {

    }

    /**
     * 設定メニュー追加
     *
     * @param settingSubMenu サブメニュー
     */
    protected void addSettingMenuItem(SubMenu settingSubMenu) {
        // アクションバーに追加
        settingSubMenu
                .add(1, R.id.action_limiter_setting, 1, "limiter");
        // Items are added with English placeholder titles; the loop below replaces each title with
        // its string resource.
        settingSubMenu
                .add(1, R.id.action_tps_setting, 2, "tps");
        settingSubMenu.add(1, R.id.action_pump, 3, "pump");
        settingSubMenu.add(1, R.id.action_injectionSub, 3, "injectionSub");
        settingSubMenu.add(1, R.id.action_ignitionSub, 3, "ignitionSub");
        settingSubMenu.add(1, R.id.action_ignitionFull, 3, "ignitionFull");

        settingSubMenu.add(1, R.id.action_select_model, 4,
                "select");

        BaseApplication app = (BaseApplication) getApplication();
        // The map item is added only when the app supports several models; it shares order 4 with
        // the select item and uses group 4.
        if (app.isMultiModel()) { // マルチモデル対応
            settingSubMenu
                    .add(4, R.id.action_map, 4, "map");
        }

        // Licence uses order 6, so it sorts after the other setting items.
        settingSubMenu.add(1, R.id.action_licence, 6,
                "Licence");

        Boolean model_select = true;

        // Like addMenuItem, a null model disables every setting item that edits model-specific
        // data.
        model_select = (app.getModel() != null) ? true : false;

        for (int i = 0; i < settingSubMenu.size(); i++) {
            MenuItem item = settingSubMenu.getItem(i);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            // Model selection and the licence stay enabled whatever the state, so the user can
            // always pick a model or read the licence.
            switch (item.getItemId()) {
                case R.id.action_tps_setting:
                    item.setTitle(R.string.action_tps_setting);
                    item.setEnabled(model_select);
                    break;

                case R.id.action_limiter_setting:
                    item.setTitle(R.string.action_limiter_setting);
                    item.setEnabled(model_select);
                    break;

                case R.id.action_pump:
                    item.setTitle(R.string.action_pump);
                    item.setEnabled(model_select);
                    break;

                case R.id.action_injectionSub:
                    item.setTitle(R.string.title_injectionSub);
                    item.setEnabled(model_select);
                    break;

                case R.id.action_ignitionSub:
                    item.setTitle(R.string.title_ignitionSub);
                    item.setEnabled(model_select);
                    break;

                case R.id.action_ignitionFull:
                    item.setTitle(R.string.title_ignitionFull);
                    item.setEnabled(model_select);
                    break;

                case R.id.action_mode_setting:
                    item.setTitle(R.string.action_mode_setting);
                    item.setEnabled(model_select);
                    break;

                case R.id.action_select_model:
                    item.setTitle(R.string.action_model_select);
                    item.setEnabled(true);
                    break;

                case R.id.action_licence:
                    item.setTitle(R.string.action_licence);
                    item.setEnabled(true);
                    break;

                case R.id.action_map:
                    item.setTitle(R.string.action_map);
                    item.setEnabled(model_select);
                    break;

            }

        }
    }

    /**
     * アイテム選択.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every selection returns true, including unknown ids, so no item is passed on to other
        // handlers.
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button closes this screen and returns to whatever screen is below it.
                finish();
                break;
            case R.id.action_sheet:
                toSheet();
                break;
            case R.id.action_chart:
                toChart();
                break;
            case R.id.action_meter:
                toMeter();
                break;
            case R.id.action_option:
                // Tapping a submenu header only refreshes the states of its children before the
                // submenu opens; it does not navigate.
                updateOptionMenuStatus(item.getSubMenu());
                break;
            case R.id.action_device_list:
                showDeviceList();
                break;
            case R.id.action_connect_device:
                connectDevice();
                break;
            case R.id.action_disconnect_device:
                disconnectDevice();
                break;
            case R.id.action_tps_setting:
                toTpsSetting();
                break;
            case R.id.action_limiter_setting:
                toLimiterSetting();
                break;
            case R.id.action_pump:
                toPumpSetting();
                break;
            case R.id.action_injectionSub:
                toInjectionSub();
                break;
            case R.id.action_ignitionSub:
                toIgnitionSub();
                break;
            case R.id.action_ignitionFull:
                toIgnitionFull();
                break;
            case R.id.action_mode_setting:
                toModeChange();
                break;
            case R.id.action_select_model:
                toSelectModel();
                break;

            case R.id.action_licence:

                // A new fragment is created every time, each showing the licence text read from
                // assets.
                DialogFragment newFragment = new displayLicenceDialogFragment();
                newFragment.show(getFragmentManager(), "Licence");

                break;

            case R.id.action_map:

                toChangeMap();

                break;

            case R.id.action_save_data:
                fixData();
                break;
            case R.id.action_init_data:
                initData();
                break;
            case R.id.action_write:
                startToWriteDataToDevice();
                break;
            case R.id.action_read:
                startToReadDataFromDevice();
                break;
            case R.id.action_verify:
                startToVerifyDataFromDevice();
                break;
            case R.id.action_datalist:
                toDataList();
                break;
            case R.id.action_detail:
                toDataDetail();
                break;
            case R.id.action_graphInjectionSub:
                toGraph(this.injectionSubDataModel);
                break;
            case R.id.action_graphIgnitionSub:
                toGraph(this.ignitionSubDataModel);
                break;
            case R.id.action_graphIgnitionFull:
                toGraph(this.ignitionFullDataModel);
                break;
            case R.id.action_dwelladjust:
                toDwell(this.ignitionSubDataModel);
                break;
            case R.id.action_dwellSetting:
                toDwell(this.ignitionFullDataModel);
                break;
            case R.id.action_settings:
                updateSettingMenuStatus(item.getSubMenu());
                break;

            case R.id.action_to_celsius:
                toCelsius();
                break;

            case R.id.action_to_fahrenheit:
                toFahrenheit();
                break;

            default:
                break;
        }

        // Returning true marks the item as handled.
        return true;
    }

    /**
     * コンテキストメニューを作成して返す.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu,
                                    View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

    }

    /**
     * デバイス選択時のイベントフック.
     */
    @Override
    public void onDeviceSelected(BluetoothDevice selectedSevice) {

        // Called by BluetoothListDialog once the user picks a device.
        Logger.v(LOG_TAG, "onDeviceSelected");

        // The connection may have been cleared by a disconnect or an error, so it is created again
        // and its callbacks are pointed back at this activity.
        if (getBluetoothConnection() == null) {
            setBluetoothConneciton(new BluetoothConnection(this));
            getBluetoothConnection().setCallback(this);
            getBluetoothConnection().setConnectCallback(this);
        }

        // The orientation is locked and the spinner shown before the connection starts, so a
        // rotation during the exchange does not recreate the activity.
        fixScreenOrientation();

        showProgress(getString(R.string.message_progress_connection_device));

        setCurrentDevice(selectedSevice);

        // ハンドラ経由でconnect
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Posted to the handler so the connect call runs after the dialog callback returns
                // and after the orientation lock posted just before it.
                getBluetoothConnection().connect(getCurrentDevice());
            }
        });

    }

    /**
     * 名前を付けて保存 on save dialog
     */
    @Override
    public void onClickSaveAs(SaveDialog dialog, String name) {
        // The subclass must supply a DataManager, because the base getDataManager returns null and
        // it is dereferenced without a check.
        DataManager dataManager = getDataManager();
        try {

            Logger.v(LOG_TAG, "save as " + name);

            // Names must be unique: an existing name only shows an alert and nothing is written.
            if (dataManager.isExistWithName(name)) {
                alert(getString(R.string.message_alert_not_uniq_data_name));
            } else {
                // The working data is written first, then stored under the new name, then made the
                // current name, so the saved copy matches what is on screen.
                dataManager.writeCurrentData(getInOutData());
                dataManager.fixCurrentData(name);
                dataManager.setCurrentDataName(name);

                setBarTitle(name);

                notice(getString(R.string.message_notice_save_data_completed));
            }
        } catch (Exception ex) {
            Logger.e("Activity", "failed in writing current data", ex);
            error(getString(R.string.message_error_save));
        }

    }

    /**
     * on clicked overwrite button on save dialog
     */
    @Override
    public void onClickOverwrite(SaveDialog dialog) {
        Logger.v(LOG_TAG, "overwrite ");
        // Overwrites the current named data: the working data is written and then stored under the
        // existing name, without a name check.
        DataManager dataManager = getDataManager();
        try {
            // Any exception from writing or storing is logged and shown as a save error dialog;
            // the current name is left as it was.
            dataManager.writeCurrentData(getInOutData());
            dataManager.fixCurrentData();

            notice(getString(R.string.message_notice_save_data_completed));
        } catch (Exception ex) {
            Logger.e("Activity", "failed in writing current data", ex);
            error(getString(R.string.message_error_save));
        }
    }

    /**
     * load data from disk
     */
    protected void loadData() {
        // Reads the current data into the tables supplied by getInOutData, then sets the bar title
        // from the file's display name.
        DataManager dataManager = getDataManager();
        try {
            dataManager.readCurrentData(getInOutData());

            DataFile file = dataManager.getCurrentDataFile();

            // A null or zero-length display name falls back to the injection title string.
            if (file.getDisplayName() != null && file.getDisplayName().length() > 0) {
                setBarTitle(file.getDisplayName());
            } else {
                setBarTitle(getString(R.string.title_injection));
            }

        } catch (Exception e) {
            // A load failure is only logged, with no dialog, and the tables keep whatever
            // readCurrentData managed to fill.
            Logger.e("Activity", "failed in reading current data", e);
        }
    }

    /**
     * save data
     */
    protected void saveData() {
        // Writes the working data without storing it under a name; unlike onClickSaveAs, the name
        // and title are left unchanged.
        DataManager dataManager = getDataManager();
        try {
            dataManager.writeCurrentData(getInOutData());
        } catch (Exception ex) {
            Logger.e("Activity", "failed in writing current data", ex);
            error(getString(R.string.message_error_save));
        }
    }

    /**
     * to chart activity
     */
    private void toChart() {
        // startActivityIfNeeded with request code 0 starts the chart screen and lets it send a
        // result back to onActivityResult.
        clearBeforeChangeActivity();
        Intent intent = new Intent(this, ChartActivity.class);
        startActivityIfNeeded(intent, 0);
    }

    /**
     * to graph activity
     */
    private void toGraph(InjectionDataModel dataModel) {
        // The model passed in must not be null, because its data type is read at once;
        // onOptionsItemSelected passes one of the three sub or full model fields.
        clearBeforeChangeActivity();
        Intent intent = new Intent(this, GraphActivity.class);
        // Sends the data type, the calling activity's class and the DataManager's class, so the
        // target screen can work on the same data as this screen.
        intent.putExtra("datatype", dataModel.getDataType());
        intent.putExtra("SrcActivity", getClass());
        intent.putExtra("DataManager", getDataManager().getClass());
        startActivityIfNeeded(intent, 0);
    }

    /**
     * to Dwell activity
     */
    private void toDwell(InjectionDataModel dataModel) {
        // Same extras as toGraph, so the dwell screen gets the data type, the calling screen and
        // the DataManager class.
        clearBeforeChangeActivity();
        Intent intent = new Intent(this, DwellActivity.class);
        intent.putExtra("datatype", dataModel.getDataType());
        intent.putExtra("SrcActivity", getClass());
        intent.putExtra("DataManager", getDataManager().getClass());
        startActivityIfNeeded(intent, 0);
    }

    /**
     * to meter activity
     */
    private void toMeter() {
        // NEW_TASK with CLEAR_TOP brings an existing meter screen to the front and finishes the
        // screens above it, instead of stacking another copy.
        clearBeforeChangeActivity();
        Intent intent = new Intent(this, MeterActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityIfNeeded(intent, 0);
    }

    /**
     * to sheet activity
     */
    protected void toSheet() {
        // Starts the sheet screen with the default launch flags.
        clearBeforeChangeActivity();
        Intent intent = new Intent(this, SheetActivity.class);
        startActivityIfNeeded(intent, 0);
    }

    /**
     * 噴射マップ activity
     */
    protected void toInjectionSub() {
        // Uses the same NEW_TASK and CLEAR_TOP flags as the meter, so returning to the injection
        // map reuses an instance already in the task.
        clearBeforeChangeActivity();
        Intent intent = new Intent(this, InjectionSubActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityIfNeeded(intent, 0);
    }

    /**
     * 点火マップ activity
     */
    protected void toIgnitionSub() {
        clearBeforeChangeActivity();
        Intent intent = new Intent(this, IgnitionSubActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityIfNeeded(intent, 0);
    }

    /**
     * RAW点火マップ activity
     */
    protected void toIgnitionFull() {
        clearBeforeChangeActivity();
        Intent intent = new Intent(this, IgnitionFullActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityIfNeeded(intent, 0);
    }

    /**
     * to data list activity
     */
    protected void toDataList() {
        // Passes the calling screen and its DataManager class so the list screen opens data from
        // the same store.
        clearBeforeChangeActivity();
        Intent intent = new Intent(this, DataListActivity.class);

        intent.putExtra("SrcActivity", getClass());
        intent.putExtra("DataManager", getDataManager().getClass());

        startActivityIfNeeded(intent, 0);
    }

    /**
     * to data detail activity
     */
    protected void toDataDetail() {
        // Starts the detail screen with the same source extras as the data list.
        Intent intent = new Intent(this, DataDetailActivity.class);

        intent.putExtra("SrcActivity", getClass());
        intent.putExtra("DataManager", getDataManager().getClass());

        startActivityIfNeeded(intent, 0);
    }

    /**
     * to map detail activity
     */
    protected void toMapDetail() {

        Intent intent = new Intent(this, MapDetailActivity.class);

        intent.putExtra("SrcActivity", getClass());
        intent.putExtra("DataManager", getDataManager().getClass());

        startActivityIfNeeded(intent, 0);
    }

    protected void toChangeMap() {

        // Opens the model map list without extras, so the list screen gets no source or
        // DataManager information.
        clearBeforeChangeActivity();

        Intent intent = new Intent(this, MapListActivity.class);

        startActivityIfNeeded(intent, 0);
    }

    /**
     * イニシャルデータ
     */
    protected void initData() {

    }

    /**
     * get data manager.
     */
    protected DataManager getDataManager() {
        // Base returns null; screens that offer save, load, data list, graph or dwell must
        // override it, because those paths dereference the result.
        return null;
    }

    /**
     * 各種テーブルの取得.
     */
    protected InOutData getInOutData() {
        // Base returns null; save and load paths pass this straight to the DataManager, so
        // subclasses using them must return their tables.
        return null;
    }

    /**
     * デバイス読み込み時の処理状態
     */
    protected int getDeviceReadCMD() {
        // Base command for a read is the plain connection request; subclasses return a
        // table-specific CMD_ value to say what executeDeviceCmd should do.
        return CMD_BLUETOOTH_REQUEST;
    }

    /**
     * Base command for a write; startToWriteDataToDevice stores this in cmdTargetBlutooth before
     * connecting.
     */
    protected int getDeviceWriteCMD() {
        return CMD_BLUETOOTH_REQUEST;
    }

    /**
     * Base command for a verify, stored in cmdTargetBlutooth by startToVerifyDataFromDevice.
     */
    protected int getDeviceVerifyCMD() {
        return CMD_BLUETOOTH_REQUEST;
    }

    /**
     * fix data
     */
    private void fixData() {
        // The DataManager is needed here only to read the current data name; the dialog calls back
        // into onClickSaveAs or onClickOverwrite.
        final DataManager dataManager = getDataManager();
        SaveDialog dialog = SaveDialog.getDialog(this);
        dialog.setCallback(this);

        // The data named "default" cannot be overwritten, so only the name input is offered; any
        // other name gets the full dialog with an overwrite choice.
        if (DataManager.DEFAULT_DATA.equals(dataManager.getCurrentDataName())) {
            dialog.setCanOverwrite(false);
            dialog.showTextInputDialog();
        } else {
            dialog.show();
        }

    }

    /**
     * TPS設定画面
     */
    private void toTpsSetting() {
        // Clears the shared device parameters before starting, so the TPS screen does not find
        // parameters left by an earlier screen.
        Logger.v(LOG_TAG, "toTpsSetting");
        clearBeforeChangeActivity();
        // startActivity is used here instead of startActivityIfNeeded, so no result comes back to
        // onActivityResult.
        setDeviceParameters(null);
        Intent intent = new Intent(this, TpsSettingActivity.class);

        startActivity(intent);
    }

    /**
     * リミッター設定画面
     */
    private void toLimiterSetting() {
        Logger.v(LOG_TAG, "toLimiterSetting");

        clearBeforeChangeActivity();
        // Clears the shared device parameters for the same reason as toTpsSetting.
        setDeviceParameters(null);
        Intent intent = new Intent(this, LimiterSettingActivity.class);

        startActivity(intent);
    }

    /**
     * Pump設定画面
     */
    protected void toPumpSetting() {

        // The device parameters are not cleared here, unlike the TPS and limiter screens.
        Logger.v(LOG_TAG, "toPumpSetting");

        clearBeforeChangeActivity();
        Intent intent = new Intent(this, PumpSettingActivity.class);

        startActivity(intent);
    }

    /**
     * モード変更 Activity.
     */
    protected void toModeChange() {

        Logger.v(LOG_TAG, "toModeChange");

        clearBeforeChangeActivity();
        Intent intent = new Intent(this, ModeChangeActivity.class);

        startActivity(intent);
    }

    /**
     * 車種変更Activity.
     */
    protected void toSelectModel() {

        Logger.v(LOG_TAG, "toSelectModel");

        // The connection request sends the current model code, so the link is closed before the
        // model can change and must be opened again afterwards.
        disconnectDevice();
        clearBeforeChangeActivity();
        // Only an application with a model list (the purchasable models) can fill ListSelectActivity;
        // the others pick a maker, then a model, in ModelListActivity.
        BaseApplication app = (BaseApplication) getApplication();
        Intent intent = new Intent(this, app.listModel() != null ? ListSelectActivity.class : ModelListActivity.class);

        startActivityIfNeeded(intent, 0);
    }

    /**
     * 接続切断
     */
    protected void disconnectDevice() {
        // The disconnection request is sent only while the link is open, and before disconnect
        // closes it, because the request needs the open socket.
        if (getBluetoothConnection() != null
                && getBluetoothConnection().isOpened()) {
            sendRequestDisconnectionCmd();
            getBluetoothConnection().disconnect();
        }

        // Clearing the connection, device and reading flag on the Application makes every screen
        // see the link as closed, even if it was never open.
        setBluetoothConneciton(null);

        setCurrentDevice(null);
        setReadingStatus(false);

        showConnectionStatus();
    }

    // 画面遷移前の片づけ（現在は処理なし）
    private void clearBeforeChangeActivity() {
    }

    /**
     * TRIAL版の時は一部メニュー項目を無効に.
     *
     * @param menu メニュー
     */
    private void setDisableToMenuItemIfTrial(Menu menu) {

        // In a trial build, device exchange, saving and the data list are disabled, while init
        // data, detail and dwell adjust stay enabled.
        if (isTrialApplication()) {

            SubMenu optionMenu = null;

            // Only the option submenu is affected; the loop only finds it among the top-level
            // items.
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);

                switch (item.getItemId()) {
                    case R.id.action_option:
                        optionMenu = item.getSubMenu();
                        break;
                    default:
                        break;
                }
            }
            // If a subclass added no option submenu, there is nothing to restrict.
            if (optionMenu != null) {
                for (int i = 0; i < optionMenu.size(); i++) {
                    MenuItem item = optionMenu.getItem(i);

                    switch (item.getItemId()) {
                        case R.id.action_device_list:
                            item.setEnabled(false);
                            break;
                        case R.id.action_connect_device:
                            item.setEnabled(false);
                            break;
                        case R.id.action_disconnect_device:
                            item.setEnabled(false);
                            break;
                        case R.id.action_save_data:
                            item.setEnabled(false);
                            break;
                        case R.id.action_init_data:
                            // Init data, detail and dwell adjust are set enabled explicitly, so a
                            // trial build still offers them.
                            item.setEnabled(true);
                            break;
                        case R.id.action_write:
                            item.setEnabled(false);
                            break;
                        case R.id.action_read:
                            item.setEnabled(false);
                            break;
                        case R.id.action_verify:
                            item.setEnabled(false);
                            break;
                        case R.id.action_datalist:
                            item.setEnabled(false);
                            break;
                        case R.id.action_detail:
                            item.setTitle(R.string.action_detail);
                            item.setEnabled(true);
                            break;
                        case R.id.action_dwelladjust:
                            item.setEnabled(true);
                            break;

                    }
                }
            }
        }
    }

    /**
     * PIT IN LIMITを表示するか
     */
    public Boolean showPitInLimit() {
        // This and the following getters only forward to BaseApplication, where model-specific
        // display switches and limits are kept.
        BaseApplication application = (BaseApplication) getApplication();

        return application.showPitInLimit();
    }

    /**
     * REPLACERを表示するか
     */
    public Boolean showReplacer() {
        BaseApplication application = (BaseApplication) getApplication();

        return application.showReplacer();
    }

    /**
     * REPLACER syncを表示するか
     */
    public Boolean showReplacerSync() {
        BaseApplication application = (BaseApplication) getApplication();

        return application.showReplacerSync();
    }

    /**
     * TEMPERATUREを表示するか
     */
    public Boolean showTemperature() {
        BaseApplication application = (BaseApplication) getApplication();

        return application.showTemperature();
    }

    /**
     * TEMPERATUREの種別
     */
    public int whichTemperature() {
        BaseApplication application = (BaseApplication) getApplication();

        return application.whichTemperature();
    }

    /**
     * TEMPERATUREの変換係数
     */
    public TemperatureConstant getTemperatureConstant() {
        BaseApplication application = (BaseApplication) getApplication();

        return application.getTemperatureConstant();
    }

    /**
     * 利用可能バージョン
     */
    public int getMaxAvailableVersion() {
        BaseApplication application = (BaseApplication) getApplication();

        return application.getMaxAvailabelVersion();
    }

    /**
     * データバージョン
     */
    public String getDataVersion() {
        BaseApplication application = (BaseApplication) getApplication();

        return application.getDataVersion();
    }

    /**
     * 車種
     */
    public String[] getModels() {
        BaseApplication application = (BaseApplication) getApplication();

        return application.getModels();
    }

    /**
     * 温度表示対応バージョン
     */
    public int getHasTemperatureVersion() {
        BaseApplication application = (BaseApplication) getApplication();

        return application.getHasTemperatureVersion();
    }

    /**
     * REPLACER対応バージョン
     */
    public int getHasReplacerVersion() {
        BaseApplication application = (BaseApplication) getApplication();

        return application.getHasReplacerVersion();
    }

    /**
     * LOOPBACK_SELECTを表示するか
     */
    public Boolean showLoopback() {
        BaseApplication application = (BaseApplication) getApplication();

        return application.showLoopback();
    }

    /**
     * 噴射割合を表示するか
     */
    public Boolean showInjectionRate() {
        BaseApplication application = (BaseApplication) getApplication();

        return application.showInjectionRate();
    }

    /**
     * RPM警告値
     */
    public int getRPMWarning() {
        BaseApplication application = (BaseApplication) getApplication();

        return application.getRPMWarning();
    }

    /**
     * 噴射・点火マップ切替回転数
     */
    public int getSubFullSWRpm() {
        BaseApplication application = (BaseApplication) getApplication();

        // Passes the program date recorded from the last connection reply; it is static and stays
        // null until onCompleted or onIgnoreMode has run.
        return application.getSubFullSWRpm(programDate);
    }

    /**
     * 噴射・点火マップ切替の頻度データ
     */
    public int getSubFullSWHis() {
        BaseApplication application = (BaseApplication) getApplication();

        return application.getSubFullSWHis();
    }

    /**
     * レブリミットなしの頻度データ
     */
    public int getNoRevLimitHis() {
        BaseApplication application = (BaseApplication) getApplication();

        return application.getNoRevLimitHis();
    }

    /**
     * TPS ACC計算API LOW 下限値
     */
    public int getTPS_LowUnder() {
        BaseApplication application = (BaseApplication) getApplication();

        return application.getTPS_LowUnder();
    }

    /**
     * TPS ACC計算API LOW 上限値
     */
    public int getTPS_LowUpper() {
        BaseApplication application = (BaseApplication) getApplication();

        return application.getTPS_LowUpper();
    }

    /**
     * TPS ACC計算API LOW デフォルト値
     */
    public int getTPS_LowDefault() {
        BaseApplication application = (BaseApplication) getApplication();

        return application.getTPS_LowDefault();
    }

    /**
     * TPS ACC計算API HI 下限値
     */
    public int getTPS_HiUnder() {
        BaseApplication application = (BaseApplication) getApplication();

        return application.getTPS_HiUnder();
    }

    /**
     * TPS ACC計算API HI 上限値
     */
    public int getTPS_HiUpper() {
        BaseApplication application = (BaseApplication) getApplication();

        return application.getTPS_HiUpper();
    }

    /**
     * TPS ACC計算API HI デフォルト値
     */
    public int getTPS_HiDefault() {
        BaseApplication application = (BaseApplication) getApplication();

        return application.getTPS_HiDefault();
    }

    /**
     * 最大エンジン回転数
     */
    public int getMaxEngineRPM() {
        BaseApplication application = (BaseApplication) getApplication();

        return application.maxEngineRPM();
    }

    /**
     * 噴射生テーブル最大値
     */
    public int getMaxInjectionSub() {
        BaseApplication application = (BaseApplication) getApplication();

        return application.getMaxInjectionSub();
    }

    /**
     * 噴射生テーブル最小値
     */
    public int getMinInjectionSub() {
        BaseApplication application = (BaseApplication) getApplication();

        return application.getMinInjectionSub();
    }

    /**
     * 点火生テーブル最大値
     */
    public int getMaxIgnitionSub() {
        BaseApplication application = (BaseApplication) getApplication();

        return application.getMaxIgnitionSub();
    }

    /**
     * 点火生テーブル最小値
     */
    public int getMinIgnitionSub() {
        BaseApplication application = (BaseApplication) getApplication();

        return application.getMinIgnitionSub();
    }

    /**
     * 点火RAWテーブル最大値
     */
    public int getMaxIgnitionFull() {
        BaseApplication application = (BaseApplication) getApplication();

        return application.getMaxIgnitionFull();
    }

    /**
     * 点火RAWテーブル最小値
     */
    public int getMinIgnitionFull() {
        BaseApplication application = (BaseApplication) getApplication();

        return application.getMinIgnitionFull();
    }

    /**
     * DWELL調整エラー基準
     */
    public int getMaxDwellAdjust() {
        BaseApplication application = (BaseApplication) getApplication();

        return application.getMaxDwellAdjust();
    }

    /**
     * DWELL調整エラー基準
     */
    public int getMinDwellAdjust() {
        BaseApplication application = (BaseApplication) getApplication();

        return application.getMinDwellAdjust();
    }

    /**
     * DWELL設定エラー基準
     */
    public int getMaxDwellSetting() {
        BaseApplication application = (BaseApplication) getApplication();

        return application.getMaxDwellSetting();
    }

    /**
     * DWELL設定エラー基準
     */
    public int getMinDwellSetting() {
        BaseApplication application = (BaseApplication) getApplication();

        return application.getMinDwellSetting();
    }

    /**
     * VVA設定
     */
    public Boolean showVVA() {
        BaseApplication application = (BaseApplication) getApplication();

        return application.showVVA();
    }

    /**
     * VVA設定MIN
     */
    public int getMinVVA() {
        BaseApplication application = (BaseApplication) getApplication();

        return application.getMinVVA();
    }

    /**
     * VVA設定INIT
     */
    public int getInitVVA() {
        BaseApplication application = (BaseApplication) getApplication();

        return application.getInitVVA();
    }

    /**
     * VVA設定MAX
     */
    public int getMaxVVA() {
        BaseApplication application = (BaseApplication) getApplication();

        return application.getMaxVVA();
    }

    /**
     * コネクションソケットNO
     */
    public String getConnectionSocketNo() {
        // The socket number comes from the RequestConnection reply and is reused by the status
        // reader and the disconnection request.
        BaseApplication app = (BaseApplication) getApplication();
        return app.connectionSocketNo;
    }

    /**
     * コネクションソケットNo
     */
    public void setConnectionSocketNo(String socketNo) {
        // Stored on the Application, so a socket number set by one screen is used when another
        // screen sends a command.
        BaseApplication app = (BaseApplication) getApplication();
        app.connectionSocketNo = socketNo;
    }

    /**
     * このアプリがTRIAL版かどうかを返す
     */
    protected boolean isTrialApplication() {
        // Trial status decides the enabled state of many menu items in setDisableToMenuItemIfTrial
        // and updateOptionMenuStatus.
        BaseApplication app = (BaseApplication) getApplication();
        return app.isTrial();
    }

    /**
     * ポーズ状態
     */
    public boolean isPaused() {
        // Set by onResume and onPause, so it reflects whichever screen paused or resumed most
        // recently.
        BaseApplication app = (BaseApplication) getApplication();
        return app.paused;
    }

    /**
     * モデル(車種コード)を返す
     */
    public String getModel() {
        BaseApplication app = (BaseApplication) getApplication();
        return app.getModel();
    }

    /***
     * データモデル名を返す
     */
    public String getDataModelName() {
        BaseApplication app = (BaseApplication) getApplication();
        return app.getDataModelName();
    }

    /**
     * ポーズ状態を変更
     */
    public void setPaused(boolean paused) {
        BaseApplication app = (BaseApplication) getApplication();
        app.paused = paused;
    }

    /**
     * 現在選択されているbluetoothデバイスを設定
     */
    protected void setCurrentDevice(BluetoothDevice d) {
        // A null value means no device is chosen, which makes startConnectingToDevice open the
        // selection dialog.
        BaseApplication app = (BaseApplication) getApplication();
        app.device = d;
    }

    /**
     * 現在選択されているbluetoothデバイスを返す
     */
    protected BluetoothDevice getCurrentDevice() {
        BaseApplication app = (BaseApplication) getApplication();
        return app.device;
    }

    /**
     * デバイスパラメータセット
     */
    protected void setDeviceParameters(DeviceParameters p) {
        // TPS and limiter screens start with null here; setting null discards any parameters
        // stored earlier.
        BaseApplication app = (BaseApplication) getApplication();
        app.deviceParameters = p;
    }

    /**
     * デバイスパラメータ取得
     */
    protected DeviceParameters getDeviceParameters() {
        BaseApplication app = (BaseApplication) getApplication();
        return app.deviceParameters;
    }

    /**
     * 前回実行時のActivityを返す
     */
    protected Class prevActivityClass() {
        // Returns the class recorded in onPause of the screen that left the front most recently;
        // null if no screen has paused yet.
        BaseApplication app = (BaseApplication) getApplication();
        return app.prevActivity;
    }

    /**
     * 前回実行時のActivityを設定
     */
    protected void setPrevActivityClass(Class prev) {
        // Written by every onPause with getClass() of the pausing screen.
        BaseApplication app = (BaseApplication) getApplication();
        app.prevActivity = prev;
    }

    /**
     * 画面を縦・横に固定する
     */
    protected void fixScreenOrientation() {

        // The activity reference is captured for DeviceUtils, which needs a context inside the
        // runnable.
        final AbstractActivity activity = this;

        // Posted instead of run at once, so it queues behind earlier handler messages, in the same
        // order as the connect posted by onDeviceSelected.
        mHandler.post(new Runnable() {
            @Override
            public void run() {

                Logger.v(LOG_TAG, "fixScreenOrientation");

                Configuration conf = getResources().getConfiguration();
                // Locks to the current landscape side: a reversed screen gets reverse landscape
                // and any other landscape gets normal landscape, so the screen does not flip
                // during the lock.
                if (conf.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (DeviceUtils.isScreenReverse(activity)) {
                        // 逆さま横画面
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                } else if (conf.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    // Portrait is always locked as normal portrait; an orientation other than
                    // landscape or portrait leaves the request unchanged.
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
        });

    }

    /**
     * 画面の縦・横の固定を解除する
     */
    protected void unfixScreenOrientation() {

        // A delay of zero still queues the runnable behind earlier posts, so a lock posted earlier
        // is applied first and then released here.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Only resets the request when a lock is set, to avoid a redundant orientation
                // change.
                if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                    Logger.v(LOG_TAG, "unfixScreenOrientation - run");
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                }
            }
        }, 0);

    }

    /**
     * BluetoothConnectionを設定する
     */
    protected void setBluetoothConneciton(BluetoothConnection conn) {
        // Shared on the Application so the same link serves every screen; setting null makes the
        // next operation build a new connection.
        BaseApplication app = (BaseApplication) getApplication();
        app.bluetoothConnection = conn;
    }

    /**
     * BluetoothConnectionを取得する
     */
    protected BluetoothConnection getBluetoothConnection() {
        BaseApplication app = (BaseApplication) getApplication();
        return app.bluetoothConnection;
    }

    /**
     * デバイスのステータス読み込み中か
     */
    protected void setReadingStatus(boolean b) {
        // Marks whether a status read is running; readStatusFromDevice sets it and
        // disconnectDevice clears it.
        BaseApplication app = (BaseApplication) getApplication();
        app.readingStatus = b;
    }

    /**
     * デバイスのステータス読み込み中か
     */
    protected boolean isReadingStatus() {
        BaseApplication app = (BaseApplication) getApplication();
        return app.readingStatus;
    }

    /**
     * デバイスとの接続状態を見て処理を実行する
     */
    protected void executeDeviceCmd() {

        // Base handling only runs a status read, and only on an open link; other command values
        // stay in cmdTargetBlutooth for subclasses.
        if (getBluetoothConnection() != null
                && getBluetoothConnection().isOpened()) {
            if (cmdTargetBlutooth == CMD_BLUETOOTH_STATUS) {
                readStatusFromDevice();
                // readStatusFromDevice sets the target to STATUS, and it is reset to 0 right
                // after, so a later call does not start a second reader.
                cmdTargetBlutooth = 0;
            }
        }
    }

    /**
     * ISCモジュールに接続解除コマンド送信
     */
    protected void sendRequestDisconnectionCmd() {
        // Builds a string transmit over the current Bluetooth link and sends the disconnection
        // request with the stored socket number; nothing is sent when closed.
        if (getBluetoothConnection() != null
                && getBluetoothConnection().isOpened()) {
            SocketStringTransmit transmit = new SocketStringTransmit(
                    getBluetoothConnection());
            RequestDisconnection r = new RequestDisconnection(transmit, this,
                    getConnectionSocketNo());
            r.start();
        }
    }

    /**
     * ISCモジュールに接続要求コマンド送信
     */
    protected void sendRequestConnectionCmd() {
        if (getBluetoothConnection() != null
                && getBluetoothConnection().isOpened()) {
            SocketStringTransmit transmit = new SocketStringTransmit(
                    getBluetoothConnection());
            // The connection request carries the model code as a one-element array plus the
            // highest protocol version this app accepts; a null model is sent as a null entry.
            String[] modelKind = new String[]{getModel()};
            RequestConnection r = new RequestConnection(transmit, this,
                    getConnectionSocketNo(), modelKind, getMaxAvailableVersion());
            r.start();
        }
    }

    /**
     * デバイス(ISC)に対してステータスを要求する
     */
    protected void readStatusFromDevice() {
        if (getBluetoothConnection() != null
                && getBluetoothConnection().isOpened()) {
            // The reader is kept in statusReader so onPause can cancel it later.
            cmdTargetBlutooth = CMD_BLUETOOTH_STATUS;
            SocketStringTransmit transmit = new SocketStringTransmit(
                    getBluetoothConnection());
            // Uses the socket number from the connection reply; its results come back through the
            // DeviceTransmitCallback methods of this activity.
            statusReader = new StatusReader(transmit, this,
                    getConnectionSocketNo());
            statusReader.start();

            // The reading flag is set only when a reader was started; on a closed link nothing
            // changes.
            setReadingStatus(true);
        }
    }

    /**
     * デバイスにデータを書き込み.
     */
    protected void startToWriteDataToDevice() {

        // The screen orientation is locked before connecting; onErrored unlocks it again.
        fixScreenOrientation();

        // The command code comes from the subclass hook, so each screen decides which table a
        // write sends.
        cmdTargetBlutooth = getDeviceWriteCMD();
        inOutMode = InOutMode.onWrite;
        startConnectingToDevice();

    }

    /**
     * デバイスからデータを読み込み.
     */
    protected void startToReadDataFromDevice() {

        fixScreenOrientation();

        // Read and verify both use onRead; the subclass command code is what separates them.
        cmdTargetBlutooth = getDeviceReadCMD();
        inOutMode = InOutMode.onRead;
        startConnectingToDevice();

    }

    /**
     * デバイスからデータを読み込みベリファイ.
     */
    protected void startToVerifyDataFromDevice() {

        fixScreenOrientation();

        // Verify reads data back from the device, so it uses the read mode with the verify command
        // code from the subclass.
        cmdTargetBlutooth = getDeviceVerifyCMD();
        inOutMode = InOutMode.onRead;
        startConnectingToDevice();

    }

    /**
     * デバイス一覧表示
     */
    protected void showDeviceList() {
        // The link is dropped and the device cleared, so startConnectingToDevice always opens the
        // selection dialog.
        disconnectDevice();
        setCurrentDevice(null);
        cmdTargetBlutooth = CMD_BLUETOOTH_REQUEST;
        startConnectingToDevice();
    }

    /**
     * デバイス接続
     */
    protected void connectDevice() {
        // disconnectDevice also clears the current device, so this too passes through device
        // selection; the STATUS target is what executeDeviceCmd acts on once the link is open.
        disconnectDevice();
        cmdTargetBlutooth = CMD_BLUETOOTH_STATUS;
        startConnectingToDevice();
    }

    /**
     * サブメニューの状態を更新する.
     */
    protected void updateOptionMenuStatus(SubMenu deviceMenu) {

        // Called each time the option header is tapped, so enabled states follow the current link
        // and preferences instead of those at menu creation.
        for (int i = 0; i < deviceMenu.size(); i++) {
            MenuItem item = deviceMenu.getItem(i);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            switch (item.getItemId()) {
                case R.id.action_device_list:
                    item.setEnabled(!isTrialApplication());
                    break;
                // Connect is enabled only while no link is open, and never in a trial build.
                case R.id.action_connect_device: {
                    boolean enabled = true;
                    if (getBluetoothConnection() != null
                            && getBluetoothConnection().isOpened()) {
                        enabled = false;
                    }
                    item.setEnabled(enabled && !isTrialApplication());
                    break;
                }

                // Disconnect is the reverse of connect: enabled only while a link is open, and
                // never in a trial build.
                case R.id.action_disconnect_device: {
                    boolean enabled = false;
                    if (getBluetoothConnection() != null
                            && getBluetoothConnection().isOpened()) {
                        enabled = true;
                    }
                    item.setEnabled(enabled && !isTrialApplication());
                    break;
                }
                case R.id.action_save_data:
                    item.setEnabled(!isTrialApplication());
                    break;
                case R.id.action_init_data:
                    item.setEnabled(true);
                    break;
                case R.id.action_write:
                    item.setEnabled(!isTrialApplication());
                    break;
                case R.id.action_read:
                    item.setEnabled(!isTrialApplication());
                    break;
                case R.id.action_verify:
                    item.setEnabled(!isTrialApplication());
                    break;
                case R.id.action_datalist:
                    item.setEnabled(!isTrialApplication());
                    break;
                case R.id.action_detail:
                    item.setTitle(R.string.action_detail);
                    item.setEnabled(true);
                    break;
                case R.id.action_dwelladjust:
                    item.setEnabled(true);
                    break;
                case R.id.action_dwellSetting:
                    item.setEnabled(true);
                    break;
                // Both unit items show only when the model supports temperature; each is enabled
                // only when the other unit is active, for example sw_temp false (Celsius) enables
                // only the Fahrenheit item.
                case R.id.action_to_celsius:
                    item.setVisible(showTemperature());
                    item.setEnabled(swTemperature());
                    break;

                case R.id.action_to_fahrenheit:
                    item.setVisible(showTemperature());
                    item.setEnabled(!swTemperature());
                    break;

            }
        }

    }

    /**
     * 設定メニューの状態を更新する.
     */
    protected void updateSettingMenuStatus(SubMenu settingMenu) {

        // The model check is repeated for every item; without a model, the TPS, limiter, pump,
        // mode and map items are disabled.
        for (int i = 0; i < settingMenu.size(); i++) {
            MenuItem item = settingMenu.getItem(i);

            Boolean model_select = true;

            BaseApplication app_in = (BaseApplication) getApplication();
            model_select = (app_in.getModel() != null) ? true : false;

            switch (item.getItemId()) {
                case R.id.action_tps_setting:
                    // TPS and limiter also need a full version, while pump, mode and map depend on
                    // the model alone.
                    item.setEnabled(!isTrialApplication() && model_select);
                    break;

                case R.id.action_limiter_setting:
                    item.setEnabled(!isTrialApplication() && model_select);
                    break;

                case R.id.action_pump:
                case R.id.action_injectionSub:
                case R.id.action_ignitionSub:
                case R.id.action_ignitionFull:
                    item.setEnabled(model_select);
                    break;

                case R.id.action_mode_setting:
                    item.setEnabled(model_select);
                    break;

                case R.id.action_map:
                    item.setEnabled(model_select);
                    break;

            }
        }

    }

    /**
     * ALERTを表示する.
     */
    protected void alert(String message) {
        // Information dialog whose OK button does nothing beyond closing it.
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.title_alert)
                .setMessage(message)
                .setPositiveButton(getResources().getString(R.string.action_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                            }
                        }).show();
    }

    /**
     * NOTICEを表示する.
     */
    protected void notice(String message) {
        // Plain notice dialog; the caller is not told when it closes.
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.title_notice)
                .setMessage(message)
                .setPositiveButton(getResources().getString(R.string.action_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                            }
                        }).show();
    }

    /**
     * NOTICEを表示する.
     */
    protected void notice(String message,
                          DialogInterface.OnDismissListener dismisslister) {
        // The dialog is built first so the dismiss listener can be attached; it runs on every
        // dismissal, including the OK button.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.title_notice)
                .setMessage(message)
                .setPositiveButton(getResources().getString(R.string.action_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                            }
                        });
        AlertDialog dialog = builder.create();
        // A null listener is accepted and only means nothing happens when the dialog closes.
        dialog.setOnDismissListener(dismisslister);
        dialog.show();

    }

    /**
     * ERRORを表示する.
     */
    protected void error(String message,
                         DialogInterface.OnDismissListener dismisslister) {
        // Same as the notice version but with the error title; callers can continue once the user
        // closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.title_error)
                .setMessage(message)
                .setPositiveButton(getResources().getString(R.string.action_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                            }
                        });
        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(dismisslister);
        dialog.show();

    }

    /**
     * ERRORを表示する.
     */
    protected void error(String message) {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.title_error)
                .setMessage(message)
                .setPositiveButton(getResources().getString(R.string.action_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                            }
                        }).show();
    }

    /**
     * モード変更の確認ダイアログを表示する.
     */
    protected void modeSelect() {
        // Shown when the device reports a mode mismatch: the positive button opens the mode change
        // screen and the negative button drops the link.
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.title_mode_error)
                .setMessage(R.string.message_mode_pro)
                .setPositiveButton(getResources().getString(R.string.action_mode_change),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // toModeChange starts the mode screen with startActivity, so no
                                // result comes back here.
                                toModeChange();
                            }
                        }).setNegativeButton(getResources().getString(R.string.action_mode_notchange), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        // Choosing not to change the mode closes the link, because the device
                        // stays in a mode this app refused.
                        disconnectDevice();
                    }
                }).show();
    }

    /**
     * プログレスを表示する.
     */
    protected void showProgress(String message) {
        // Each call creates a new dialog and the field keeps only the latest one, which
        // hideProgress later closes.
        progressDialog = new ProgressDialog(this);
        // Not cancellable, so the back key cannot close it while a device exchange is running;
        // only hideProgress does.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(message);
        progressDialog
                .setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }

    /**
     * プログレスを表示する.
     */
    protected void showHorizontalProgress(String message) {
        // Horizontal style gives a 0 to 100 bar that valueProgress updates.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.show();
    }

    /**
     * Closes the dialog if it is showing and clears the field, so valueProgress and progressShown
     * report nothing until the next showProgress.
     */
    protected void hideProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                Logger.v(LOG_TAG, "hide progress");
                progressDialog.dismiss();
            }

            // The field is cleared even if the dialog was already hidden, so a stale dialog is not
            // reused.
            progressDialog = null;
        }
    }

    /**
     * Updates the bar only while the dialog is showing; calls after hideProgress are ignored.
     */
    protected void valueProgress(int value) {
        if (progressDialog != null && progressDialog.isShowing()) {
            // Values above 100 are capped, so 130 shows as 100; values of 100 or less, including
            // negatives, pass through unchanged.
            int progressVal = value > 100 ? 100 : value;
            progressDialog.setProgress(progressVal);
        }
    }

    /**
     * True only while a progress dialog exists and is on screen.
     */
    protected boolean progressShown() {
        return (progressDialog != null && progressDialog.isShowing());
    }

    /**
     * Bluetoothの有効/無効チェック
     */
    @Override
    public void onCheckAvailability(boolean isValid) {

    }

    /**
     * Bluetoothの有効/無効変化
     */
    @Override
    public void onChangeBluetoothState(boolean enable) {
        Logger.v(LOG_TAG, "onChangeBluetoothState enabled? " + enable);

        // Once Bluetooth turns on after enableDevice, the device selection dialog opens; a change
        // to disabled does nothing.
        if (enable) {

            selectDevice();
        }
    }

    /**
     * Bluetooth discovery開始
     */
    @Override
    public void onDiscoveryStarting() {

    }

    /**
     * Bluetooth devices検出
     */
    @Override
    public void onDiscovered(BluetoothDevice d) {

    }

    /**
     * Devices connecting
     */
    @Override
    public void onConnecting() {
        Logger.v(LOG_TAG, "onConnecting");
    }

    /**
     * Devices connected
     */
    @Override
    public void onConnected(boolean s) {
        Logger.v(LOG_TAG, "onConnected");
        // The link may have been cleared in the meantime, so the connection request is sent only
        // if a connection object is still present.
        if (getBluetoothConnection() != null) {
            sendRequestConnectionCmd();
        }
    }

    @Override
    public void onOpenConnection() {
        Logger.v(LOG_TAG, "onOpenConnection");
    }

    /**
     * Devices バイナリデータソケットオープン失敗
     *
     * @see com.obtevia.android.net.SocketConnectCallback#onFailedToOpenConnection()
     */
    @Override
    public void onFailedToOpenConnection() {
        Logger.v(LOG_TAG, "onFailedToOpenConnection");

        // Closes the spinner and forgets both device and connection, so the next attempt builds a
        // new connection and asks for a device again.
        hideProgress();

        setCurrentDevice(null);
        setBluetoothConneciton(null);

        error(getString(R.string.message_error_connection_to_device));

    }

    /**
     * ISCデバイスのデータ転送完了
     */
    @Override
    public void onCompleted(AbstractDeviceTransmit transmit) {

        // Only a finished connection request saves state here; any other finished transmit only
        // refreshes the subtitle below.
        if (transmit instanceof RequestConnection) {

            hideProgress();

            /** コネクションNo保存 **/
            RequestConnection rc = (RequestConnection) transmit;
            // The socket number from the reply is what later status and disconnection requests
            // use.
            setConnectionSocketNo(rc.getConnectionSocketNo());

            // Version and minor version are combined as version*100+minor, so 2 and 5 give 205,
            // which passes a required value of 203; this keeps order only while the minor version
            // stays under 100.
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor e = pref.edit();

            // 温度変換
            if ((rc.version * 100 + rc.minorVersion) >= getHasTemperatureVersion()) {
                e.putBoolean("temperature", true);
            } else {
                e.putBoolean("temperature", false);
            }

            // REPLACER
            if ((rc.version * 100 + rc.minorVersion) >= getHasReplacerVersion()) {
                e.putBoolean("replacer", true);
            } else {
                e.putBoolean("replacer", false);
            }

            // commit writes the temperature and replacer flags at once, before any screen reads
            // them again.
            e.commit();

            // Kept in a static field so every screen sees the program date of the last connection
            // when getSubFullSWRpm asks for the switch RPM.
            programDate = rc.programDate;

        }

        // Runs for every completed transmit, so the subtitle shows the link as connected with the
        // model name.
        showConnectionStatus();
    }

    /**
     * ISCデバイス転送エラー
     */
    @Override
    public void onErrored(AbstractDeviceTransmit transmit,
                          DeviceTransmitError transmitError) {

        // Releases the orientation lock and spinner set when the operation began, before the error
        // dialog appears.
        unfixScreenOrientation();

        hideProgress();

        // Error types 1 to 11 each map to one message; any other type shows no dialog but still
        // goes through the disconnect below.
        switch (transmitError.getErrorType()) {
            case DeviceTransmitError.TYPE_CONNECTION:
                error(getString(R.string.message_error_inout_to_device));
                break;
            case DeviceTransmitError.TYPE_PROTOCAL:
                error(getString(R.string.message_error_protocol_to_device));
                break;
            case DeviceTransmitError.TYPE_PASSWORD:
                error(getString(R.string.message_error_password_to_device));
                break;
            case DeviceTransmitError.TYPE_SOCKET_USED:
                error(getString(R.string.message_error_socket_used));
                break;
            case DeviceTransmitError.TYPE_MODEL:
                error(getString(R.string.message_error_invalid_model));
                break;
            case DeviceTransmitError.TYPE_VERSION:
                error(getString(R.string.message_error_invalid_version));
                break;
            case DeviceTransmitError.TYPE_READ_ADDRESS:
                error(getString(R.string.message_error_read_address));
                break;
            case DeviceTransmitError.TYPE_READ_LENGTH:
                error(getString(R.string.message_error_read_length));
                break;
            case DeviceTransmitError.TYPE_READ_VERIFY:
                error(getString(R.string.message_error_read_verify));
                break;
            case DeviceTransmitError.TYPE_VERIFY:
                error(getString(R.string.message_error_verify));
                break;

            case DeviceTransmitError.TYPE_CHECKSUM:
                error(getString(R.string.message_error_checksum));
                break;

        }

        // The socket number from the failed request is stored before disconnectDevice, because the
        // disconnection request sends that number.
        if (transmit instanceof RequestConnection) {
            RequestConnection rc = (RequestConnection) transmit;
            setConnectionSocketNo(rc.getConnectionSocketNo());
        }

        // The link is closed and the device forgotten after every transmit error, so the next
        // operation starts with device selection.
        disconnectDevice();
        setBluetoothConneciton(null);
        setCurrentDevice(null);

        showConnectionStatus();
    }

    /**
     * データシャットダウン
     */
    @Override
    public void onShutdown(AbstractDeviceTransmit connection, boolean isErrored) {
    }

    /**
     * モード不一致時
     */
    @Override
    public void onIgnoreMode(AbstractDeviceTransmit transmit) {
        // Same version bookkeeping as onCompleted, because the connection itself succeeded even
        // though the mode differs.
        if (transmit instanceof RequestConnection) {

            hideProgress();

            /** コネクションNo保存 **/
            RequestConnection rc = (RequestConnection) transmit;
            setConnectionSocketNo(rc.getConnectionSocketNo());

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor e = pref.edit();

            // 温度変換
            if ((rc.version * 100 + rc.minorVersion) >= getHasTemperatureVersion()) {
                e.putBoolean("temperature", true);
            } else {
                e.putBoolean("temperature", false);
            }

            // REPLACER
            if ((rc.version * 100 + rc.minorVersion) >= getHasReplacerVersion()) {
                e.putBoolean("replacer", true);
            } else {
                e.putBoolean("replacer", false);
            }

            e.commit();
            programDate = rc.programDate;
        }
        // The dialog is shown even when the transmit is not a RequestConnection; the link stays
        // open until the user decides.
        modeSelect();
    }

    /**
     * BluetoothDeviceとの接続・データ取得開始
     */
    protected void startConnectingToDevice() {

        // Either way the callbacks are set to this activity, so results reach the screen now in
        // front even when another screen created the connection.
        if (getBluetoothConnection() == null) {
            setBluetoothConneciton(new BluetoothConnection(this));
            getBluetoothConnection().setCallback(this);
            getBluetoothConnection().setConnectCallback(this);
        } else {
            // Rewiring an existing connection stops callbacks from going to a screen that is no
            // longer in front.
            getBluetoothConnection().setCallback(this);
            getBluetoothConnection().setConnectCallback(this);
        }

        // Availability is checked before the pairing check but acted on after it.
        boolean result = getBluetoothConnection().isAvailable();

        // ペアリングされていないデバイスは選択を解除
        if (getCurrentDevice() != null
                && !getBluetoothConnection().isPairedDevice(getCurrentDevice())) {
            // A device that is no longer paired is dropped, so the code below goes to device
            // selection.
            setCurrentDevice(null);
        }

        Logger.v(LOG_TAG, "enableDevice - available? - " + result);

        // With no Bluetooth adapter at all, only an alert is shown and nothing else happens.
        if (!result) {
            alert(getString(R.string.message_alert_bluetooth_not_available));
        } else {
            // Paths: no device leads to the selection dialog, an open link runs the pending
            // command, and a closed link connects and waits for onConnected.
            if (getBluetoothConnection().isEnabled()) {
                if (getCurrentDevice() == null) {

                    // 選択されているデバイスが無ければ選択へ
                    fixScreenOrientation();
                    // The orientation is locked before the dialog opens, so a rotation while
                    // choosing does not recreate the screen.
                    selectDevice();
                } else {

                    // DeviceがPairになっているかチェック
                    if (!getBluetoothConnection().isPairedDevice(getCurrentDevice())) {
                        // デバイスを再度選択
                        fixScreenOrientation();
                        setCurrentDevice(null);
                        selectDevice();
                    } else {
                        // An open link skips the handshake and runs the command at once, using the
                        // socket number stored earlier.
                        if (getBluetoothConnection().isOpened()) {
                            executeDeviceCmd();
                        } else {
                            fixScreenOrientation();
                            showProgress(getString(R.string.message_progress_connection_device));
                            // Connecting shows the spinner first; the result arrives later through
                            // onConnected or onFailedToOpenConnection.
                            getBluetoothConnection().connect(getCurrentDevice());
                        }
                    }

                }
            } else {
                // With Bluetooth off, this asks to turn it on; onChangeBluetoothState then opens
                // device selection, and the chosen operation must be started again.
                getBluetoothConnection().enableDevice();
            }
        }

    }

    /**
     * Bluetoothデバイス選択ダイアログ表示
     */
    protected void selectDevice() {
        // The dialog reports the chosen device through onDeviceSelected.
        BluetoothListDialog dialog = BluetoothListDialog.getDialog(this);
        dialog.setCallback(this);
        dialog.show();
    }

    /**
     * ステータスバーにデバイス通信状態などを表示する
     */
    protected void showConnectionStatus() {

        BaseApplication app = (BaseApplication) getApplication();

        ActionBar actionBar = getSupportActionBar();
        // The subtitle reads "connected" or "disconnected" plus " - " and the model name, for
        // example the connected string, then " - ", then the model name.
        if (getBluetoothConnection() != null
                && getBluetoothConnection().isOpened()) {
            String subtitle = getString(R.string.subtitle_connected);
            if (app.getModel() == null) {
            }
            subtitle += " - " + app.getModelName();
            actionBar.setSubtitle(subtitle);

        } else {
            String subtitle = getString(R.string.subtitle_disconnected);
            if (app.getModel() == null) {
            }
            subtitle += " - " + app.getModelName();
            actionBar.setSubtitle(subtitle);
        }

        // The enigma type picks the logo; a null type, or any value other than the two spellings
        // checked, uses the LC logo.
        String enigmaType = app.getEnigmaType();

        Boolean isNotLCType = false;

        if (enigmaType != null) {
            if (enigmaType.equals("Enigma") || enigmaType.equals("ENIGMA")) {
                isNotLCType = true;
            }
        }

        // Exactly "Enigma" or "ENIGMA" gives ic_launcher; any other value gives ic_launcher_lc.
        actionBar.setLogo(isNotLCType ? R.drawable.ic_launcher : R.drawable.ic_launcher_lc);

    }

    protected void setBarTitle(String title) {

        ActionBar actionBar = getSupportActionBar();

        // A null title becomes an empty string, so the title is cleared rather than left as
        // before.
        actionBar.setTitle(title == null ? "" : title);

    }

    // Preference CELSIUS or FAHRENHEIT
    protected Boolean swTemperature() {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        // True means Fahrenheit and false means Celsius; with no saved value it defaults to false,
        // so Celsius is used.
        return pref.getBoolean("sw_temp", false);
    }

    // CELSIUS 変換
    protected void toCelsius() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor e = pref.edit();
        // commit writes at once, so the next updateOptionMenuStatus sees the new unit.
        e.putBoolean("sw_temp", false);
        e.commit();
    }

    // FAHRENHEIT 変換
    protected void toFahrenheit() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor e = pref.edit();
        // Sets Fahrenheit; updateOptionMenuStatus then enables only the Celsius item.
        e.putBoolean("sw_temp", true);
        e.commit();
    }

}
