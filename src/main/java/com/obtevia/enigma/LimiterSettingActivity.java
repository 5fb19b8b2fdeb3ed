/*
 * Drives a screen that reads an engine limiter's settings from a Bluetooth-connected device, lets
 * the user edit them, then writes and verifies them. Each device operation is a transmit object
 * started on a socket transmit. Its completion arrives in onCompleted or onInCompleted, which
 * dispatch by transmit type to a handler that updates the screen and starts the next step. The
 * inherited cmdTargetBlutooth field records whether a read, write or verify should run once a
 * connection request completes. A write is followed by a verify, and reads and verifies end by
 * scheduling a delayed status read through the timer field, while the cached DeviceParameters hold
 * the values between operations and pauses.
 */
package com.obtevia.enigma;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;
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

/**
 * Rev limit, pit-in limit and VVA switch fields are edited in hundreds: the device value is
 * divided by 100 for display and the typed number is multiplied by 100 before use, so a stored
 * 8500 appears as "85" and typing "85" gives 8500.
 */
public class LimiterSettingActivity extends AbstractActivity{
	/**
	 * Delay in milliseconds before a scheduled status read, unless the read is requested
	 * immediately.
	 */
	private static final int TIMER_PERIOD = 5000;
	private static final String LOG_TAG = "LimiterSettingActivity";
	/**
	 * Pending status-read timer, or null when none is scheduled. readParameters, verifyParameters,
	 * prepareWritingParameters and onPause cancel and clear it, and onStatusRead reschedules only
	 * while it is non-null, so clearing it ends the polling loop.
	 */
	Timer timer;
	Handler mHandler = new Handler();

