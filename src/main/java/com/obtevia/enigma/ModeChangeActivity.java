/*
 * Shows the device's current spark mode over a Bluetooth link and lets the user write a mode
 * change back to it. onResume either starts a mode read at once through executeDeviceCmd when a
 * connection is already open, or reconnects, and the RequestConnection completion then starts the
 * read. Each transmit reports back through onCompleted, which dispatches on the transmit's type. A
 * finished mode read stores modeAttribute, shows the save button only for a device now in pro
 * mode, and starts one-shot status reads that reschedule themselves every five seconds. The save
 * button cancels that polling and runs a ModeWriter with the screen orientation locked, then shows
 * a notice and disconnects. Errors and lost connections clear modeAttribute and hide the controls.
 */
package com.obtevia.enigma;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.device.AbstractDeviceTransmit;
import com.obtevia.enigma.device.DeviceTransmitError;
import com.obtevia.enigma.device.ModeReader;
import com.obtevia.enigma.device.ModeWriter;
import com.obtevia.enigma.device.RequestConnection;
import com.obtevia.enigma.device.StatusReader;
import com.obtevia.enigma.device.entity.ModeAttribute;

import java.util.Timer;
import java.util.TimerTask;

public class ModeChangeActivity extends AbstractActivity {

	private static final String LOG_TAG = "ModeChangeActivity";
	/**
	 * Pending status-read timer; null means no status read is scheduled. onPause, readMode and
	 * prepareWritingMode cancel it and set it to null, and onStatusRead reschedules only while it
	 * is non-null, so those calls stop the polling chain.
	 */
	Timer timer;
	Handler mHandler = new Handler();
	/**
	 * Delay in milliseconds before a non-immediate status read: 5000 ms, so about one read every 5
	 * s while the chain keeps rescheduling.
	 */
	private final static int TIMER_PERIOD = 5000;

	/**
	 * Mode last reported by a ModeReader or ModeWriter. It is null while disconnected, and
	 * showModeChange dereferences it, so it may only be called after a read or write has set it.
	 */
	private ModeAttribute modeAttribute = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Start with no mode so nothing from an earlier connection is shown before the first read.
		modeAttribute = null;

		setContentView(R.layout.mode_change);
		getSupportActionBar().setTitle(R.string.title_mode_change);

		// The not-connected alert stays hidden here; onResume and showConnectionStatus decide its
		// state once the connection is checked.
		showAlertNotLoading(false);

		((TextView) findViewById(R.id.descriptionModeChange))
				.setText(R.string.help_changeto_easymode);

