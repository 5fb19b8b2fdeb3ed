/*
 * Shows live engine readings from a connected device. Engine speed is drawn on an analog meter and
 * throttle position on a peak meter, both through GLSurfaceView renderers, with rev-limit,
 * temperature and injection-rate text views beside them. onResume blanks every reading and then
 * either schedules a read on the existing Bluetooth connection or starts connecting. A completed
 * RequestConnection starts a StatusReader. Each completed StatusReader updates the views and
 * schedules the next read on a one-shot Timer, which forms the polling loop. Pausing stops the
 * loop; a StatusReader error stops it and drops the connection and the current device.
 */
package com.obtevia.enigma;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.obtevia.android.bluetooth.BluetoothCallback;
import com.obtevia.android.net.SocketConnectCallback;
import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.android.opengl.AnalogMeter;
import com.obtevia.android.opengl.PeakMeter;
import com.obtevia.android.util.DeviceUtils;
import com.obtevia.enigma.device.AbstractDeviceTransmit;
import com.obtevia.enigma.device.DeviceTransmitCallback;
import com.obtevia.enigma.device.DeviceTransmitError;
import com.obtevia.enigma.device.RequestConnection;
import com.obtevia.enigma.device.StatusReader;
import com.obtevia.enigma.device.entity.RunningStatusAttribute;
import com.obtevia.enigma.entity.TemperatureConstant;
import com.obtevia.enigma.model.EngineSpeedMeterParams;
import com.obtevia.enigma.model.InjectionDataModel;
import com.obtevia.enigma.model.ThrottlePositionMeterParams;

import java.util.Timer;
import java.util.TimerTask;

public class MeterActivity extends AbstractActivity implements BluetoothCallback, SocketConnectCallback, DeviceTransmitCallback {
	private static final String LOG_TAG = "MeterActivity";

	/**
	 * Delay in milliseconds before the next read after a successful one, when the read is not
	 * requested immediately.
	 */
	private static final int TIMER_PERIOD = 100;
	private static final int MAX_ERROR_COUNT = 3;

	GLSurfaceView engineSpeedView;
	GLSurfaceView throttlePositionView;
	TextView engineSpeedValueView;
	TextView throttlePositionValueView;
	
	/**
	 * The renderers are kept in fields so createEngineSpeedRenderer and
	 * createThrottlePositionRenderer return them instead of building new ones when they are
	 * already set.
	 */
	AnalogMeter engineSppedRenderer;
	PeakMeter throttlePositionRenderer;
	
	/**
	 * Holds only the one-shot Timer for the pending read. It is replaced on every schedule and
	 * cancelled and nulled on pause, error and disconnect.
	 */
	Timer timer;
	Handler mHandler = new Handler();
	
	/**
	 * The voltage from the previous read, fed back into balanceVold together with each new raw
	 * reading. It is reset to 0 on resume and after any error.
	 */
	private float currentVoltForTemperature;
	/**
	 * Counts StatusReader errors. It is reset to 0 on resume and after each successful read.
	 */
	private int errorCount = 0;
	/**
	 * Blink phase for the temperature text, kept between 0 and 511 across calls.
	 */
	private int temperatureAlpha = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		dataModel = new InjectionDataModel(getApplicationContext(), (BaseApplication)getApplication());
		
		Configuration config = getResources().getConfiguration();
		
