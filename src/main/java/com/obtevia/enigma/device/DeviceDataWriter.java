/*
 * Streams a DeviceData image to the device as a reply-driven state machine. start() sends an
 * initialise request, and each accepted reply in onDataArrived() sends the next 16-byte buffer
 * write or an EEPROM commit. currentIndex is the byte offset into a layout with four areas: values
 * (0–1343), dwell values (1344–1535), parameter bytes (1536–2047), and a second block (2048–3391)
 * for values beyond the first 672. Each block is initialised, filled and then committed with a
 * write-ROM request. A bad reply restarts the transfer from offset 0, up to MAX_RETRY times,
 * before the callback gets an error.
 */
package com.obtevia.enigma.device;

import android.util.Log;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.device.entity.DeviceData;

import java.io.UnsupportedEncodingException;

public abstract class DeviceDataWriter extends AbstractDeviceTransmit
{
	private static final String LOG_TAG = "DeviceDataWriter";
	
	/**
	 * Bytes per buffer write: eight 2-byte elements (MAX_ELEMENT_IN_BUFFER) or 16 parameter bytes;
	 * each accepted buffer reply advances currentIndex by this amount.
	 */
	static final int MAX_BYTE_IN_BUFFER = 16;
	static final String REQUEST_INITIAL_BUFFER = "i";
	static final String RESULT_INITIAL_BUFFER = "I";
	static final int RESULT_INITIAL_BUFFER_COUNT = 5;
	static final String REQUEST_WRITE_BUFFER = "b";
	static final String RESULT_WRITE_BUFFER = "B";
	static final String REQUEST_WRITE_ROM = "w";
	static final String RESULT_WRITE_ROM = "W";
	static final int MAX_ELEMENT_IN_BUFFER = 8;
	static final int RESULT_WRITE_ROM_COUNT = 1;
	/**
	 * Expected length of a buffer-write reply: 16 * 4 + 6 = 70 characters.
	 */
	static final int RESULT_WRITE_BUFFER_COUNT = MAX_BYTE_IN_BUFFER * 4 + 6;
	static final int valueDataAddress = 0;
	/**
	 * Values fill offsets 0–1343 (672 values at 2 bytes each), dwell values 1344–1535 (96 values),
	 * and parameter bytes 1536–2047 (512 bytes); 2048 starts the second block and 3392 ends it,
	 * which leaves room for 672 more values.
	 */
	static final int dwellDataAddress = valueDataAddress + 1344;
	static final int parameterDataAddress = 1536;
	static final int endDataAddress = 2048;
	static final int end2ndDataAddress = 3392;
	/**
	 * Restarts allowed per start(); every reply check shares this one counter, and only start()
	 * resets it.
	 */
	static final int MAX_RETRY = 3;
	
	private DeviceData deviceData;
	
	/**
	 * Byte offset being written; offsets from 2048 on belong to the second block and are sent
	 * relative to 2048.
	 */
	protected int currentIndex = 0;
	protected int currentByteOffset = 0;
	
	/**
	 * True from an initialise request until the next buffer write; while it is set, replies are
	 * checked as 'I' replies.
	 */
	private boolean inRewiting = false;
	/**
	 * True after a write-ROM request until the next buffer write, so the reply is checked as a
	 * one-character 'W'.
	 */
	private boolean writenToRom;
	private boolean writenToRomByteData;
	
	private int lastAddress;
	/**
	 * Address sent in the last request; 'I' and 'B' replies must echo it in characters 1 to 4.
	 */
	protected String lastWriten;
	/**
	 * Sum of the character codes of the last buffer request, kept modulo 0x10000.
	 */
	private int lastCheckSum;
	
	private int retry = 0;
	
	public DeviceDataWriter(SocketStringTransmit transmitter, DeviceTransmitCallback callback, String socketNo) {
		super(transmitter, callback, socketNo);
	}

	protected abstract String getAddress();
	
	protected Integer getByteDataAddress() {
		return null;
	}
	
	protected boolean mustInitialize() {
		return false;
	}
	
	protected void setDeviceData(DeviceData deviceData) {
		this.deviceData = deviceData;
	}
	
