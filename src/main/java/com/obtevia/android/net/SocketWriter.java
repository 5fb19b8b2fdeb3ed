package com.obtevia.android.net;

/**
 * Writes bytes to a connected socket and reports what arrives to its transmit callback.
 */
public interface SocketWriter {
	public void setTrasmitCallback(SocketTransmitCallback callback);

	public boolean write(byte[] buffer);
}
