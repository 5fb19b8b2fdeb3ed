/*
 * Sends a mode-change request ('m', the socket number, then changeMode through to4HexString) and
 * reads the reply into the same ModeAttribute. The constructor creates that attribute, so
 * setChangeMode can be called before start(). A reply that does not start with 'M', or is not ten
 * characters long, resends the request up to MAX_RETRY times before reporting an error. An
 * accepted reply is split as comma-separated hex fields into the current and EEPROM modes, and
 * then onCompleted fires. 'E1' and 'E2' replies end the exchange at once, and replies starting
 * with 'S' are ignored.
 */
package com.obtevia.enigma.device;

import au.com.bytecode.opencsv.CSVParser;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.Logger;
import com.obtevia.enigma.device.entity.ModeAttribute;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public class ModeWriter extends AbstractDeviceTransmit
{
	private static final String LOG_TAG = "ModeWriter";
	static final String REQUEST_WRITE = "m";
	static final String RESULT_WRITE = "M";
	static final int RESULT_WRITE_COUNT = 10; // Length of return data
	
	static final int IDX_NOW_MODE = 0;
	static final int IDX_EEPROM_MODE = 1;
	
	static final int MAX_RETRY = 3;
	
	private ModeAttribute modeAttribute;
	/**
	 * Value last sent; it is used only in the comparison log.
	 */
	protected String lastWriten;
	
	/**
	 * Resends used since start(); both reply checks share this counter.
	 */
	private int retry = 0;
	
	public ModeWriter(SocketStringTransmit transmit, DeviceTransmitCallback callback, String connectionSocketNo) {
		super(transmit, callback, connectionSocketNo);
		
		this.modeAttribute = new ModeAttribute();
	}
	
	public void setChangeMode(int changeMode) {
		this.modeAttribute.changeMode = changeMode;
	}
	
	public ModeAttribute getModeAttribute() {
		return modeAttribute;
	}
	
	@Override
	public boolean start() {
		// modeAttribute is set only in the constructor, so this branch always sends the request.
		if (this.modeAttribute != null) {
			retry = 0;
			return writeMode();
		}
		return false;
	}
	
	private boolean writeMode() {
		lastWriten = to4HexString(modeAttribute.changeMode);
		String s = REQUEST_WRITE + connectionSocketNo + ":" + lastWriten;
		return write(s);
	}

	@Override
	public void onDataArrived(String s) {
		
		if (s.startsWith("E2")) {
			// 'E2' counts as a protocol error here and is not retried.
			if (this.callback != null && !this.isCanceled()) this.callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.TYPE_PROTOCAL));
			return;
		}
		
		if (s.startsWith("E1")) {
			if (this.callback != null && !this.isCanceled()) this.callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.TYPE_SOCKET_USED));
			return;
		}
			
		if (!s.startsWith("S")) {
			// This log takes a prefix as long as lastWriten (4 characters), or the whole of a
			// shorter reply.
			Logger.v(LOG_TAG, "onDataArrived, write command compare - " + lastWriten.toUpperCase() + "\nwith\n" + StringUtils.left(s, lastWriten.length()));
			
			if (!s.startsWith(RESULT_WRITE)) {
				Logger.e(LOG_TAG, "return command->" + StringUtils.left(s, RESULT_WRITE.length()) + ",Fix command ->" + RESULT_WRITE);
				// A resend reuses the stored changeMode, so the callback gets no error until the
				// fourth bad reply.
				if (retry < MAX_RETRY) {retry++; writeMode();}
				else if (this.callback != null && !this.isCanceled()) this.callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.TYPE_PROTOCAL));
				return;
			}
			
			if (s.length() != RESULT_WRITE_COUNT) {
				Logger.e(LOG_TAG, "s.len->" + s.length() + ",fixlen ->" + RESULT_WRITE_COUNT);
				if (retry < MAX_RETRY) {retry++; writeMode();}
				else if (this.callback != null && !this.isCanceled()) this.callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.TYPE_READ_LENGTH));
				return;
			}
			
			String[] values = null;
			CSVParser parser = new CSVParser();
			try {
				// The leading 'M' is dropped before splitting; for example, 'M0001,0002' gives
				// nowMode 1 and eepromMode 2.
				values = parser.parseLine(s.substring(1));
			
				// changeMode stays as set; only the reported modes are overwritten.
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
}