	public DeviceData getDeviceData() {
		return this.deviceData;
	}
	
	@Override
	public boolean start() {
		// Without data no request goes out and start returns false.
		if (this.deviceData != null) {
			retry = 0;
			return initialBuffer(0);
		}
		return false;
	}
	
	/**
	 * Sends eight values starting at element start. Positions past getCount() are padded with
	 * 0xFFFF, and null values are sent as 0. Clearing both flags makes the next reply be checked
	 * as a 'B' reply.
	 */
	private boolean writeToBuffer(int start, int maxCount) {
		inRewiting = false;
		writenToRom = false;
		StringBuffer buf = new StringBuffer();
		// In the second block the address is relative to 2048, so currentIndex 2064 is sent as
		// offset 16.
		lastWriten = to4HexString(currentIndex < endDataAddress ? currentIndex : (currentIndex - endDataAddress));
		buf.append(REQUEST_WRITE_BUFFER + connectionSocketNo + ":" + lastWriten + ":");
		
		for (int i = start; i < start + maxCount; i++) {
			if (i >= deviceData.getCount())
				buf.append(to4HexString(0xFFFF));
			else
				if (deviceData.getValueWithIndex(i) != null)
					buf.append(to4HexString(deviceData.getValueWithIndex(i)));
				else
					buf.append(to4HexString(0));
		}
		
		int calcCheckSum = 0;
	    int len = buf.length();
	    char[] chars = buf.toString().toCharArray();
	    for(int checkindex=0;checkindex<len;checkindex++)
	        calcCheckSum = calcCheckSum + (int)chars[checkindex] ;
		
		// The sum covers the whole request, including the prefix, socket number and address.
		lastCheckSum = calcCheckSum % 0x10000;
		
		// Progress is currentIndex as a percentage of getTotalCount(); for example, 160 of 270
		// gives 59.
		this.callback.onStatus(this, currentIndex * 100 / getTotalCount());
		
		return write(buf.toString());
	}
	
	/**
	 * Same request format as writeToBuffer, but it reads the dwell values and pads with 0xFFFF
	 * past getDwellCount().
	 */
	private boolean writeDwellToBuffer(int start, int maxCount) {
		inRewiting = false;
		writenToRom = false;
		StringBuffer buf = new StringBuffer();
		lastWriten = to4HexString(currentIndex < endDataAddress ? currentIndex : (currentIndex - endDataAddress));
		buf.append(REQUEST_WRITE_BUFFER + connectionSocketNo + ":" + lastWriten + ":");
		
		for (int i = start; i < start + maxCount; i++) {
			if (i >= deviceData.getDwellCount())
				buf.append(to4HexString(0xFFFF));
			else
				if (deviceData.getDwellValueWithIndex(i) != null)
					buf.append(to4HexString(deviceData.getDwellValueWithIndex(i)));
				else
					buf.append(to4HexString(0));
		}
		
		int calcCheckSum = 0;
	    int len = buf.length();
	    char[] chars = buf.toString().toCharArray();
	    for(int checkindex=0;checkindex<len;checkindex++)
	        calcCheckSum = calcCheckSum + (int)chars[checkindex] ;
		
		lastCheckSum = calcCheckSum % 0x10000;
		
		this.callback.onStatus(this, currentIndex * 100 / getTotalCount());
		
		Log.v(LOG_TAG, "writeData s=" + buf.toString());
		return write(buf.toString());
	}
	
	/**
	 * Sends parameter bytes from offset start as ISO-8859-1 text; the substring needs the returned
	 * array to hold at least maxCount * 2 bytes.
	 */
	protected boolean writeByteToBuffer(int start, int maxCount) {
		inRewiting = false;
		writenToRom = false;
		StringBuffer buf = new StringBuffer();
		lastWriten = to4HexString(currentIndex < endDataAddress ? currentIndex : (currentIndex - endDataAddress));
		buf.append(REQUEST_WRITE_BUFFER + connectionSocketNo + ":" + lastWriten + ":");
		
		boolean result = false;
		try {
			buf.append(new String(deviceData.getByteValueWithOffset(start, maxCount), "ISO8859_1").substring(0, maxCount * 2));
			
			int calcCheckSum = 0;
			int len = buf.length();
			char[] chars = buf.toString().toCharArray();
			for(int checkindex=0; checkindex<len; checkindex++)
				calcCheckSum = calcCheckSum + (int)chars[checkindex];
				
			lastCheckSum = calcCheckSum % 0x10000;
			
			this.callback.onStatus(this, currentIndex * 100 / getTotalCount());
			result = write(buf.toString());
		} catch (UnsupportedEncodingException e) {}
		
		// If the charset is unavailable, nothing is sent and false is returned.
		return result;
	}
	