		((Button) findViewById(R.id.saveChangeModeButton))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						prepareWritingMode();
					}
				});
	}

	@Override
	public void onResume() {
		super.onResume();

		// The label is reset to "none" and the controls hidden on every resume, so only a fresh
		// mode read can show them again.
		setBarTitle(getString(R.string.title_mode_change));

		((TextView) findViewById(R.id.nowSparkMode))
				.setText(R.string.sparkmode_none);
		findViewById(R.id.saveChangeModeButton).setVisibility(View.INVISIBLE);
		findViewById(R.id.descriptionModeChange).setVisibility(View.INVISIBLE);

		updateToDiscounetedStatus();

		Logger.v(LOG_TAG, "connect to device");

		// With a connection already open, reconnecting is skipped and executeDeviceCmd starts the
		// mode read directly, then resets cmdTargetBlutooth to 0.
		if (getBluetoothConnection() != null
		    && getBluetoothConnection().isOpened()) {
			cmdTargetBlutooth = CMD_BLUETOOTH_READ_PARAMETERS;
			executeDeviceCmd();
		} else {
			connectDevice();
		}
	}

	@Override
	public void onPause() {
		// Marked paused before the timer is cancelled, so callbacks that check isPaused do not
		// schedule new status reads while the screen is in the background.
		this.setPaused(true);

		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		super.onPause();
	}

	@Override
	protected void addSettingMenuItem(SubMenu itemSettings) {
		super.addSettingMenuItem(itemSettings);

		// Every setting item is shown as an action; only the mode-setting entry is disabled
		// because this screen is that setting. Items with other ids keep their title and state.
		for (int i = 0; i < itemSettings.size(); ++i) {
			MenuItem item = itemSettings.getItem(i);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			switch (item.getItemId()) {

				case R.id.action_tps_setting: {
					item.setTitle(R.string.action_tps_setting);
					item.setEnabled(true);
					break;
				}

				case R.id.action_limiter_setting: {
					item.setTitle(R.string.action_limiter_setting);
					item.setEnabled(true);
					break;
				}

				case R.id.action_pump: {
					item.setTitle(R.string.action_pump);
					item.setEnabled(true);
					break;
				}

				case R.id.action_mode_setting: {
					item.setTitle(R.string.action_mode_setting);
					item.setEnabled(false);
					break;
				}

			}
		}
	}

	@Override
	protected void showDeviceList() {
		// Drops the current connection and device before connecting again, so the connect flow
		// starts from no device.
		if (getBluetoothConnection() != null) {
			getBluetoothConnection().disconnect();
		}
		setCurrentDevice(null);

		// デバイス接続
		startConnectingToDevice();
	}

	@Override
	protected void connectDevice() {
		// Always disconnects first, so an open connection is replaced by a new one rather than
		// reused.
		disconnectDevice();

		// デバイス接続
		startConnectingToDevice();
	}

	@Override
	protected void addOptionMenuItem(SubMenu itemOptions) {
		super.addOptionMenuItem(itemOptions);
		// Both items go into group 1 with orders 13 and 14; their literal titles are replaced by
		// string resources in the loop below.
		itemOptions.add(1, R.id.action_connect_device, 13,
		    "device_list");
		itemOptions.add(1, R.id.action_disconnect_device, 14,
		    "disconnect_device");

		for (int i = 0; i < itemOptions.size(); ++i) {
			MenuItem item = itemOptions.getItem(i);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			switch (item.getItemId()) {

				case R.id.action_connect_device: {
					item.setTitle(R.string.action_connect_device);
					item.setEnabled(true);
					break;
				}

				case R.id.action_disconnect_device: {
					item.setTitle(R.string.action_disconnect_device);
					item.setEnabled(true);
					break;
				}

			}
		}

	}

	@Override
	protected void showConnectionStatus() {
		super.showConnectionStatus();

		// Without an open connection the mode controls are hidden and the label reads "none"; with
		// one, they are left as the last read set them.
		if (getBluetoothConnection() == null
		    || getBluetoothConnection().isOpened() == false) {
			findViewById(R.id.descriptionModeChange).setVisibility(
			    View.INVISIBLE);
			findViewById(R.id.saveChangeModeButton).setVisibility(
			    View.INVISIBLE);
			((TextView) findViewById(R.id.nowSparkMode))
					.setText(R.string.sparkmode_none);
		}

		// The alert is visible exactly when there is no open connection.
		showAlertNotLoading(getBluetoothConnection() == null
		                    || getBluetoothConnection().isOpened() == false);

	}

	@Override
	public void onIgnoreMode(AbstractDeviceTransmit targetTransmit) {
		// A transmit that reports ignore-mode is handled the same as a completed one.
		onCompleted(targetTransmit);
	}

	@Override
	public void onCompleted(AbstractDeviceTransmit targetTransmit) {

		Logger.v(LOG_TAG, "onComplete!!");
		super.onCompleted(targetTransmit);

		// A completed RequestConnection starts the mode read; a ModeReader or ModeWriter also
		// releases the orientation lock that writeMode sets before starting.
		if (targetTransmit instanceof RequestConnection) {
			Logger.v(LOG_TAG, "onComplete 1 !!");

			RequestConnection requestConnection = (RequestConnection) targetTransmit;

			onRequestConnectionRecieved();
		} else if (targetTransmit instanceof StatusReader) {
			Logger.v(LOG_TAG, "onComplete StatusReader !!");
			StatusReader statusReader = (StatusReader) targetTransmit;
			onStatusRead(statusReader);

		} else if (targetTransmit instanceof ModeReader) {
			Logger.v(LOG_TAG, "onComplete 2 !!");
			this.unfixScreenOrientation();

			ModeReader modeReader = (ModeReader) targetTransmit;
			onModeRead(modeReader);

			if (getBluetoothConnection() != null
			    && getBluetoothConnection().isOpened() && !isPaused()) {
			}

		} else if (targetTransmit instanceof ModeWriter) {
			this.unfixScreenOrientation();

			ModeWriter modeWriter = (ModeWriter) targetTransmit;
			onModeWrite(modeWriter);

			if (getBluetoothConnection() != null
			    && getBluetoothConnection().isOpened() && !isPaused()) {
			}

		} else {
			super.onCompleted(targetTransmit);
		}
	}

	@Override
	public void onInCompleted(AbstractDeviceTransmit targetTransmit) {

		Logger.v(LOG_TAG, "onComplete!!");
		super.onCompleted(targetTransmit);

		if (targetTransmit instanceof RequestConnection) {
			Logger.v(LOG_TAG, "onComplete 1 !!");

			RequestConnection requestConnection = (RequestConnection) targetTransmit;

			onRequestConnectionRecieved();
		} else if (targetTransmit instanceof StatusReader) {
			Logger.v(LOG_TAG, "onComplete StatusReader !!");
			StatusReader statusReader = (StatusReader) targetTransmit;
			onStatusRead(statusReader);

		} else if (targetTransmit instanceof ModeReader) {
			Logger.v(LOG_TAG, "onComplete 2 !!");
			this.unfixScreenOrientation();

			ModeReader modeReader = (ModeReader) targetTransmit;
			onModeRead(modeReader);

			if (getBluetoothConnection() != null
			    && getBluetoothConnection().isOpened() && !isPaused()) {
			}

		} else if (targetTransmit instanceof ModeWriter) {
			this.unfixScreenOrientation();

			ModeWriter modeWriter = (ModeWriter) targetTransmit;
			onModeWrite(modeWriter);

			if (getBluetoothConnection() != null
			    && getBluetoothConnection().isOpened() && !isPaused()) {
			}

		} else {
			super.onCompleted(targetTransmit);
		}
	}

	@Override
	public void onErrored(AbstractDeviceTransmit targetTransmit,
	                      DeviceTransmitError errorCd) {
		super.onErrored(targetTransmit, errorCd);
		// Any transmit error is treated as a disconnect: the alert is shown and modeAttribute
		// cleared.
		this.updateToDiscounetedStatus();

		// A failed mode read also resets the label and hides the save controls, even when the
		// connection itself is still open.
		if (targetTransmit instanceof ModeReader) {
			((TextView) findViewById(R.id.nowSparkMode))
					.setText(R.string.sparkmode_none);
			findViewById(R.id.saveChangeModeButton).setVisibility(
			    View.INVISIBLE);
			findViewById(R.id.descriptionModeChange).setVisibility(
			    View.INVISIBLE);
		}
	}

	@Override
	public void onStatus(AbstractDeviceTransmit targetTransmit, int loadStatus) {
		// Forwards the transmit's load progress to the progress display.
		valueProgress(loadStatus);

	}

	@Override
	public void onFailedToOpenConnection() {
		Logger.v(LOG_TAG, "onFailedToOpenConnection");
		this.updateToDiscounetedStatus();
		super.onFailedToOpenConnection();
	}

	@Override
	protected void executeDeviceCmd() {
		// Does nothing without an open connection, leaving cmdTargetBlutooth as set; otherwise
		// starts the mode read and clears the pending command to 0.
		if (getBluetoothConnection() != null
		    && getBluetoothConnection().isOpened()) {
			onRequestConnectionRecieved();
			cmdTargetBlutooth = 0;
		}
	}

	private void onRequestConnectionRecieved() {
		readMode();
	}

	private void onStatusRead(StatusReader statusReader) {
		Logger.v(LOG_TAG, "onStatusRead");

		showAlertNotLoading(false);

		// 接続状況の表示
		showConnectionStatus();

		// Reschedules only while not paused and while the timer is still set. readMode and
		// prepareWritingMode set it to null, so a status read that finishes after a mode read or
		// write has started does not restart polling.
		if (!isPaused()) {
			if (timer != null) {
				scheduleToReadDeviceStatus(false);
			}

		}
	}

	private void onModeRead(ModeReader modeReader) {
		this.hideProgress();
		Logger.v(LOG_TAG, "onComplete - onCompleted reading to device.");
		modeAttribute = modeReader.getModeAttribute();

		// The save button and its help text are visible only when isNowProMode is true. A device
		// in pro mode shows the pro label and the button; one in easy mode shows the easy label
		// with both hidden.
		findViewById(R.id.descriptionModeChange).setVisibility(
		    showModeChange() ? View.VISIBLE : View.INVISIBLE);
		findViewById(R.id.saveChangeModeButton).setVisibility(
		    showModeChange() ? View.VISIBLE : View.INVISIBLE);

		((TextView) findViewById(R.id.nowSparkMode))
				.setText(modeAttribute.isNowProMode() ? R.string.sparkmode_pro
				         : R.string.sparkmode_easy);
		showAlertNotLoading(false);

		// 接続状況の表示
		showConnectionStatus();
		unfixScreenOrientation();

		// Starts the status polling chain with the 5 s delay.
		if (!isPaused()) {
			scheduleToReadDeviceStatus(false);
		}
	}

	private void onModeWrite(ModeWriter modeWriter) {
		this.hideProgress();
		Logger.v(LOG_TAG, "onComplete - onCompleted writing to device.");
		showAlertNotLoading(false);

		// The label below follows isNowProMode, while the notice text follows isEepromProMode of
		// the same attribute.
		modeAttribute = modeWriter.getModeAttribute();

		findViewById(R.id.descriptionModeChange).setVisibility(
		    showModeChange() ? View.VISIBLE : View.INVISIBLE);
		findViewById(R.id.saveChangeModeButton).setVisibility(
		    showModeChange() == false ? View.INVISIBLE : View.VISIBLE);

		((TextView) findViewById(R.id.nowSparkMode))
				.setText(modeAttribute.isNowProMode() ? R.string.sparkmode_pro
				         : R.string.sparkmode_easy);

		// Dismissing the notice releases the orientation lock, in addition to the release already
		// done in onCompleted.
		notice(getString(modeAttribute.isEepromProMode() ? R.string.message_notice_write_promode_completed
		                 : R.string.message_notice_write_easymode_completed),
		       new DialogInterface.OnDismissListener() {

			       @Override
			       public void onDismiss(DialogInterface dialog) {
				       ModeChangeActivity.this.unfixScreenOrientation();
			       }
		       });

		// The link is closed after every completed write.
		disconnectDevice();

	}

	private void readMode() {
		// Status polling stops while the mode read runs; onModeRead starts it again.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		showHorizontalProgress(getString(R.string.message_progress_read_from_device));
		SocketStringTransmit target = new SocketStringTransmit(
		    getBluetoothConnection());

		// The reader reports progress, completion and errors back through this activity's
		// callbacks.
		ModeReader modeReader = new ModeReader(target, this,
		    getConnectionSocketNo());
		Logger.v(LOG_TAG, "onComplete - modeReader start");
		modeReader.start();
	}

	private void prepareWritingMode() {
		// Polling is cancelled even when no connection is open, so a click without a connection
		// stops status reads and writes nothing.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		if (getBluetoothConnection() != null
		    && getBluetoothConnection().isOpened()) {
			writeMode();
		}

	}

	private void writeMode() {
		showHorizontalProgress(getString(R.string.message_progress_write_to_device));
		SocketStringTransmit target = new SocketStringTransmit(
		    getBluetoothConnection());

		ModeWriter modeWriter = new ModeWriter(target, this,
		    getConnectionSocketNo());
		modeWriter.setChangeMode(0);
		Logger.v(LOG_TAG, "onComplete - ParameterWriter start");
		// Orientation is locked before the writer starts so a rotation does not recreate the
		// activity mid-write; completion and the notice dismissal unlock it.
		this.fixScreenOrientation();
		modeWriter.start();
	}

	private void scheduleToReadDeviceStatus(boolean isImmediate) {
		Logger.v(LOG_TAG, "scheduleToReadDeviceStatus");
		// Each call makes a fresh non-daemon Timer and cancels any previous one.
		if (timer != null) timer.cancel();
		timer = new Timer(false);

		// One-shot task: it fires once, after 0 ms or 5000 ms, on the Timer's own thread rather
		// than the UI thread. Polling continues only because onStatusRead schedules the next read.
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				ModeChangeActivity.this.readStatusFromDevice();
			}
		}, isImmediate ? 0 : TIMER_PERIOD);

	}

	private void showAlertNotLoading(boolean show) {

		findViewById(R.id.changeModeAlertView).setVisibility(
		    show ? View.VISIBLE : View.INVISIBLE);

	}

	/**
	 * Shows an info dialog with the message; pressing OK reconnects through connectDevice.
	 */
	protected void alertAndReload(String message) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(R.string.title_alert);
		builder.setMessage(message);
		builder.setPositiveButton(getResources().getString(R.string.action_ok),
		new DialogInterface.OnClickListener() {
			public void onClick(
			final DialogInterface dialog,
			int whichButton) {
				connectDevice();
			}
		});
		// ダイアログ表示
		builder.show();

	}

	private void updateToDiscounetedStatus() {
		// Order matters: the alert is shown and modeAttribute cleared before showConnectionStatus,
		// which hides the mode controls when the connection is not open.
		showAlertNotLoading(true);
		modeAttribute = null;
		showConnectionStatus();
	}

	private boolean showModeChange() {
		// True only when the device reports pro mode now; modeAttribute must be non-null.
		return modeAttribute.isNowProMode() ? true : false;
	}
}
