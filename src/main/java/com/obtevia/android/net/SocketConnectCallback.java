package com.obtevia.android.net;

/**
 * Hears the steps of opening a socket connection.
 */
public interface SocketConnectCallback {
	public void onConnecting();

	public void onConnected(boolean connected);

	public void onOpenConnection();

	public void onFailedToOpenConnection();
}