	/**
	 * Commits the current block: a start of 2048 or less selects the first block's EEPROM address,
	 * anything higher selects the second. The reply is checked only for 'W' and its length, not
	 * for the address.
	 */
	private boolean writeToRom(int start) {
		writenToRom = true;
		lastWriten = deviceData.getEEpromAddress(start <= endDataAddress ? 0 : endDataAddress);
		String s = REQUEST_WRITE_ROM + connectionSocketNo + ":" + lastWriten;
		Log.v(LOG_TAG, "write val - " + s);
		return write(s);
	}
	
	// Initialize buffer including all data to be transfered.
	private boolean initialBuffer(int index) {
		// Index 0 or 2048 selects which block's EEPROM address is sent. Setting inRewiting makes
		// the reply be checked as an 'I' reply that echoes that address.
		currentIndex = index;
		inRewiting = true;
		lastWriten = deviceData.getEEpromAddress(index < endDataAddress ? 0 : endDataAddress);
		String s = REQUEST_INITIAL_BUFFER + connectionSocketNo + ":" + lastWriten;
		return write(s);
	}
	
	@Override
	public void onDataArrived(String s) {
		// Error replies end the transfer without a retry.
		if (s.startsWith("E2")) {
			if (this.callback != null && !this.isCanceled()) this.callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.TYPE_PROTOCAL));
			return;
		}
		
		if (s.startsWith("E1")) {
			if (this.callback != null && !this.isCanceled()) this.callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.TYPE_SOCKET_USED));
			return;
		}
		
		// Replies starting with 'S' are ignored and leave the state unchanged.
		if (s.startsWith("S")) return;
		
		if (inRewiting) {
			if (!s.startsWith(RESULT_INITIAL_BUFFER)) {
				// Each failed check restarts from offset 0, not from the failing block, until
				// MAX_RETRY restarts are used up.
				if (retry < MAX_RETRY) {retry++; initialBuffer(0);}
				else if (this.callback != null && !this.isCanceled()) this.callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.TYPE_PROTOCAL));
				return;
			}
			
			if (s.length() != RESULT_INITIAL_BUFFER_COUNT) {
				if (retry < MAX_RETRY) {retry++; initialBuffer(0);}
				else if (this.callback != null && !this.isCanceled()) this.callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.TYPE_READ_LENGTH));
				return;
			}
			
			if (!s.substring(1, 5).equals(lastWriten)) {
				if (retry < MAX_RETRY) {retry++; initialBuffer(0);}
				else if (this.callback != null && !this.isCanceled()) this.callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.TYPE_PROTOCAL));
				return;
			}
		} else {
			if (writenToRom) {
				if (!s.startsWith(RESULT_WRITE_ROM)) {
					if (retry < MAX_RETRY) {retry++; initialBuffer(0);}
					else if (this.callback != null && !this.isCanceled()) this.callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.TYPE_PROTOCAL));
					return;
				}
				if (s.length() != RESULT_WRITE_ROM_COUNT) {
					if (retry < MAX_RETRY) {retry++; initialBuffer(0);}
					else if (this.callback != null && !this.isCanceled()) this.callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.TYPE_READ_LENGTH));
					return;
				}
			} else {
				if (!s.startsWith(RESULT_WRITE_BUFFER)) {
					if (retry < MAX_RETRY) {retry++; initialBuffer(0);}
					else if (this.callback != null && !this.isCanceled()) this.callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.TYPE_PROTOCAL));
					return;
				}
				
				if (s.length() != RESULT_WRITE_BUFFER_COUNT) {
					if (retry < MAX_RETRY) {retry++; initialBuffer(0);}
					else if (this.callback != null && !this.isCanceled()) this.callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.TYPE_READ_LENGTH));
					return;
				}
				
				if (!s.substring(1, 5).equals(lastWriten)) {
					if (retry < MAX_RETRY) {retry++; initialBuffer(0);}
					else if (this.callback != null && !this.isCanceled()) this.callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.TYPE_READ_ADDRESS));
					return;
				}
				
				// Only an accepted buffer reply moves forward; initialise and ROM replies leave
				// currentIndex unchanged.
				currentIndex += MAX_BYTE_IN_BUFFER;
			}
		}
		
			// Reached after the first block's commit, or when the last parameter write lands
			// exactly on 2048. More than 672 values (count * 2 > 1344) then opens the second
			// block; otherwise the write is complete.
			if (currentIndex == endDataAddress && !inRewiting) {
				if (writenToRom) {
					if (deviceData.getCount() * 2 > dwellDataAddress) {
						initialBuffer(endDataAddress);
					} else
						completed();
				} else {
					writeToRom(valueDataAddress);
				}
			} else {
				// A second block that filled up, or was cut short at 3392, is committed here, and
				// the reply to that commit completes the write.
				if (currentIndex >= end2ndDataAddress) {
					if (writenToRom) {
						completed();
					} else {
						writeToRom(end2ndDataAddress);
					}
				} else {
					if (currentIndex >= valueDataAddress && currentIndex < dwellDataAddress) {
						// Example: currentIndex 32 addresses value element 16.
						int i = currentIndex / 2; // 2 = dd to byte
						if (i < deviceData.getCount()) {
							writeToBuffer(currentIndex / 2, MAX_ELEMENT_IN_BUFFER);
							return;
						}
						// With no values left, the rest of the value area is skipped and this same
						// call falls through to the dwell range.
						currentIndex = dwellDataAddress;
					}
					if (currentIndex >= dwellDataAddress && currentIndex < parameterDataAddress) {
						int i = (currentIndex - dwellDataAddress) / 2; // 2 = dd to byte
						if (i < deviceData.getDwellCount()) {
							writeDwellToBuffer(i, MAX_ELEMENT_IN_BUFFER);
							return;
						}
						currentIndex = parameterDataAddress;
					}
					if (currentIndex >= parameterDataAddress && currentIndex < endDataAddress) {
						// Parameter bytes map one to one, so offset 1600 is byte 64.
						int i = currentIndex - parameterDataAddress;
						if (i < deviceData.getByteDataCount()) {
							writeByteToBuffer(i, MAX_BYTE_IN_BUFFER);
							return;
						}
						currentIndex = endDataAddress;
						// The first block is committed here as at 2048; its reply starts the second
						// block if values remain.
						writeToRom(valueDataAddress);
						return;
					}
					if (currentIndex >= endDataAddress && currentIndex < end2ndDataAddress) {
						// Values that did not fit into the first block continue in the second one
						int i = (currentIndex - endDataAddress + dwellDataAddress) / 2;
						// Example: currentIndex 2064 gives (16 + 1344) / 2 = element 680, since
						// element 672 starts the block at 2048.
						if (i < deviceData.getCount()) {
							writeToBuffer(i, MAX_ELEMENT_IN_BUFFER);
						} else {
							// No values remain: commit the second block if anything was written to
							// it, else the first block. The rest of the second block is skipped, so
							// the commit's reply completes the write.
							if(currentIndex > endDataAddress) {
								currentIndex = end2ndDataAddress;
								writeToRom(end2ndDataAddress);
							} else
								writeToRom(valueDataAddress);
						}
					}
				}
			}
	}
	
	private void completed() {
		// Only reports success; the state is not reset, so a new transfer goes through start().
		if (this.callback != null && !this.isCanceled()) callback.onCompleted(this);
	}
	
	private int getTotalCount() {
		// Total bytes across the layout; for example, 100 values, 10 dwell values and 50 bytes
		// give 200 + 20 + 50 = 270.
		return deviceData.getCount() * 2 + deviceData.getDwellCount() * 2 + deviceData.getByteDataCount();
	}
}
