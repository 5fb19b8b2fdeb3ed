/*
 * Lets the user set the TPS low and high thresholds of a device over Bluetooth while watching the
 * live TPS reading on an OpenGL chart. The thresholds live in tpsHigh and tpsLow. Four buttons
 * change them in fixed steps, they are clamped to bounds from the inherited getters, and they are
 * copied into the shared DeviceParameters on pause and before a write. Device work runs as
 * transmitters whose results arrive in onCompleted, onInCompleted or onErrored, which branch on
 * the transmitter type. The pending command in cmdTargetBlutooth chains connect, read, write and
 * verify, and a one-shot Timer, rescheduled after each status read, polls the device.
 */
package com.obtevia.enigma;

import android.content.DialogInterface;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.android.util.DeviceUtils;
import com.obtevia.enigma.device.AbstractDeviceTransmit;
import com.obtevia.enigma.device.DeviceTransmitError;
import com.obtevia.enigma.device.ParameterReader;
import com.obtevia.enigma.device.ParameterVerifyer;
import com.obtevia.enigma.device.ParameterWriter;
import com.obtevia.enigma.device.RequestConnection;
import com.obtevia.enigma.device.StatusReader;
import com.obtevia.enigma.device.entity.DeviceParameters;
import com.obtevia.enigma.device.entity.RunningStatusAttribute;
import com.obtevia.enigma.opengl.TpsChartRenderer;

import java.util.Timer;
import java.util.TimerTask;

public class TpsSettingActivity extends AbstractActivity {

	private static final String LOG_TAG = "TpsSettingActivity";

	private static final int MAX_ERROR_COUNT = 3;

	/**
	 * ミリ秒
	 */
	private static final int TIMER_PERIOD = 100;

	private TpsChartRenderer tpsChartRenderer;
	private GLSurfaceView tpsChartView;

	/**
	 * Working threshold values. The chart, the percent readout and the button states read them,
	 * and onPause or a write copies them into the device parameters.
	 */
	private int tpsHigh;
	private int tpsLow;

	private int errorCount = 0;

	Handler mHandler = new Handler();

