/*
 * Error value passed to the callback's onErrored. It carries one of the TYPE_ codes, which the
 * readers and writers choose by the reply check that failed, such as TYPE_READ_LENGTH for a reply
 * of the wrong length.
 */
package com.obtevia.enigma.device;

public class DeviceTransmitError
{
	public static final int TYPE_CONNECTION = 1;
	public static final int TYPE_PROTOCAL = 2;
	public static final int TYPE_PASSWORD = 3;
	public static final int TYPE_SOCKET_USED = 4;
	public static final int TYPE_MODEL = 5;
	public static final int TYPE_VERSION = 6;
	public static final int TYPE_READ_ADDRESS = 7;
	public static final int TYPE_READ_LENGTH = 8;
	public static final int TYPE_READ_VERIFY = 9;
	public static final int TYPE_VERIFY = 10;
	public static final int TYPE_CHECKSUM = 11;
	
	private int errorType;
	
	public DeviceTransmitError(int errorType) {
		this.errorType = errorType;
	}
	
	public int getErrorType() {
		return errorType;
	}
}