		// Both layouts must contain every id looked up in this class, because each findViewById
		// result is used without a null check.
		if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			setContentView(R.layout.meter);
		} else {
			setContentView(R.layout.meter_horizontal);
		}

		engineSpeedView = (GLSurfaceView)findViewById(R.id.engineSpeedView);
		// Requests 8 bits each for RGBA, a 16-bit depth buffer and no stencil. GLSurfaceView
		// requires this call before setRenderer.
		engineSpeedView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		throttlePositionView = (GLSurfaceView)findViewById(R.id.thtottlePositionView);
		throttlePositionView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		throttlePositionValueView = (TextView)findViewById(R.id.thtottlePositionMeterValue);
		
		
		engineSpeedView.setZOrderOnTop(true);
		engineSppedRenderer = createEngineSpeedRenderer();
		engineSppedRenderer.setNoteText(getString(R.string.note_rev_limit));
		engineSpeedView.setRenderer(engineSppedRenderer);
		// Frames are drawn only on requestRender, so every change to a renderer value in this
		// class is followed by a requestRender call.
		engineSpeedView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		
		throttlePositionView.setZOrderOnTop(true);
		throttlePositionRenderer = createThrottlePositionRenderer();
		throttlePositionView.setRenderer(throttlePositionRenderer);
		throttlePositionView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		
		adjustLayouts();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// If scheduleToReadDeviceStatus runs below, it cancels this Timer and replaces it.
		timer = new Timer();
		LinearLayout v = (LinearLayout) findViewById(R.id.waterTemperatureLayout);
		v.setVisibility(showTemperature() ? View.VISIBLE : View.GONE );
		
		TextView textView = (TextView)findViewById(R.id.waterTemperatureCaption);
		// 1: water, 2: oil, 3: engine
		switch ( whichTemperature() )
		{
		case TemperatureConstant.WATER_TEMPERATURE:
			textView.setText(getString(R.string.name_water_temperature));
			break;
		case TemperatureConstant.OIL_TEMPERATURE:
			textView.setText(getString(R.string.name_oil_temperature));
			break;
		case TemperatureConstant.ENGINE_TEMPERATURE:
			textView.setText(getString(R.string.name_engine_temperature));
			break;
		// An unknown selection hides the temperature row even when showTemperature() made it
		// visible.
		default:
			v.setVisibility(View.GONE);
			break;
		}
		textView = (TextView)findViewById(R.id.waterTemperatureUnit);
		textView.setText(getString(swTemperature() ? R.string.unit_temperatureF : R.string.unit_temperature ));
		
		LinearLayout iv = (LinearLayout) findViewById(R.id.injectionRateLayout);
		iv.setVisibility(showInjectionRate() ? View.VISIBLE : View.GONE );
		
		engineSppedRenderer.params = new EngineSpeedMeterParams((BaseApplication)getApplication());
		throttlePositionRenderer.params = new ThrottlePositionMeterParams();
		
		// Readings are blanked before any data arrives, so values from before the pause are not
		// shown.
		setRevLimit(false);
		setRevLimitValue(null);
		setWaterTemperatureValue(null, true);
		setInjectionRateValue(null);
		errorCount = 0;
		// Without a current device nothing is started. With a live Bluetooth connection the first
		// read is delayed by 500 ms; otherwise a new connection is started.
		if (getCurrentDevice() != null)
		{
			if (getBluetoothConnection() != null) {
				scheduleToReadDeviceStatus(500);
			}
			else {
				connectDevice();
			}
		}


		setBarTitle(getString(R.string.title_meter));
		// The first balanceVold call after resume therefore starts from a voltage of 0.
		currentVoltForTemperature = 0;
		resetViews();
	}
	
	
	
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		adjustLayouts();
	}




	@Override
	public void onPause() {
		// The paused flag is set before the timer is cancelled. A StatusReader that completes
		// afterwards sees isPaused() and does not schedule another read.
		setPaused(true);
		Logger.v(LOG_TAG, "onPause!");
		if ( timer != null ) {
			timer.cancel();
			timer = null;
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	

	@Override
	public void onCompleted(AbstractDeviceTransmit dt) {
		Logger.v(LOG_TAG, "onComplete!! - paused - " + isPaused());
		super.onCompleted(dt);
		
		if (dt instanceof RequestConnection) {
			SocketStringTransmit sst = new SocketStringTransmit(getBluetoothConnection());
			StatusReader r = new StatusReader(sst, this, getConnectionSocketNo());
			r.start();
			
			LinearLayout v = (LinearLayout) findViewById(R.id.waterTemperatureLayout);
			v.setVisibility((showTemperature() ? View.VISIBLE : View.GONE) );
		} else if (dt instanceof StatusReader) {
			unfixScreenOrientation();
			StatusReader r = (StatusReader)dt;
			onStatusRead(r);
			errorCount = 0;
			if ( !isPaused() ) {
				// false selects the TIMER_PERIOD delay of 100 ms.
				scheduleToReadDeviceStatus(false);
			}
		}
		// Runs for every transmit type, including those matched by neither branch.
		showConnectionStatus();
	}

	@Override
	public void onInCompleted(AbstractDeviceTransmit dt) {
		Logger.v(LOG_TAG, "onInComplete!! - paused - " + isPaused());
		super.onCompleted(dt);
		
		if (dt instanceof RequestConnection) {
			SocketStringTransmit sst = new SocketStringTransmit(getBluetoothConnection());
			StatusReader r = new StatusReader(sst, this, getConnectionSocketNo());
			r.start();
		} else if (dt instanceof StatusReader) {
			unfixScreenOrientation();
			StatusReader r = (StatusReader)dt;
			onStatusRead(r);
			errorCount = 0;
			if ( !isPaused() ) {
				scheduleToReadDeviceStatus(false);
			}
		}
		showConnectionStatus();
	}
	
	@Override
	public void onErrored(AbstractDeviceTransmit dt, DeviceTransmitError err) {
		super.onErrored(dt, err);
		
		if (dt instanceof StatusReader) {
			++errorCount;
			if (getBluetoothConnection() != null) {
				getBluetoothConnection().disconnect();
				setBluetoothConneciton(null);
			}
			resetViews();
			setRevLimit(false);
			setRevLimitValue(null);
			setWaterTemperatureValue(null, true);
			setInjectionRateValue(null);
			// The timer is cancelled before the reference is dropped, so its thread ends.
			if (timer != null) timer.cancel();
			timer = null;
			setCurrentDevice(null);
		}
		currentVoltForTemperature = 0;
	}
	
	@Override
	public void onStatus(AbstractDeviceTransmit dt, int status) {
	}
	
	
	/**
	 * Unlike connectDevice, this clears the current device before starting the connection.
	 */
	protected void showDeviceList()
	{
		setCurrentDevice(null);
		cmdTargetBlutooth = CMD_BLUETOOTH_STATUS;
		startConnectingToDevice();
	}
	
	protected void connectDevice()
	{
		cmdTargetBlutooth = CMD_BLUETOOTH_STATUS;
		startConnectingToDevice();
	}
	
	/**
	 * After the superclass disconnect, the pending read is cancelled and the meters are blanked.
	 */
	protected void disconnectDevice()
	{
		super.disconnectDevice();
		
		if ( timer != null ) {
			timer.cancel();
			timer = null;
		}
		Logger.v(LOG_TAG, "disconnectDevice");
		resetViews();
		engineSpeedView.requestRender();
		throttlePositionView.requestRender();
	}
	
	/**
	 * Only the unit label changes here. The number shown switches units at the next
	 * setWaterTemperatureValue call, which reads swTemperature().
	 */
	protected void toCelsius()
	{
		super.toCelsius();
		TextView textView = (TextView)findViewById(R.id.waterTemperatureUnit);
		textView.setText(getString(R.string.unit_temperature));
	}

	protected void toFahrenheit()
	{
		super.toFahrenheit();
		TextView textView = (TextView)findViewById(R.id.waterTemperatureUnit);
		textView.setText(getString(R.string.unit_temperatureF));
	}
	
	/**
	 * Adds four items in group 1 with order values 11 to 14, so to_fahrenheit sorts first. The
	 * literal titles are replaced with string resources in the loop. The loop walks every item in
	 * the menu, including those added by the superclass, and sets each one to always show as an
	 * action; only these four ids get a title and are enabled.
	 */
	protected void addOptionMenuItem(SubMenu menu)
	{
		super.addOptionMenuItem(menu);
		menu.add(1, R.id.action_disconnect_device, 14, "disconnect_device");
		menu.add(1, R.id.action_connect_device, 13, "connect_device");
		menu.add(1, R.id.action_to_celsius, 12, "to_celsius");
		menu.add(1, R.id.action_to_fahrenheit, 11, "to_fahrenheit");

		for ( int i = 0 ; i < menu.size() ; i++ )
		{
			MenuItem item = menu.getItem(i);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			switch ( item.getItemId() )
			{
			case R.id.action_connect_device:
				{
					item.setTitle(R.string.action_connect_device);
					item.setEnabled(true);
				}
				break;
			case R.id.action_disconnect_device:
				{
					item.setTitle(R.string.action_disconnect_device);
					item.setEnabled(true);
				}
				break;
			case R.id.action_to_celsius:
			{
				item.setTitle(R.string.action_to_celsius);
				item.setEnabled(true);
			}
			break;
		case R.id.action_to_fahrenheit:
			{
				item.setTitle(R.string.action_to_fahrenheit);
				item.setEnabled(true);
			}
			break;
			}
		}
	}
	
	
	/**
	 * Does nothing while paused. Engine speed above the meter maximum is clamped in the attribute
	 * itself. For example, with a maximum of 10000, a reading of 12000 is drawn as 10000. The red
	 * zone is updated from revLimitValue on each read.
	 */
	private void onStatusRead(StatusReader r)
	{
		if ( !isPaused() ) {
			final RunningStatusAttribute a = r.getRunningStatusAttribute();
			Logger.v(LOG_TAG, "onStatusRead - value =  " + a.engineSpeed);
			EngineSpeedMeterParams params = (EngineSpeedMeterParams)engineSppedRenderer.params;
			params.setRedZoneValue(a.revLimitValue);
			if ( a.engineSpeed > params.getMaxValue() ) {
				a.engineSpeed = params.getMaxValue();
			}
			engineSppedRenderer.setValue(a.engineSpeed);
			engineSpeedView.requestRender();

			throttlePositionRenderer.setValue(a.throttlePosition);
			throttlePositionView.requestRender();
			// The throttle text shows the raw integer, not a scaled value.
			throttlePositionValueView.setText(String.valueOf(a.throttlePosition));
			
			setRevLimit(a.revLimitSwitch());
			setRevLimitValue(a.revLimitValue);
			
			float resAnalog = a.resAnalog;
			TemperatureConstant tc = getTemperatureConstant();
			// The new raw analog reading is combined with the previous voltage. The result is
			// stored for the next read and then converted to a temperature, which also depends on
			// whether the engine runs.
			currentVoltForTemperature = tc.balanceVold(resAnalog, currentVoltForTemperature);
			float temperature = tc.temperatureWithVolt(currentVoltForTemperature, a.engineRun());
			setWaterTemperatureValue(temperature, a.engineRun());
			setInjectionRateValue(a.injiAnalog);
		}
	}
	
	/**
	 * A null value clears each meter. The engine meter was given the not_connected string as its
	 * none value when it was created.
	 */
	private void resetViews()
	{
		engineSppedRenderer.setValue(null);
		engineSpeedView.requestRender();
		
		throttlePositionRenderer.setValue(null);
		throttlePositionView.requestRender();
		throttlePositionValueView.setText(getString(R.string.value_none));			

		setWaterTemperatureValue(null, true);
		setRevLimit(false);
		setRevLimitValue(null);
		setInjectionRateValue(null);
	}
	
	
	/**
	 * Each call makes a new one-shot Timer and overwrites the field. The previous timer is
	 * cancelled first, so its thread ends and a task it still holds does not run.
	 */
	private void scheduleToReadDeviceStatus(boolean immediately) {
		if (timer != null) timer.cancel();
		timer = new Timer(false);
		// java.util.Timer runs the task on its own non-daemon thread, not the UI thread, so
		// readStatusFromDevice is called off the main thread.
		timer.schedule(new TimerTask() {
			@Override
			public void run()
			{
				readStatusFromDevice();
			}
		}, (immediately ? 0 : TIMER_PERIOD) );
	}

	/**
	 * Same as the boolean overload but with an explicit delay in milliseconds. onResume uses it
	 * with 500.
	 */
	private void scheduleToReadDeviceStatus(int millisecond) {
		if (timer != null) timer.cancel();
		timer = new Timer(false);
		timer.schedule(new TimerTask() {
			@Override
			public void run()
			{
				readStatusFromDevice();
			}
		}, millisecond );
	}
	
	/**
	 * Sizes views in display pixels. The engine meter square is 70% of the width in portrait (720
	 * wide gives 504) or 64% of the height in landscape (720 high gives 460).
	 */
	private void adjustLayouts() {

		final float WATER_TEMPERATURE_WEIGHT_P = 0.6f;
		final float MARGIN_WIDTH = 20.0f;
		final float METERS_UNDER_WEIGHT_L = 0.8f;
		final float MAX_SQUARE_WIDTH_L = 0.64f;
		final float THROTTLE_METER_HEIGHT_RATIO = 0.4f;
		
		Configuration config = getResources().getConfiguration();
		
	    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	    Display disp = wm.getDefaultDisplay();
	    int width = disp.getWidth();
	    int height = disp.getHeight();
	    
	    int squareWidth;
	    
	
	    if ( config.orientation == Configuration.ORIENTATION_PORTRAIT )
	    {
	        Logger.v(LOG_TAG, "adjustLayouts portrait");
	        squareWidth = (int)(width * 0.7f);
	    }
	    else
	    {
	        Logger.v(LOG_TAG, "adjustLayouts landscape");
	        squareWidth = (int)(height * MAX_SQUARE_WIDTH_L);
	    }

	    Logger.v(LOG_TAG, "adjustLayouts width/ height -" + squareWidth + "/" + height );
	    
	    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(squareWidth, squareWidth);
	    params.gravity = Gravity.CENTER;
	    engineSpeedView.setLayoutParams(params);
	    
	    // The second width applies to the throttle meter and the rows below it. In portrait it is
	    // 60% of the width (720 gives 432). In landscape it is the width left after the engine
	    // meter and a 20 px margin, capped at 80% of the height: for 1280x720, 1280-460-20=800 is
	    // capped to 576.
	    if ( config.orientation == Configuration.ORIENTATION_PORTRAIT )
	    {
	        Logger.v(LOG_TAG, "adjustLayouts portrait");
	        squareWidth = (int)(disp.getWidth() * WATER_TEMPERATURE_WEIGHT_P);
	    }
	    else
	    {
	    	int currentUnderSpace = disp.getWidth() - squareWidth - (int)MARGIN_WIDTH;
	    	int maxUnderSpace = (int)(height * METERS_UNDER_WEIGHT_L);
	    	if ( currentUnderSpace > maxUnderSpace ) {
		    	squareWidth = maxUnderSpace;
	    	} else {
		    	squareWidth = currentUnderSpace;
	    	}
	    }
	    
	    params = new LinearLayout.LayoutParams(squareWidth, squareWidth);
	    float throttleWidth = params.width;
	    // The throttle meter is 40% as tall as it is wide, so 576 gives 230 and 432 gives 172.
	    float throttleHeight = throttleWidth * THROTTLE_METER_HEIGHT_RATIO;
	    params.height = (int)throttleHeight;
	    throttlePositionView.setLayoutParams(params);
	    
	    View borderView = findViewById(R.id.thtottlePositionMeterBorder);
	    // The cast requires the parent of each of these views to be a LinearLayout. Giving the
	    // border, head, rev-limit, temperature and injection rows the same width lines them up
	    // with the throttle meter.
	    params = (LinearLayout.LayoutParams)borderView.getLayoutParams();
	    params.width = squareWidth;
	    borderView = findViewById(R.id.thtottlePositionMeterBorder);
	    borderView.setLayoutParams(params);

	    View headView = findViewById(R.id.thtottlePositionMeterHead);
	    params = (LinearLayout.LayoutParams)headView.getLayoutParams();
	    params.width = squareWidth;
	    headView = findViewById(R.id.thtottlePositionMeterHead);
	    headView.setLayoutParams(params);
	    
	    View revLimitView = findViewById(R.id.revLimitArea);
	    params = (LinearLayout.LayoutParams)revLimitView.getLayoutParams();
	    params.width = squareWidth;
	    revLimitView = findViewById(R.id.revLimitArea);
	    revLimitView.setLayoutParams(params);
	    
	    
	    
	    View v = findViewById(R.id.waterTemperatureLayout);
	    params = (LinearLayout.LayoutParams)v.getLayoutParams();
	    params.width = squareWidth;
	    v = findViewById(R.id.waterTemperatureLayout);
	    v.setLayoutParams(params);
	    
	    v = findViewById(R.id.injectionRateLayout);
	    params = (LinearLayout.LayoutParams)v.getLayoutParams();
	    params.width = squareWidth;
	    v = findViewById(R.id.injectionRateLayout);
	    v.setLayoutParams(params);
	}

	private void setRevLimit(boolean bswitch)
	{
	    TextView tv = (TextView)findViewById(R.id.revLimit);
	    
	    tv.getLayoutParams();
	    
	    // Bright red when the switch is on, opaque dark red when it is off.
	    if (bswitch) {
	    	tv.setBackgroundColor(Color.RED);
	    } else {
	    	tv.setBackgroundColor(Color.argb(255, 63, 0, 0));
	    }
	}
	
	private void setRevLimitValue(Integer val)
	{
	    TextView tv = (TextView)findViewById(R.id.revLimitValue);
	    
	    if ( val == null ) {
	    	tv.setText(R.string.no_content);
	    } else {
	    	tv.setText(String.valueOf(val));
	    }
		
	}

	
	/**
	 * A null value empties the text and leaves its color unchanged. Otherwise the value is clamped
	 * to the range -30 to 180 before any conversion. In Fahrenheit mode, 90 becomes 1.8*90+32=194.
	 */
	private void setWaterTemperatureValue(Float val, boolean engineRun)
	{
	    TextView tv = (TextView)findViewById(R.id.waterTemperatureValue);
	    
	    if ( val == null ) {
	    	tv.setText("");
	    } else {
	    	if ( val > 180.0f ) {
	    		val = 180.0f;
	    	}
	    	if ( val < -30.0f ) {
	    		val = -30.0f;
	    	}
	    Integer tempvall;
	    if ( swTemperature() ) {
	    	tempvall = Math.round(1.8f * val + 32.0f);
	    } else {
	    	tempvall = Math.round(val);
	    }
	    	tv.setText(String.valueOf(tempvall));
	    	// blink the value while the engine is not running
	    	if ( engineRun ) {
	    		temperatureAlpha = 255;
	    	} else {
	    		temperatureAlpha += 50;
	    		if ( temperatureAlpha > 511 ) {
	    			temperatureAlpha = 0;
	    		}
	    	}
	    	tv.setTextColor(Color.argb(temperatureAlpha > 255 ? 511 - temperatureAlpha : temperatureAlpha, 0, 0, 0));
	    }
	    TextView textView = (TextView)findViewById(R.id.waterTemperatureUnit);
	    textView.setText(getString(swTemperature() ? R.string.unit_temperatureF : R.string.unit_temperature ));
	}

	/**
	 * The number is divided by 10 with integer division, so 157 shows as 15.
	 */
	private void setInjectionRateValue(Integer val)
	{
	    TextView tv = (TextView)findViewById(R.id.injectionRateValue);
	    
	    if ( val == null ) {
	    	tv.setText(R.string.no_content);
	    } else {
	    	tv.setText(String.valueOf(val/10));
	    }
		
	}

	/**
	 * When no renderer exists yet, a new one is built with scale and value fonts of 16 dp and 24
	 * dp converted to pixels for this display.
	 */
	private AnalogMeter createEngineSpeedRenderer()
	{
		AnalogMeter renderer;
	    if ( engineSppedRenderer != null ) {
	    	renderer = engineSppedRenderer;
	    } else {
			renderer = new AnalogMeter();
			renderer.setScaleFontSize(pxFromDpi(16));
			renderer.setValueFontSize(pxFromDpi(24));
			renderer.setNoneValue(getString(R.string.not_connected));
	    }
		return renderer;
	}

	private PeakMeter createThrottlePositionRenderer()
	{
		PeakMeter renderer;
	    if ( throttlePositionRenderer != null ) {
	    	renderer = throttlePositionRenderer;
	    } else {
			renderer = new PeakMeter();
			renderer.setScaleFontSize(pxFromDpi(16));
	    }
		return renderer;
	}
	
	/**
	 * Converts a dp value to pixels for this activity's display through DeviceUtils.
	 */
	private int pxFromDpi(int value) {
		return DeviceUtils.dpiToPx(value, this);
	}

}
