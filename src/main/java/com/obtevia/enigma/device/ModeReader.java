/*
 * Asks the device for its mode with a single 'm' request and parses the reply into a
 * ModeAttribute. The reply must be ten characters starting with 'M' (case-insensitive). The rest
 * is split into comma-separated hex fields: field 0 gives the current mode and field 1 the EEPROM
 * mode. Success calls onCompleted, after which getModeAttribute holds the result; parse failures
 * report a protocol error.
 */
package com.obtevia.enigma.device;

import au.com.bytecode.opencsv.CSVParser;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.Logger;
import com.obtevia.enigma.device.entity.ModeAttribute;

import java.io.IOException;

public class ModeReader extends AbstractDeviceTransmit
{
	static final String REQUEST_READ = "m";
	static final String RESULT_READ = "M";
	/**
	 * Replies of any other length are ignored without an error.
	 */
	static final int RESULT_READ_COUNT = 1 + 8 + 1;
	
	static final int IDX_NOW_MODE = 0;
	static final int IDX_EEPROM_MODE = 1;
	
	private ModeAttribute modeAttribute;

	public ModeReader(SocketStringTransmit transmit, DeviceTransmitCallback callback, String socketNo) {
		super(transmit, callback, socketNo);
	}
	
	@Override
	public boolean start() {
		// Clears an earlier cancel so that replies to this request are handled.
		this.setCanceled(false); 
		return this.write(REQUEST_READ + connectionSocketNo);
	}
	
	public ModeAttribute getModeAttribute() {
		return modeAttribute;
	}

	@Override
	public void onDataArrived(String s) {
		// Replies after a cancel are dropped, including error replies.
		if (this.isCanceled()) return;
		
		// 'E2' is reported here as a password error, whereas the writers report it as a protocol
		// error.
		if (s.startsWith("E2")) {
			if (this.callback != null && !this.isCanceled()) callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.TYPE_PASSWORD));
			return;
		}
		
		if (s.startsWith("E1")) {
			if (this.callback != null && !this.isCanceled()) callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.TYPE_SOCKET_USED));
			return;
		}

		Logger.v("ModeReader", "onDataArrived, val = " + s);
		if (s.length() == RESULT_READ_COUNT && s.substring(0, RESULT_READ.length()).equalsIgnoreCase(RESULT_READ)) {
			String[] values = null;
			CSVParser parser = new CSVParser();
			try {
				values = parser.parseLine(s.substring(1));
			
				modeAttribute = new ModeAttribute();
				// Example: 'M0001,0002' gives nowMode 1 and eepromMode 2.
				modeAttribute.nowMode = Integer.valueOf(values[IDX_NOW_MODE], 16);
				modeAttribute.eepromMode = Integer.valueOf(values[IDX_EEPROM_MODE], 16);
				
				if (callback != null && !this.isCanceled()) callback.onCompleted(this);
			} catch (IOException e) {
				Logger.e("StatusReader", "error in receiving result.", e);
				if (callback != null && !this.isCanceled()) callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.TYPE_PROTOCAL));
			} catch(NumberFormatException e) {
				Logger.e("StatusReader", "number format error in receiving result.", e);
				if (callback != null && !this.isCanceled()) callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.TYPE_PROTOCAL));
			} catch(IllegalArgumentException e) {
				Logger.e("StatusReader", "unknown running status - " + values[IDX_NOW_MODE], e);
				if (callback != null && !this.isCanceled()) callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.TYPE_PROTOCAL));
			}
		}
	}

	@Override
	public void onErrorOccured() {
		// Connection errors are passed on only while a callback is set and the read is not
		// canceled.
		if (callback != null && !this.isCanceled()) super.onErrorOccured();
	}
}
