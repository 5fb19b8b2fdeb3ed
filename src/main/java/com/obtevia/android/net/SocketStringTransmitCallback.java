package com.obtevia.android.net;

/**
 * Receives each complete text reply, or an error when none arrives.
 */
public interface SocketStringTransmitCallback {
	public void onDataArrived(String data);

	public void onErrorOccured();
}