	/**
	 * Non-null only while status polling is active. onResume creates it, and onPause, onErrored,
	 * writeParameters and verifyParameters cancel and null it, which stops the StatusReader
	 * callbacks from rescheduling.
	 */
	Timer timer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tps_setting);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.title_tps_setting);

		tpsChartView = (GLSurfaceView) findViewById(R.id.tpsSettingChartView);
		// 透明ウィジェット
		tpsChartView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);

		tpsChartRenderer = new TpsChartRenderer();
		tpsChartView.setRenderer(tpsChartRenderer);

		// 最前面
		tpsChartView.setZOrderOnTop(true);
		// The chart draws only on request, so every renderer change in this class is followed by
		// requestRender.
		tpsChartView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

		Button decLowTpsButton = (Button) findViewById(R.id.decLowTpsButton);
		decLowTpsButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each of the four buttons moves its threshold by incrementTpsUnit in its own
				// direction; the handler clamps the value and refreshes the button states.
				TpsSettingActivity.this.onTpsLowIncremented(-incrementTpsUnit());
			}
		});

		Button incLowTpsButton = (Button) findViewById(R.id.incLowTpsButton);
		incLowTpsButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				TpsSettingActivity.this.onTpsLowIncremented(incrementTpsUnit());
			}
		});

		Button decHighTpsButton = (Button) findViewById(R.id.decHighTpsButton);
		decHighTpsButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				TpsSettingActivity.this.onTpsHighIncremented(-incrementTpsUnit());
			}
		});

		Button incHighTpsButton = (Button) findViewById(R.id.incHighTpsButton);
		incHighTpsButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				TpsSettingActivity.this.onTpsHighIncremented(incrementTpsUnit());
			}
		});

		Button saveTpsButton = (Button) findViewById(R.id.saveTpsButton);
		saveTpsButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				writeParameters();
			}
		});
	}

	@Override
	protected void onResume() {
		Logger.v(LOG_TAG, "onResume!");
		// A fresh Timer marks polling as active; StatusReader callbacks reschedule only while it
		// is non-null.
		timer = new Timer();
		super.onResume();

		if (getDeviceParameters() != null) {
			tpsHigh = getDeviceParameters().getTpsHigh();
			tpsLow = getDeviceParameters().getTpsLow();

			// Stored values are clamped into the inherited bounds; for example, with an upper
			// bound of 3849 a stored 4000 becomes 3849.
			if (tpsHigh > getTPS_HiUpper())
				tpsHigh = getTPS_HiUpper();
			if (tpsHigh < getTPS_HiUnder())
				tpsHigh = getTPS_HiUnder();
			if (tpsLow > getTPS_LowUpper())
				tpsLow = getTPS_LowUpper();
			if (tpsLow < getTPS_LowUnder())
				tpsLow = getTPS_LowUnder();

		} else {
			// With no parameters loaded, the full 0..4095 range is used and the screen is marked
			// disconnected; the zero-step calls below then pull these values to the bounds.
			tpsHigh = 4095;
			tpsLow = 0;
			updateToDiscounetedStatus();
		}

		tpsChartRenderer = initRenderer(tpsChartRenderer);
		updateTpsAnalogPercent(null);
		updateTpsAnalogVolt(null);

		// A zero step only clamps and refreshes. If a value lies past the bound checked first, the
		// early return sets the bound without touching the renderer or the buttons.
		onTpsHighIncremented(0);
		onTpsLowIncremented(0);

		BaseApplication appli = (BaseApplication) getApplication();

		setBarTitle(getString(R.string.title_tps_setting));

		// Reuses an open connection to read parameters at once; otherwise connectDevice queues the
		// read for when the connection completes.
		if (getBluetoothConnection() != null && getBluetoothConnection().isOpened()) {
			// read parameters
			cmdTargetBlutooth = CMD_BLUETOOTH_READ_PARAMETERS;
			executeDeviceCmd();
		} else {
			connectDevice();
		}
	}

	@Override
	public void onPause() {
		setPaused(true);
		Logger.v(LOG_TAG, "onPause!");

		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		// Clamped values are written back, so the shared DeviceParameters keeps the edits while
		// this screen is away.
		if (getDeviceParameters() != null) {
			if (tpsHigh > getTPS_HiUpper())
				tpsHigh = getTPS_HiUpper();
			if (tpsHigh < getTPS_HiUnder())
				tpsHigh = getTPS_HiUnder();
			if (tpsLow > getTPS_LowUpper())
				tpsLow = getTPS_LowUpper();
			if (tpsLow < getTPS_LowUnder())
				tpsLow = getTPS_LowUnder();

			getDeviceParameters().setTpsHigh(tpsHigh);
			getDeviceParameters().setTpsLow(tpsLow);
		}

		// The connection is kept while isReadingStatus reports true; otherwise it is closed and
		// cleared.
		if (!isReadingStatus() && getBluetoothConnection() != null) {
			getBluetoothConnection().disconnect();
			setBluetoothConneciton(null);
		}

		super.onPause();
	}

	@Override
	protected void addSettingMenuItem(SubMenu subMenu) {
		super.addSettingMenuItem(subMenu);

		// Shows every setting item as an action and disables the TPS item, which opens this same
		// screen.
		for (int i = 0; i < subMenu.size(); i++) {
			MenuItem item = subMenu.getItem(i);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			switch (item.getItemId()) {
			case R.id.action_tps_setting:
				item.setTitle(R.string.action_tps_setting);
				item.setEnabled(false);
				break;
			case R.id.action_limiter_setting:
				item.setTitle(R.string.action_limiter_setting);
				item.setEnabled(true);
				break;
			case R.id.action_pump:
				item.setTitle(R.string.action_pump);
				item.setEnabled(true);
				break;
			}
		}
	}

	@Override
	protected void executeDeviceCmd() {
		// Does nothing unless the connection is open; each branch clears the pending command so
		// that it runs only once.
		if (getBluetoothConnection() != null && getBluetoothConnection().isOpened()) {
			// 5: read parameters, 4: write parameters, 9: verify parameters, 0: none
			if (cmdTargetBlutooth == CMD_BLUETOOTH_READ_PARAMETERS) {
				SocketStringTransmit transmitter = new SocketStringTransmit(getBluetoothConnection());
				ParameterReader parameterReader = new ParameterReader(transmitter, this, getConnectionSocketNo());
				// The reader fills a new DeviceParameters object, and onParametersRead stores it
				// when the read completes.
				parameterReader.setParameters(new DeviceParameters());
				Logger.v(LOG_TAG, "onComplete - ParameterReader start");
				showHorizontalProgress(getString(R.string.message_progress_read_from_device));
				parameterReader.start();

				cmdTargetBlutooth = 0;

			} else if (cmdTargetBlutooth == CMD_BLUETOOTH_WRITE_PARAMETERS) {
				onPreparedWritingParameter();
				cmdTargetBlutooth = 0;
			} else if (cmdTargetBlutooth == CMD_BLUETOOTH_VERIFY_PARAMETERS) {
				verifyParameters();
				cmdTargetBlutooth = 0;
			}
		}
	}

	@Override
	protected void showDeviceList() {

		// Drops the current device and starts connecting with a read pending, so parameters are
		// read again once a connection completes.
		if (getBluetoothConnection() != null) {
			getBluetoothConnection().disconnect();
		}
		setCurrentDevice(null);

		cmdTargetBlutooth = CMD_BLUETOOTH_READ_PARAMETERS;
		startConnectingToDevice();
	}

	@Override
	protected void connectDevice() {
		// The orientation stays fixed until onParametersRead, a verify result, or the dismissal of
		// its dialog unfixes it.
		fixScreenOrientation();

		disconnectDevice();

		cmdTargetBlutooth = CMD_BLUETOOTH_READ_PARAMETERS;
		startConnectingToDevice();
	}

	@Override
	protected void addOptionMenuItem(SubMenu subMenu) {
		super.addOptionMenuItem(subMenu);
		// Adds connect and disconnect items in group 1 at orders 13 and 14, then titles and
		// enables them, with every item shown as an action.
		subMenu.add(1, R.id.action_connect_device, 13, "device_list");
		subMenu.add(1, R.id.action_disconnect_device, 14, "disconnect_device");
		for (int i = 0; i < subMenu.size(); i++) {
			MenuItem item = subMenu.getItem(i);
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

		Button saveTpsButton = (Button) findViewById(R.id.saveTpsButton);
		// The save button is shown and the alert hidden only while the connection is open;
		// otherwise it is the reverse.
		saveTpsButton.setVisibility(getBluetoothConnection() != null && getBluetoothConnection().isOpened() ? View.VISIBLE
				: View.INVISIBLE);

		View tpsSettingAlertView = findViewById(R.id.tpsSettingAlertView);
		tpsSettingAlertView.setVisibility(getBluetoothConnection() != null && getBluetoothConnection().isOpened() ? View.INVISIBLE
				: View.VISIBLE);

	}

	@Override
	public void onCompleted(AbstractDeviceTransmit transmitter) {
		Logger.v(LOG_TAG, "onComplete!!");
		// super.onCompleted runs here and again in the final else for any transmitter that is
		// neither a writer nor a verifier.
		super.onCompleted(transmitter);
		View tpsSettingAlertView = findViewById(R.id.tpsSettingAlertView);
		tpsSettingAlertView.setVisibility(View.INVISIBLE);
		Button saveTpsButton = (Button) findViewById(R.id.saveTpsButton);
		saveTpsButton.setEnabled(true);

		// After connecting, the pending parameter read (code 5) or write (code 4) is run.
		if (transmitter instanceof RequestConnection) {
			if (cmdTargetBlutooth == CMD_BLUETOOTH_READ_PARAMETERS || cmdTargetBlutooth == CMD_BLUETOOTH_WRITE_PARAMETERS) {
				executeDeviceCmd();
			}
		} else if (transmitter instanceof StatusReader) {
			// A status read that arrives before parameters are loaded queues and starts a
			// parameter read.
			if (getDeviceParameters() == null) {
				cmdTargetBlutooth = CMD_BLUETOOTH_READ_PARAMETERS;
				executeDeviceCmd();
			}

			final StatusReader reader = (StatusReader) transmitter;
			RunningStatusAttribute status = reader.getRunningStatusAttribute();
			onStatusRead(status);
			errorCount = 0;
			// Polling continues after a 100 ms delay only while the screen is not paused and the
			// timer exists, so nulling the timer ends the loop.
			if (!isPaused() && timer != null) {
				scheduleToReadDeviceStatus(false);
			}
		}

		if (transmitter instanceof ParameterReader) {
			ParameterReader reader = (ParameterReader) transmitter;
			onParametersRead(reader);

			// Once parameters load, polling starts at once; force creates a new timer even when
			// the field was null.
			if (!isPaused()) {
				scheduleToReadDeviceStatus(true);
			}
		}

		if (transmitter instanceof ParameterWriter) {
			ParameterWriter writer = (ParameterWriter) transmitter;
			// A completed write goes straight to verification through onParameterWrite.
			onParameterWrite(writer);
		} else if (transmitter instanceof ParameterVerifyer) {
			unfixScreenOrientation();
			ParameterVerifyer verifyer = (ParameterVerifyer) transmitter;
			// A verifier that reaches onCompleted counts as a match and shows the success notice;
			// polling then resumes.
			onParameterVerify(verifyer, true);
			if (!isPaused()) {
				scheduleToReadDeviceStatus(false);
			}
		} else {
			super.onCompleted(transmitter);
		}
		showConnectionStatus();
	}

	@Override
	public void onInCompleted(AbstractDeviceTransmit transmitter) {
		Logger.v(LOG_TAG, "onComplete!!");
		// This also hands off to super.onCompleted. It differs from onCompleted in two ways: a
		// finished connection reruns only a pending read, not a write, and a verifier arriving
		// here is reported as a mismatch.
		super.onCompleted(transmitter);
		View tpsSettingAlertView = findViewById(R.id.tpsSettingAlertView);
		tpsSettingAlertView.setVisibility(View.INVISIBLE);
		Button saveTpsButton = (Button) findViewById(R.id.saveTpsButton);
		saveTpsButton.setEnabled(true);

		if (transmitter instanceof RequestConnection) {
			if (cmdTargetBlutooth == CMD_BLUETOOTH_READ_PARAMETERS) {
				executeDeviceCmd();
			}
		} else if (transmitter instanceof StatusReader) {
			if (getDeviceParameters() == null) {
				cmdTargetBlutooth = CMD_BLUETOOTH_READ_PARAMETERS;
				executeDeviceCmd();
			}

			final StatusReader reader = (StatusReader) transmitter;
			RunningStatusAttribute status = reader.getRunningStatusAttribute();
			onStatusRead(status);
			errorCount = 0;
			if (!isPaused() && timer != null) {
				scheduleToReadDeviceStatus(false);
			}
		}

		if (transmitter instanceof ParameterReader) {
			ParameterReader reader = (ParameterReader) transmitter;
			onParametersRead(reader);

			if (!isPaused()) {
				scheduleToReadDeviceStatus(true);
			}
		}

		if (transmitter instanceof ParameterWriter) {
			ParameterWriter writer = (ParameterWriter) transmitter;
			onParameterWrite(writer);
		} else if (transmitter instanceof ParameterVerifyer) {
			unfixScreenOrientation();
			ParameterVerifyer verifyer = (ParameterVerifyer) transmitter;
			onParameterVerify(verifyer, false);
			if (!isPaused()) {
				scheduleToReadDeviceStatus(false);
			}
		} else {
			super.onCompleted(transmitter);
		}
		showConnectionStatus();
	}

	@Override
	public void onErrored(AbstractDeviceTransmit transmitter, DeviceTransmitError cause) {
		Logger.v(LOG_TAG, "onErrored!!");
		// On any error the menu is rebuilt and the screen shows as disconnected. Only a failed
		// status read also drops the connection, stops polling, clears the device and blanks the
		// readouts.
		supportInvalidateOptionsMenu();
		super.onErrored(transmitter, cause);
		updateToDiscounetedStatus();
		if (transmitter instanceof StatusReader) {

			final StatusReader reader = (StatusReader) transmitter;
			if (getBluetoothConnection() != null) {
				getBluetoothConnection().disconnect();
				setBluetoothConneciton(null);
			}
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			setCurrentDevice(null);
			updateTpsAnalogPercent(null);
			updateTpsAnalogVolt(null);
		}
	}

	@Override
	public void onStatus(AbstractDeviceTransmit transmitter, int status) {
		// Forwards transfer progress to the progress display.
		valueProgress(status);
	}

	@Override
	public void onFailedToOpenConnection() {
		updateToDiscounetedStatus();
		super.onFailedToOpenConnection();
	}

	/**
	 * Adds unit, which is negative to lower, positive to raise, or 0 to only refresh, and clamps
	 * the result into the high bounds. A step past the upper bound sets the bound and returns
	 * without redrawing or updating the buttons; with bounds 3104..3849, 3840 plus 20 becomes 3849
	 * and returns.
	 */
	private void onTpsHighIncremented(int unit) {
		if (tpsHigh + unit > getTPS_HiUpper()) {
			tpsHigh = getTPS_HiUpper();
			return;
		}

		tpsHigh += unit;

		if (tpsHigh > getTPS_HiUpper())
			tpsHigh = getTPS_HiUpper();

		// A result below the range is raised to the bound; for example, 3110 minus 20 gives 3090,
		// which becomes 3104.
		if (tpsHigh < getTPS_HiUnder())
			tpsHigh = getTPS_HiUnder();

		Logger.v(LOG_TAG, "onTpsHighIncremented, inc=" + unit + ",result=" + tpsHigh);

		tpsChartRenderer.setTpsHigh(tpsHigh);
		tpsChartView.requestRender();

		final View incHighButton = findViewById(R.id.incHighTpsButton);
		// A button is enabled only if one more full step stays inside the bounds; at 3120 with a
		// lower bound of 3104, 3100 falls below it, so decrease is disabled.
		incHighButton.setEnabled(tpsHigh + incrementTpsUnit() <= getTPS_HiUpper());
		final View decHighButton = findViewById(R.id.decHighTpsButton);
		decHighButton.setEnabled(tpsHigh - incrementTpsUnit() < getTPS_HiUnder() ? false : true);

	}

	/**
	 * Mirrors onTpsHighIncremented, but the early return sits on the lower bound: a step below it
	 * sets tpsLow to the bound and returns without redrawing.
	 */
	private void onTpsLowIncremented(int unit) {
		if (tpsLow + unit < getTPS_LowUnder()) {
			tpsLow = getTPS_LowUnder();
			return;
		}

		tpsLow += unit;

		if (tpsLow < getTPS_LowUnder())
			tpsLow = getTPS_LowUnder();

		if (tpsLow > getTPS_LowUpper())
			tpsLow = getTPS_LowUpper();

		Logger.v(LOG_TAG, "onTpsLowIncremented, inc=" + unit + ",result=" + tpsLow);

		tpsChartRenderer.setTpsLow(tpsLow);
		tpsChartView.requestRender();
		final View incLowButton = findViewById(R.id.incLowTpsButton);
		incLowButton.setEnabled(tpsLow + incrementTpsUnit() <= getTPS_LowUpper());
		final View decLowButton = findViewById(R.id.decLowTpsButton);
		decLowButton.setEnabled(tpsLow - incrementTpsUnit() < getTPS_LowUnder() ? false : true);
	}

	/**
	 * Refreshes the readouts and the chart from one status sample. The zero-step calls re-evaluate
	 * the button states, and the percent is computed against the current thresholds.
	 */
	private void onStatusRead(RunningStatusAttribute status) {
		Logger.v(LOG_TAG, "tps analog = " + status.tpsAnalog);
		updateTpsAnalogVolt(status.tpsAnalog);
		updateTpsAnalogPercent(status.tpsAnalog);
		tpsChartRenderer.setTpsAnalog(status.tpsAnalog);
		tpsChartView.requestRender();
		onTpsHighIncremented(0);
		onTpsLowIncremented(0);
		setIgnitionSing(status);
		setInjectionSing(status);
		showConnectionStatus();
	}

	private void onParametersRead(ParameterReader reader) {
		hideProgress();
		// Replaces the shared parameters with the values the device sent and takes both thresholds
		// from them.
		setDeviceParameters(reader.getParameters());
		tpsHigh = reader.getParameters().getTpsHigh();
		tpsLow = reader.getParameters().getTpsLow();

		// Out-of-range values fall back to the defaults
		if (tpsHigh > getTPS_HiUpper() || tpsHigh < getTPS_HiUnder())
			tpsHigh = getTPS_HiDefault();
		if (tpsLow > getTPS_LowUpper() || tpsLow < getTPS_LowUnder())
			tpsLow = getTPS_LowDefault();

		Logger.v(LOG_TAG, "tps low = " + tpsLow + ",tps high = " + tpsHigh);
		tpsChartRenderer.setTpsHigh(tpsHigh);
		tpsChartRenderer.setTpsLow(tpsLow);
		tpsChartView.requestRender();
		showConnectionStatus();
		unfixScreenOrientation();
	}

	private void onParameterWrite(ParameterWriter writer) {
		hideProgress();
		showConnectionStatus();
		// The verifier runs on the same connection and stops polling before it starts.
		verifyParameters();
	}

	private void onPreparedWritingParameter() {
		// Device parameters must already be loaded, as they are used without a null check. The
		// thresholds are clamped, then copied together with three values from the inherited
		// getters into the shared object that the writer sends.
		final SocketStringTransmit transmitter = new SocketStringTransmit(getBluetoothConnection());
		final ParameterWriter writer = new ParameterWriter(transmitter, this, getConnectionSocketNo());

		if (tpsHigh > getTPS_HiUpper())
			tpsHigh = getTPS_HiUpper();
		if (tpsHigh < getTPS_HiUnder())
			tpsHigh = getTPS_HiUnder();
		if (tpsLow > getTPS_LowUpper())
			tpsLow = getTPS_LowUpper();
		if (tpsLow < getTPS_LowUnder())
			tpsLow = getTPS_LowUnder();

		getDeviceParameters().setTpsHigh(tpsHigh);
		getDeviceParameters().setTpsLow(tpsLow);
		getDeviceParameters().setSubFullSWRpm(getSubFullSWRpm());
		getDeviceParameters().setSubFullSWHis(getSubFullSWHis());
		getDeviceParameters().setNoRevLimitHis(getNoRevLimitHis());

		Button saveTpsButton = (Button) findViewById(R.id.saveTpsButton);
		// Save stays disabled until onCompleted or onInCompleted enables it again.
		saveTpsButton.setEnabled(false);
		showHorizontalProgress(getString(R.string.message_progress_write_to_device));
		writer.setParameters(getDeviceParameters());
		Logger.v(LOG_TAG, "onComplete - ParameterWriter start");
		writer.start();
	}

	private void onParameterVerify(ParameterVerifyer verifyer, boolean isVerified) {
		hideProgress();
		showConnectionStatus();
		// Either outcome shows a notice, and the orientation is unfixed when that notice is
		// dismissed.
		if (isVerified) {
			Logger.v(LOG_TAG, "onComplete - onCompleted Verifying to device.");
			notice(getString(R.string.message_notice_write_tps_low_hight), new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					unfixScreenOrientation();
				}
			});
		} else {
			Logger.v(LOG_TAG, "onInCompleted verifying from device.");
			notice(getString(R.string.message_error_verify), new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					unfixScreenOrientation();
				}
			});
		}
	}

	private TpsChartRenderer initRenderer(TpsChartRenderer renderer) {
		// The chart axis reaches 409 beyond the 0..4095 value range on each side, from -409 to
		// 4504.
		renderer.setMaxChartValue(4504);
		renderer.setMinChartValue(-409);

		renderer.setMaxValue(4095);
		renderer.setMinValue(0);

		renderer.setTpsHigh(tpsHigh);
		renderer.setTpsLow(tpsLow);

		renderer.setFontSize(DeviceUtils.dpiToPx(18, this));
		return renderer;
	}

	private void writeParameters() {

		String message = validate();
		if (message != null) {
			alert(message);
		} else {
			// Polling is stopped before the write; it restarts only after the verification result
			// arrives.
			if (timer != null) {
				timer.cancel();
				timer = null;
			}

			if (getBluetoothConnection() != null && getBluetoothConnection().isOpened()) {
				onPreparedWritingParameter();
			} else {
				// write parameters once connected
				cmdTargetBlutooth = CMD_BLUETOOTH_WRITE_PARAMETERS;
				startConnectingToDevice();
			}
		}
	}

	/**
	 * Stops polling and starts a ParameterVerifyer given the shared parameters on the current
	 * connection. Its result arrives in onCompleted as a match or in onInCompleted as a mismatch.
	 */
	private void verifyParameters() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		showHorizontalProgress(getString(R.string.message_progress_verify_from_device));
		SocketStringTransmit transmitter = new SocketStringTransmit(getBluetoothConnection());
		ParameterVerifyer parameteredWriteVerifyer = new ParameterVerifyer(transmitter, this, getConnectionSocketNo());
		parameteredWriteVerifyer.setParameters(getDeviceParameters());
		Logger.v(LOG_TAG, "onComplete - ParameterVerifyer start");
		parameteredWriteVerifyer.start();
	}

	private String validate() {
		return null;
	}

	/**
	 * Runs readStatusFromDevice once, after 0 ms when forced or after TIMER_PERIOD otherwise. The
	 * polling continues only because each completed StatusReader calls this method again.
	 */
	private void scheduleToReadDeviceStatus(boolean force) {
		Logger.v(LOG_TAG, "scheduleToReadDeviceStatus");
		// A new Timer replaces the field and the old one is cancelled. Each Timer is used for one
		// task only.
		if (timer != null) timer.cancel();
		// The task runs on this non-daemon timer thread, not on the UI thread.
		timer = new Timer(false);
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				readStatusFromDevice();
			}
		};
		long period;
		if (force) {
			period = 0;
		} else {
			period = TIMER_PERIOD;
		}
		timer.schedule(task, period);
	}

	private void updateTpsAnalogVolt(Integer tpsAnalog) {
		// A null reading leaves the field blank; otherwise the voltage is shown with two decimals,
		// so 1638 gives "2.00".
		String tpsAnalogVoltText = "";
		if (tpsAnalog != null) {
			float tpsAnalogVolt = tpsAnalogVolt(tpsAnalog);
			tpsAnalogVoltText = String.format("%.2f", tpsAnalogVolt);

		}
		TextView openData = (TextView) findViewById(R.id.tpsAnalogVolt);

		openData.setText(tpsAnalogVoltText);
	}

	private void updateTpsAnalogPercent(Integer tpsAnalog) {
		String tpsAnalogPercentText = "";
		// The field stays blank when there is no reading or when the two thresholds are equal.
		if (tpsAnalog != null) {
			Integer tpsAnalogPercent = tpsAnalogPercent(tpsAnalog, tpsHigh, tpsLow);
			if (tpsAnalogPercent != null)
				tpsAnalogPercentText = String.format("%d", tpsAnalogPercent);
		}
		TextView tpsAnalogPercentField = (TextView) findViewById(R.id.tpsAnalogPercent);
		tpsAnalogPercentField.setText(tpsAnalogPercentText);
	}

	private void setInjectionSing(RunningStatusAttribute status) {
		final View injectionSignOn = findViewById(R.id.injectionSignOn);
		// Green when the flag is set and gray otherwise; setIgnitionSing does the same for
		// ignition.
		if (status.injectionSignOn()) {
			injectionSignOn.setBackgroundColor(Color.GREEN);
		} else {
			injectionSignOn.setBackgroundColor(Color.GRAY);
		}
	}

	private void setIgnitionSing(RunningStatusAttribute status) {
		final View ignitionSignOn = findViewById(R.id.ignitionSignOn);
		if (status.ignitionSignOn()) {
			ignitionSignOn.setBackgroundColor(Color.GREEN);
		} else {
			ignitionSignOn.setBackgroundColor(Color.GRAY);
		}
	}

	/**
	 * Step size used by every threshold button and by the button-enable checks.
	 */
	private int incrementTpsUnit() {
		return 20;
	}

	private float tpsAnalogVolt(int tpsAnalog) {
		// Linear scale: 4095 gives 5.0 and 819 gives 1.0.
		return tpsAnalog / 819.0F;
	}

	private Integer tpsAnalogPercent(int tpsAnalog, int openedTsp, int closedTps) {
		// Gives the reading's position between the closed and opened thresholds as a rounded
		// percent, and null when the two are equal, which avoids a division by zero. With low 568,
		// high 3292 and reading 1930, 1362/2724 = 0.5, giving 50. Readings outside the band give
		// values below 0 or above 100.
		return (openedTsp - closedTps) == 0 ? null : Math.round(((float) (tpsAnalog - closedTps) / (float) (openedTsp - closedTps) * 100));
	}

	private void updateToDiscounetedStatus() {
		// Shows the alert and disables save; a later completion callback or showConnectionStatus
		// resets both.
		View tpsSettingAlertView = findViewById(R.id.tpsSettingAlertView);
		tpsSettingAlertView.setVisibility(View.VISIBLE);
		Button saveTpsButton = (Button) findViewById(R.id.saveTpsButton);
		saveTpsButton.setEnabled(false);
	}

}
