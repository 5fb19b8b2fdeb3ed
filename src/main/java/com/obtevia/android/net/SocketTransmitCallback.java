package com.obtevia.android.net;

/**
 * Receives the bytes read from a socket. onDataArrived returns true once the reply is complete.
 */
public interface SocketTransmitCallback {
	public boolean onDataArrived(int size, byte[] data);

	public Boolean isCanceled();

	public void setCanceled(Boolean canceled);

	public void onErrorOccured();
}