	/* (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.limiter_setting);
				
		getSupportActionBar().setTitle(R.string.title_limiter_setting);
		
		((CheckBox)findViewById(R.id.limiterCutOnCheckBox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            	// The on and off boxes form a pair, and onChangeLimiterCut keeps exactly one of
            	// them checked.
            	onChangeLimiterCut((CheckBox)compoundButton,isChecked);
            }
        });
		((CheckBox)findViewById(R.id.limiterCutOffCheckBox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            	onChangeLimiterCut((CheckBox)compoundButton,isChecked);
            }
        });
		
		((Button)findViewById(R.id.saveLimiterCutButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				prepareWritingParameters();
			}
		});
		
		// Inputs start enabled with the alert hidden; onResume and the connection handlers change
		// this once the connection state is known.
		showAlertNotLoading(false);
		// Pit-in sections are shown only when showPitInLimit is true, and their pairing listeners
		// are attached only in that case.
		findViewById(R.id.pitInLimiterArea).setVisibility(showPitInLimit()?View.VISIBLE:View.GONE);
		findViewById(R.id.pitInLimitArea).setVisibility(showPitInLimit()?View.VISIBLE:View.GONE);
		if(showPitInLimit()){
			((CheckBox)findViewById(R.id.pitInLimiterOnCheckBox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	            @Override
	            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
	            	onChangePitInLimiter((CheckBox)compoundButton,isChecked);
	            }
	        });
			((CheckBox)findViewById(R.id.pitInLimiterOffCheckBox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	            @Override
	            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
	            	onChangePitInLimiter((CheckBox)compoundButton,isChecked);
	            }
	        });
		}
		findViewById(R.id.idleAdjustArea).setVisibility(showReplacer()?View.VISIBLE:View.GONE);
		((TextView)findViewById(R.id.idleAdjustText)).setText(showReplacerSync()?R.string.name_idle_sync:R.string.name_idle_adjust);
		// The caution starts hidden. When an RPM warning threshold is set, a watcher re-evaluates
		// it on every edit of the rev limit field.
		findViewById(R.id.limiterValueAlertView).setVisibility(View.INVISIBLE);
		if (getRPMWarning() > 0) {
			((TextView)findViewById(R.id.limiterValueAlertView)).setText(getString(R.string.message_caution_ecu_error,getRPMWarning()));
			((EditText)findViewById(R.id.revLimitEditText)).addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				public void afterTextChanged(Editable s) {
					try {
						// The typed value is in hundreds, so "90" is checked as 9000. Empty or
						// non-numeric text is ignored, and the caution keeps its last state.
						showCoutionECUError(Integer.valueOf(s.toString())*100);
					} catch (NumberFormatException e) {
					}
				}
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
			});
		}
		findViewById(R.id.loopbackArea).setVisibility(showLoopback()?View.VISIBLE:View.GONE);
		// No loopback mode is known before parameters are read. This placeholder goes to the
		// default branch, so the closed-loop area starts hidden.
		int value = 0;
		((RadioGroup)findViewById(R.id.loopbackFunctionRadioGroup)).check(value);
		switch(value) {
		case R.id.radio_control:
			findViewById(R.id.closedloopArea).setVisibility(View.VISIBLE);
			break;
		default:
			findViewById(R.id.closedloopArea).setVisibility(View.INVISIBLE);
			break;
		}
		findViewById(R.id.vvaArea).setVisibility(showVVA()?View.VISIBLE:View.GONE);
		((RadioGroup)findViewById(R.id.loopbackFunctionRadioGroup)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup Group, int checkedId) {
				onChangeLoopbackFunction(Group,checkedId);
			}
		});
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		BaseApplication app = (BaseApplication)getApplication();
		setBarTitle(getString(R.string.title_limiter_setting));
		// Shown whenever a connection object exists; showConnectionStatus later narrows this to an
		// open connection.
		findViewById(R.id.saveLimiterCutButton).setVisibility((getBluetoothConnection()!=null)?View.VISIBLE:View.INVISIBLE);
		((CheckBox)findViewById(R.id.limiterCutOffCheckBox)).setChecked(true);
		((CheckBox)findViewById(R.id.pitInLimiterOffCheckBox)).setChecked(true);
		
		// The off boxes were just checked as a default. Without cached parameters the screen is
		// marked disconnected and a read starts: directly if the connection is already open,
		// otherwise through connectDevice, which also targets a read.
		if(getDeviceParameters()==null){
			updateToDiscounetedStatus();
			Logger.v(LOG_TAG,"connect to device");
			
			if(getBluetoothConnection()!=null && getBluetoothConnection().isOpened()){
				cmdTargetBlutooth = CMD_BLUETOOTH_READ_PARAMETERS;
				executeDeviceCmd();
			}else{
				connectDevice();
			}
			
		}else{
			// Restores from the cache, including values onPause backed up, without contacting the
			// device. A limit of zero or less leaves its field empty.
			DeviceParameters dp = getDeviceParameters();
	
			((CheckBox)findViewById(R.id.limiterCutOnCheckBox)).setChecked(dp.isLimiterCut());
			((EditText)findViewById(R.id.revLimitEditText)).setText(dp.getRevLimit()>0 ? String.valueOf(dp.getRevLimit()/100) : "");
			((CheckBox)findViewById(R.id.pitInLimiterOnCheckBox)).setChecked(dp.isPitInLimitter());
			((EditText)findViewById(R.id.pitInLimitEditText)).setText(dp.getPitInLimit()>0 ? String.valueOf(dp.getPitInLimit()/100) : "");
			((EditText)findViewById(R.id.vvaSwitchEditText)).setText(dp.getVVASwitch()>0 ? String.valueOf(dp.getVVASwitch()/100) : "");
			// The cached rev limit is already the full value, whereas the text watcher multiplies
			// typed text by 100.
			showCoutionECUError(dp.getRevLimit());
			showAlertNotLoading(false);
		}
	}
	
	/* (非 Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause(){
		// Marks the screen paused before cancelling the timer, so completion handlers arriving
		// after this do not schedule new status reads.
		setPaused(true);
		if(timer!=null){
			timer.cancel();
			timer = null;
		}
		//資料をメモリにバックアップしておく
		Integer revLimit = null;
		// Only the limiter cut flag and the rev limit are backed up. Empty or non-numeric text
		// keeps the cached rev limit, and nothing is saved when no parameters are cached.
		try{
			revLimit = Integer.valueOf(((EditText)findViewById(R.id.revLimitEditText)).getText().toString())*100;
		}catch(NumberFormatException ex){}
		if(getDeviceParameters()!=null){
			getDeviceParameters().setLimiterCut(((CheckBox)findViewById(R.id.limiterCutOnCheckBox)).isChecked());
			if(revLimit!=null){
				getDeviceParameters().setRevLimit(revLimit);
			}
		}
		super.onPause();
	}
	@Override
	protected void addSettingMenuItem(SubMenu subMenu){
		super.addSettingMenuItem(subMenu);
		// Every item is shown in the bar. The limiter item is disabled because it leads to this
		// screen; items not matched keep what the superclass gave them.
		for (int i = 0; i < subMenu.size(); i++) {
			MenuItem mi = subMenu.getItem(i);
			mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		    switch (mi.getItemId()) {
		    case R.id.action_tps_setting:
		    	mi.setTitle(R.string.action_tps_setting);
			    mi.setEnabled(true);
		    	break;
		    case R.id.action_limiter_setting:
		    	mi.setTitle(R.string.action_limiter_setting);
			    mi.setEnabled(false);
		    	break;
		    case R.id.action_pump:
		    	mi.setTitle(R.string.action_pump);
			    mi.setEnabled(true);
		    	break;
		    }
		}
	}
	@Override
	protected void showDeviceList() {
		// Drops the current connection and device before a new connection attempt. A read is
		// targeted so the next device's parameters load once connected.
		if(getBluetoothConnection()!=null) getBluetoothConnection().disconnect();
		setCurrentDevice(null);
		cmdTargetBlutooth = CMD_BLUETOOTH_READ_PARAMETERS;
		startConnectingToDevice();
	}
	@Override
	protected void connectDevice() {
		// Disconnects first so the attempt starts fresh, then targets a read so parameters reload
		// after connecting.
		disconnectDevice();
		cmdTargetBlutooth = CMD_BLUETOOTH_READ_PARAMETERS;
		startConnectingToDevice();
	}
	@Override
	protected void addOptionMenuItem(SubMenu subMenu){
		super.addOptionMenuItem(subMenu);
		// Added with placeholder titles and orders 13 and 14; the loop below replaces both titles
		// from string resources.
		subMenu.add(1,R.id.action_connect_device, 13, "device_list");
		subMenu.add(1,R.id.action_disconnect_device, 14, "disconnect_device");

		
		for (int i = 0; i < subMenu.size(); i++) {
			MenuItem mi = subMenu.getItem(i);
			mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		    switch (mi.getItemId()) {
		    case R.id.action_connect_device:
		    	mi.setTitle(R.string.action_connect_device);
			    mi.setEnabled(true);
		    	break;
		    case R.id.action_disconnect_device:
		    	mi.setTitle(R.string.action_disconnect_device);
			    mi.setEnabled(true);
		    	break;
		    }
		}
	}
	@Override
	protected void showConnectionStatus() {
		super.showConnectionStatus();
		// The next line overrides this, so the save button ends up visible only while the
		// connection is open. Otherwise the alert shows and the inputs are disabled.
		findViewById(R.id.saveLimiterCutButton).setVisibility(View.VISIBLE);
		((Button)findViewById(R.id.saveLimiterCutButton)).setVisibility((getBluetoothConnection()!=null&& getBluetoothConnection().isOpened())?View.VISIBLE:View.INVISIBLE);
		showAlertNotLoading(getBluetoothConnection()==null||!getBluetoothConnection().isOpened());
	}

	@Override
	public void onCompleted(AbstractDeviceTransmit transmit) {
		Logger.v(LOG_TAG,"onComplete!!");
		super.onCompleted(transmit);
		// A RequestConnection completion runs whatever cmdTargetBlutooth asks for. A status read
		// re-reads parameters when the cache was dropped, for example after an error, and
		// otherwise continues polling.
		if(transmit instanceof RequestConnection){
			Logger.v(LOG_TAG,"onComplete 1 !!");
			@SuppressWarnings("unused")
			RequestConnection rc = (RequestConnection)transmit;
			onRequestConnectionRecieved();
		}else if(transmit instanceof StatusReader){
			Logger.v(LOG_TAG,"onComplete StatusReader !!");
			if(getDeviceParameters()==null){
				readParameters();
			}else{
				StatusReader sr = (StatusReader)transmit;
				onStatusRead(sr);
			}
		}else if(transmit instanceof ParameterReader){
			Logger.v(LOG_TAG,"onComplete 2 !!");
			// Read, write and verify completions each release the screen orientation lock before
			// handling their result.
			unfixScreenOrientation();
			ParameterReader pr = (ParameterReader)transmit;
			onParametersRead(pr);
			if(getBluetoothConnection()!=null && getBluetoothConnection().isOpened() && !isPaused()){
			}
		}else if(transmit instanceof ParameterWriter){
			unfixScreenOrientation();
			ParameterWriter pw = (ParameterWriter)transmit;
			onParameterWrite(pw);
			if(getBluetoothConnection()!=null && getBluetoothConnection().isOpened() && !isPaused()){
			}
		}else if(transmit instanceof ParameterVerifyer){
			unfixScreenOrientation();
			ParameterVerifyer pv = (ParameterVerifyer)transmit;
			// true marks a successful verification, which reports the written values to the user.
			onParameterVerify(pv,true);
			if(getBluetoothConnection()!=null && getBluetoothConnection().isOpened() && !isPaused()){
			}
		}else{
			super.onCompleted(transmit);
		}
	}
	@Override
	public void onInCompleted(AbstractDeviceTransmit transmit) {	
		Logger.v(LOG_TAG,"onComplete!!");
		super.onCompleted(transmit);
		if(transmit instanceof RequestConnection){
			Logger.v(LOG_TAG,"onComplete 1 !!");
			@SuppressWarnings("unused")
			RequestConnection rc = (RequestConnection)transmit;
			onRequestConnectionRecieved();
		}else if(transmit instanceof StatusReader){
			Logger.v(LOG_TAG,"onComplete StatusReader !!");
			if(getDeviceParameters()==null){
				readParameters();
			}else{
				StatusReader sr = (StatusReader)transmit;
				onStatusRead(sr);
			}
		}else if(transmit instanceof ParameterReader){
			Logger.v(LOG_TAG,"onComplete 2 !!");
			unfixScreenOrientation();
			ParameterReader pr = (ParameterReader)transmit;
			onParametersRead(pr);
			if(getBluetoothConnection()!=null && getBluetoothConnection().isOpened() && !isPaused()){
			}
		}else if(transmit instanceof ParameterWriter){
			unfixScreenOrientation();
			ParameterWriter pw = (ParameterWriter)transmit;
			onParameterWrite(pw);
			if(getBluetoothConnection()!=null && getBluetoothConnection().isOpened() && !isPaused()){
			}
		}else if(transmit instanceof ParameterVerifyer){
			unfixScreenOrientation();
			ParameterVerifyer pv = (ParameterVerifyer)transmit;
			onParameterVerify(pv,false);
			if(getBluetoothConnection()!=null && getBluetoothConnection().isOpened() && !isPaused()){
			}
		}else{
			super.onCompleted(transmit);
		}
	}
	@Override
	public void onErrored(AbstractDeviceTransmit transmit, DeviceTransmitError error) {
		super.onErrored(transmit, error);
		// Any error drops the cached parameters and disables input. A failed read also clears the
		// limiter controls so no earlier values remain displayed.
		updateToDiscounetedStatus();
		if(transmit instanceof ParameterReader){
			((CheckBox)findViewById(R.id.limiterCutOnCheckBox)).setChecked(false);
			((EditText)findViewById(R.id.revLimitEditText)).setText("");
		}
	}
	@Override
	public void onStatus(AbstractDeviceTransmit transmit, int status) {
		// Forwards the transfer progress to the progress display.
		valueProgress(status);
	}
	@Override
	public void onFailedToOpenConnection() {
		Logger.v(LOG_TAG,"onFailedToOpenConnection");
		// Marks the screen disconnected before the superclass reacts to the failure.
		updateToDiscounetedStatus();
		super.onFailedToOpenConnection();
	}
	@Override
	protected void executeDeviceCmd() {
		// Runs the pending command only when the connection is already open, then clears the
		// target, so a later RequestConnection completion starts nothing. With a closed connection
		// the target stays set.
		if(getBluetoothConnection()!=null && getBluetoothConnection().isOpened()) {

			onRequestConnectionRecieved();
			cmdTargetBlutooth = 0;
		}
	}
	private void onRequestConnectionRecieved() {
		findViewById(R.id.idleAdjustArea).setVisibility(showReplacer()?View.VISIBLE:View.GONE);

		// A target of 0 or any other value starts no operation.
		if(cmdTargetBlutooth == CMD_BLUETOOTH_READ_PARAMETERS){
			readParameters();
		}
		else if(cmdTargetBlutooth == CMD_BLUETOOTH_WRITE_PARAMETERS){
			writeParameters();
		}
		else if(cmdTargetBlutooth == CMD_BLUETOOTH_VERIFY_PARAMETERS){
			verifyParameters();
		}
	}
	private void onStatusRead(StatusReader sr){
		Logger.v(LOG_TAG,"onStatusRead");
		showAlertNotLoading(false);
		showConnectionStatus();
		// Polling continues only while not paused and while a timer exists.
		if(!isPaused() && timer!=null){
			scheduleToReadDeviceStatus(false);
		}
	}

	private void onParametersRead(ParameterReader pr){
		hideProgress();

		Logger.v(LOG_TAG,"onComplete - onCompleted reading to device.");
		
		DeviceParameters dp = pr.getParameters();
		((CheckBox)findViewById(R.id.limiterCutOnCheckBox)).setChecked(dp.isLimiterCut());
		((EditText)findViewById(R.id.revLimitEditText)).setText(dp.getRevLimit()>0 ? String.valueOf(dp.getRevLimit()/100) : "");
		
		((CheckBox)findViewById(R.id.pitInLimiterOnCheckBox)).setChecked(dp.isPitInLimitter());
		((EditText)findViewById(R.id.pitInLimitEditText)).setText(dp.getPitInLimit()>0 ? String.valueOf(dp.getPitInLimit()/100) : "");
		((EditText)findViewById(R.id.vvaSwitchEditText)).setText(dp.getVVASwitch()>0 ? String.valueOf(dp.getVVASwitch()/100) : "");
		showCoutionECUError(dp.getRevLimit());

		// Idle adjust must lie in -100..100, and anything outside resets to 0 instead of being
		// clamped. Seek bar progress is offset by 100, so -30 becomes 70 and 150 becomes 100.
		Integer value = pr.getParameters().getIdleAdjust();
		
		if(value > 100) value = 0;
		if(value < -100) value = 0;
		((SeekBar)findViewById(R.id.idle_adjust)).setProgress(value+100);
		
		if(showLoopback()) {
			// Device codes: 1 is control, 2 is stop, anything else is normal. writeParameters maps
			// back the same way.
			int value2 = pr.getParameters().getLoopbackSwitch(), loop=R.id.radio_normal;
			switch(value2){
			case 1:
				loop = R.id.radio_control;
				break;
			case 2:
				loop = R.id.radio_stop;
				break;
			default:
				loop = R.id.radio_normal;
			}

			((RadioGroup)findViewById(R.id.loopbackFunctionRadioGroup)).check(loop);
			switch(loop){
			case R.id.radio_control:
				findViewById(R.id.closedloopArea).setVisibility(View.VISIBLE);
				break;
			default:
				findViewById(R.id.closedloopArea).setVisibility(View.INVISIBLE);
				break;
			}

			// The closed-loop adjust follows the same range and reset rule as idle adjust.
			value = pr.getParameters().getClosedLoopAdjust();
			
			if(value > 100) value = 0;
			if(value < -100) value = 0;
			((SeekBar)findViewById(R.id.closedloop)).setProgress(value+100);
		}
		
		// Cached only after the screen is filled. From then on, status reads poll instead of
		// re-reading, and writeParameters edits this object.
		setDeviceParameters(dp);
		showAlertNotLoading(false);
		showConnectionStatus();
		// ロックを解除
		unfixScreenOrientation();

		// The first status read follows TIMER_PERIOD later, unless the screen is paused.
		if(!isPaused()){
			scheduleToReadDeviceStatus(false);
		}
	}
	private void onParameterWrite(ParameterWriter pw){
		hideProgress();

		Logger.v(LOG_TAG,"onComplete - onCompleted writing to device.");
		// verifyParameters passes the same cached parameters that writeParameters filled and sent.
		showAlertNotLoading(false);
		// 正しく書き込まれているか確認する
		verifyParameters();
	}

	private void onParameterVerify(ParameterVerifyer pv, boolean verifySwitch){
		hideProgress();
		showAlertNotLoading(false);
		showConnectionStatus();
		// Messages use the values as stored, in full rather than in hundreds. Pit-in and VVA lines
		// are added only when those sections are shown.
		if(verifySwitch){

			Logger.v(LOG_TAG,"onComplete - onCompleted Verifying to device.");
			DeviceParameters dp = pv.getParameters();
			String strMessage;

			if(dp.isLimiterCut()){
				strMessage=getString(R.string.message_notice_write_limiter_on_completed, dp.getRevLimit());
			}else{
				strMessage=getString(R.string.message_notice_write_limiter_off_completed, dp.getRevLimit());
			}
			if(showPitInLimit()){
				if(dp.isPitInLimitter()){
					strMessage+="\n"+getString(R.string.message_notice_write_pitin_limiter_on_completed, dp.getPitInLimit());
				}else{
					strMessage+="\n"+getString(R.string.message_notice_write_pitin_limiter_off_completed, dp.getPitInLimit());
				}
			}
			if(showVVA()){
				strMessage +="\n"+getString(R.string.message_notice_write_vva_switch_completed, dp.getVVASwitch());
			}
			notice(strMessage,
					new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							// ロックを解除
							unfixScreenOrientation();
						}
					});
		}else{

			Logger.v(LOG_TAG,"onInCompleted verifying from device.");
			notice(getString(R.string.message_error_verify),
					new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							// ロックを解除
							unfixScreenOrientation();
						}
					});

		}
		// Status polling resumes after either outcome unless the screen is paused.
		if(!isPaused()){
			scheduleToReadDeviceStatus(false);
		}
	}
	
	private void readParameters(){
		// Stops status polling before the read starts. The reader gets a fresh DeviceParameters,
		// which onParametersRead caches once filled.
		if(timer!=null) {
			timer.cancel();
			timer = null;
		}
		showHorizontalProgress(getString(R.string.message_progress_read_from_device));
		// A new socket transmit is made for each operation, over the shared Bluetooth connection
		// and the superclass's socket number.
		SocketStringTransmit bst = new SocketStringTransmit(getBluetoothConnection());
		ParameterReader pc = new ParameterReader(bst,this,getConnectionSocketNo());
		pc.setParameters(new DeviceParameters());
		Logger.v(LOG_TAG,"onComplete - ParameterReader start");
		pc.start();
	}
	private void prepareWritingParameters(){
		// On a validation failure the limiter is switched off on screen, the message is shown, and
		// nothing is sent. Otherwise polling stops and a connection request is made; its
		// completion runs writeParameters through cmdTargetBlutooth.
		String strMessage = validate();
		if(strMessage!=null){
			((CheckBox)findViewById(R.id.limiterCutOnCheckBox)).setChecked(false);
			alert(strMessage);
		}else{
			if(timer!=null) {
				timer.cancel();
				timer = null;
			}
			cmdTargetBlutooth = CMD_BLUETOOTH_WRITE_PARAMETERS;
			startConnectingToDevice();
		}
	}
	private void writeParameters(){
		SocketStringTransmit bst = new SocketStringTransmit(getBluetoothConnection());
		ParameterWriter pw = new ParameterWriter(bst,this,getConnectionSocketNo());
		// Copies the screen into the cached parameters, which must be non-null because they are
		// dereferenced unchecked. Empty or non-numeric text keeps the cached value, so a rev limit
		// field left "" sends the previously read limit.
		Integer revLimit = null;
		Integer pitInLimit = null;
		Integer vvaSwitch = null;
		Integer replacer = null;
		try{
			revLimit = Integer.valueOf(((EditText)findViewById(R.id.revLimitEditText)).getText().toString())*100;
		}catch(NumberFormatException ex){
		}
		getDeviceParameters().setLimiterCut(((CheckBox)findViewById(R.id.limiterCutOnCheckBox)).isChecked());
		if(revLimit!=null){
			getDeviceParameters().setRevLimit(revLimit);
		}
		if(showPitInLimit()){
			try{
				pitInLimit = Integer.valueOf(((EditText)findViewById(R.id.pitInLimitEditText)).getText().toString())*100;
			}catch(NumberFormatException ex){ }
			getDeviceParameters().setPitInLimitter(((CheckBox)findViewById(R.id.pitInLimiterOnCheckBox)).isChecked());
			if(pitInLimit!=null){
				getDeviceParameters().setPitInLimit(pitInLimit);
			}
		}
		
		if(showReplacer()){
			try{
				// Progress 0..200 maps back to -100..100, so progress 70 becomes -30. The clamps
				// hold the range if the bar's maximum exceeds 200.
				replacer = Integer.valueOf(((SeekBar)findViewById(R.id.idle_adjust)).getProgress())-100;
				if(replacer > 100) replacer = 100;
				if(replacer < -100) replacer = -100;
			}catch(NumberFormatException ex) { }
			if(replacer!=null) getDeviceParameters().setIdleAdjust(replacer);
		}
		
		if(showVVA()){
			try{
				vvaSwitch = Integer.valueOf(((EditText)findViewById(R.id.vvaSwitchEditText)).getText().toString())*100;
			}catch(NumberFormatException ex){ }
			if(vvaSwitch!=null){
				getDeviceParameters().setVVASwitch(vvaSwitch);
			}
		}

		if(showLoopback()) {
			// Stop is sent as 2 and control as 1. Normal and any unmatched selection, including
			// none, are sent as 0.
			switch(((RadioGroup)findViewById(R.id.loopbackFunctionRadioGroup)).getCheckedRadioButtonId()){
					case R.id.radio_stop:
						getDeviceParameters().setLoopbackSwitch(2);
						break;
					case R.id.radio_control:
						getDeviceParameters().setLoopbackSwitch(1);
						break;
					case R.id.radio_normal: default:
						getDeviceParameters().setLoopbackSwitch(0);
			}

			try{
				// replacer is reused for the closed-loop value, with the same offset and clamps as
				// idle adjust.
				replacer = Integer.valueOf(((SeekBar)findViewById(R.id.closedloop)).getProgress())-100;
				if(replacer > 100) replacer = 100;
				if(replacer < -100) replacer = -100;
			}catch(NumberFormatException ex) { }
			if(replacer!=null) getDeviceParameters().setClosedLoopAdjust(replacer);

		}

		
		// These three values come from the superclass rather than from this screen's inputs, and
		// every write carries them.
		getDeviceParameters().setSubFullSWRpm(getSubFullSWRpm());
		getDeviceParameters().setSubFullSWHis(getSubFullSWHis());
		getDeviceParameters().setNoRevLimitHis(getNoRevLimitHis());
		
		
		showHorizontalProgress(getString(R.string.message_progress_write_to_device));
		pw.setParameters(getDeviceParameters());
		Logger.v(LOG_TAG,"onComplete - ParameterWriter start");
		// The orientation lock is released when the write, verify or its notice dialog finishes,
		// or on a read.
		fixScreenOrientation();
		pw.start();
	}
	private void verifyParameters(){
		// Stops status polling before the verification read starts.
		if(timer!=null) {
			timer.cancel();
			timer = null;
		}
		showHorizontalProgress(getString(R.string.message_progress_verify_from_device));
		SocketStringTransmit bst = new SocketStringTransmit(getBluetoothConnection());
		ParameterVerifyer pv = new ParameterVerifyer(bst,this,getConnectionSocketNo());
		pv.setParameters(getDeviceParameters());
		Logger.v(LOG_TAG,"onComplete - ParameterVerifyer start");
		pv.start();
	}
	private void onChangeLimiterCut(CheckBox changedCheckBox,boolean isChecked){
		CheckBox onCb = (CheckBox)findViewById(R.id.limiterCutOnCheckBox);
		CheckBox offCb = (CheckBox)findViewById(R.id.limiterCutOffCheckBox);
		// Checking on while off is checked unchecks off, and unchecking on while off is unchecked
		// checks off. That change re-enters through off's listener, finds the pair consistent, and
		// stops.
		if(changedCheckBox==onCb){
			if(offCb.isChecked()==isChecked){
				offCb.setChecked(isChecked?false:true);
			}
		}else{
			if(onCb.isChecked()==isChecked){
				onCb.setChecked(isChecked?false:true);
			}
		}
	}
	private void onChangePitInLimiter(CheckBox changedCheckBox,boolean isChecked){
		CheckBox onCb = (CheckBox)findViewById(R.id.pitInLimiterOnCheckBox);
		CheckBox offCb = (CheckBox)findViewById(R.id.pitInLimiterOffCheckBox);
		// Same pairing rule as onChangeLimiterCut, applied to the pit-in boxes.
		if(changedCheckBox==onCb){
			if(offCb.isChecked()==isChecked){
				offCb.setChecked(isChecked?false:true);
			}
		}else{
			if(onCb.isChecked()==isChecked){
				onCb.setChecked(isChecked?false:true);
			}
		}
	}
	private void onChangeLoopbackFunction(RadioGroup radioGroup, int checkedId){
		switch(checkedId) {
			case R.id.radio_control:
				findViewById(R.id.closedloopArea).setVisibility(View.VISIBLE);
				break;
			default:
				findViewById(R.id.closedloopArea).setVisibility(View.INVISIBLE);
		}
	}
	private String validate(){
		String errMessage = null;
		// Returns null when the input is acceptable, otherwise the first error found. With the
		// limiter on, the rev limit is required and must pass isValidRevLimit. With it off, an
		// empty field passes but a typed value must still be valid: on with "" fails, off with ""
		// passes.
		boolean on = (((CheckBox)findViewById(R.id.limiterCutOnCheckBox)).isChecked());
		Integer value = null;
		try{
			value = Integer.valueOf(((EditText)findViewById(R.id.revLimitEditText)).getText().toString())*100;
		}catch(NumberFormatException ex){
		}

		int max = DeviceParameters.maxRevLimit();
		int min = DeviceParameters.minRevLimit();
		if(on){
			if(value==null||!DeviceParameters.isValidRevLimit(value, max, min)){
				errMessage = getString(R.string.message_alert_outof_rev_limit, min, max);
			}
		}else{
			if(value!=null&&!DeviceParameters.isValidRevLimit(value, max, min)){
				errMessage = getString(R.string.message_alert_outof_rev_limit_when_off, min, max);
			}
		}

		if(errMessage==null){
			// Pit-in uses the same on/off rule, checked only when the rev limit passed and the
			// section is shown.
			if(showPitInLimit()){
				on = (((CheckBox)findViewById(R.id.pitInLimiterOnCheckBox)).isChecked());
				value = null;
				try{
					value = Integer.valueOf(((EditText)findViewById(R.id.pitInLimitEditText)).getText().toString())*100;
				}catch(NumberFormatException ex){
				}
				if(on){
					if(value==null||!DeviceParameters.isValidPitInLimit(value)){
						errMessage = getString(R.string.message_alert_outof_pit_in_limit, DeviceParameters.minPitInLimit(), DeviceParameters.maxPitInLimit());
					}
				}else{
					if(value!=null&&!DeviceParameters.isValidPitInLimit(value)){
						errMessage = getString(R.string.message_alert_outof_pit_in_limit_when_off, DeviceParameters.minPitInLimit(), DeviceParameters.maxPitInLimit());
					}
				}
			}
			// The VVA value is always required when shown, and its bounds are inclusive, so a
			// value equal to getMaxVVA passes.
			if(errMessage==null && showVVA()){
				value = null;
				try{
					value = Integer.valueOf(((EditText)findViewById(R.id.vvaSwitchEditText)).getText().toString())*100;
				}catch(NumberFormatException ex){
				}
				if(value==null || value > getMaxVVA() || value < getMinVVA()){
					errMessage = getString(R.string.message_alert_outof_vva_switch,getMinVVA(),getMaxVVA());
				}
			}
		}


		return errMessage;
	}
	/**
	 * Schedules a single status read, not a repeating one; the next read is scheduled again from
	 * onStatusRead or after a read or verify. The timer thread is non-daemon; the timer it
	 * replaces is cancelled.
	 */
	private void scheduleToReadDeviceStatus(boolean immediately){
		Logger.v(LOG_TAG,"scheduleToReadDeviceStatus");
		if(timer!=null) timer.cancel();
		timer = new Timer(false);
		timer.schedule(new TimerTask() {
            @Override
            public void run() {
            	// Runs on the timer's own background thread, not the UI thread.
            	readStatusFromDevice();
            }
      },immediately?0:TIMER_PERIOD );
	}
	private void showAlertNotLoading(boolean loading){
		// true shows the alert and disables every editable control; false hides it and re-enables
		// them. INVISIBLE keeps the alert's space in the layout.
		findViewById(R.id.limiterSettingAlertView).setVisibility(loading?View.VISIBLE:View.INVISIBLE);
		findViewById(R.id.limiterCutOnCheckBox).setEnabled(!loading);
		findViewById(R.id.limiterCutOffCheckBox).setEnabled(!loading);
		findViewById(R.id.revLimitEditText).setEnabled(!loading);
		findViewById(R.id.pitInLimiterOnCheckBox).setEnabled(!loading);
		findViewById(R.id.pitInLimiterOffCheckBox).setEnabled(!loading);
		findViewById(R.id.pitInLimitEditText).setEnabled(!loading);
		findViewById(R.id.imageViewDown).setEnabled(!loading);
		findViewById(R.id.idle_adjust).setEnabled(!loading);
		findViewById(R.id.imageViewUp).setEnabled(!loading);
		findViewById(R.id.radio_stop).setEnabled(!loading);
		findViewById(R.id.radio_normal).setEnabled(!loading);
		findViewById(R.id.radio_control).setEnabled(!loading);
		findViewById(R.id.closedloop).setEnabled(!loading);
		findViewById(R.id.vvaSwitchEditText).setEnabled(!loading);
	}
	private void showCoutionECUError(int revLimit) {
		if (getRPMWarning() > 0) {
			// Visible when the limit reaches the warning. With a warning of 9000, a limit of 9000
			// shows it and 8900 hides it.
			findViewById(R.id.limiterValueAlertView).setVisibility((revLimit < getRPMWarning())?View.INVISIBLE:View.VISIBLE);
		} else {
			findViewById(R.id.limiterValueAlertView).setVisibility(View.INVISIBLE);
		}
	}

	protected void alertAndReload(String message) {
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.title_alert)
				.setMessage(message)
				.setPositiveButton(getResources().getString(R.string.action_ok),
					new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int whichButton){
							// OK reconnects, and connectDevice targets a read, so parameters
							// reload.
							connectDevice();
						}
					}
				).show();
	}

	private void updateToDiscounetedStatus(){
		showAlertNotLoading(true);
		// Dropping the cache makes the next status completion, or the next onResume, read
		// parameters again.
		setDeviceParameters(null);
		showConnectionStatus();
	}

}
