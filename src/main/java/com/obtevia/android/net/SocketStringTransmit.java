package com.obtevia.android.net;

/**
 * Collects bytes from a SocketWriter until the terminator "\n" arrives, then exposes the text up
 * to it as the response.
 */
public class SocketStringTransmit implements SocketTransmitCallback {

	StringBuffer response;
	SocketWriter writer;
	String endWith = "\n";
	private SocketStringTransmitCallback callback;
	private Boolean canceled = false;
	private boolean arrivedCompleted = false;
	
	public SocketStringTransmit(SocketWriter writer) {
		this.writer = writer;
		this.writer.setTrasmitCallback(this);
	}
	
	public SocketStringTransmit(SocketWriter writer,
			SocketStringTransmitCallback dataArrivedCallback) {
		this(writer);
		this.setCallback(dataArrivedCallback);
	}
	
	/**
	 * Each write resets the buffer and completion flag, so a response only ever belongs to the
	 * latest request.
	 */
	public boolean write(String data) {
		response = new StringBuffer();
		arrivedCompleted = false;
		return this.writer.write(data.getBytes());
	}
	
	public void setCallback(SocketStringTransmitCallback dataArrivedCallback) {
		this.callback = dataArrivedCallback;
	}
	
	public String read() {
		return (this.arrivedCompleted ? this.response.toString() : null) ;
	}
	
	public boolean isArrivedCompleted() {
		return this.arrivedCompleted;
	}
	
	@Override
	public boolean onDataArrived(int size, byte[] data) {
		// Data after a completed response, such as a late reply to an earlier request, starts a
		// new response.
		if (this.arrivedCompleted) {
			this.response = new StringBuffer();
			this.arrivedCompleted = false;
		}
		// Bytes past size are dropped; the decode uses the platform default charset.
		String str = new String(data, 0, size);
		if (str.contains(this.endWith)) {
			this.response.append(str.substring(0,str.indexOf(this.endWith)));
			this.arrivedCompleted = true;
			if (this.callback != null) {
				// With one terminator the whole response up to it is passed on; with several, only the
				// text between the first and last is passed.
				if (str.indexOf(this.endWith) == str.lastIndexOf(this.endWith)){
					this.callback.onDataArrived(this.response.toString());
				}else{
					this.callback.onDataArrived(str.substring(str.indexOf(this.endWith)+1, str.lastIndexOf(this.endWith)));
				}
			}
			return true;
		} else {
			this.response.append(str);
			return false;
		}
	}

	@Override
	public Boolean isCanceled() {
		synchronized(this) {
			return this.canceled;
		}
	}

	@Override
	public void setCanceled(Boolean canceled) {
		synchronized(this) {
			this.canceled = canceled;
		}
	}

	/**
	 * Does nothing when no callback was set.
	 */
	@Override
	public void onErrorOccured() {
		if (this.callback != null) {
			this.callback.onErrorOccured();
		}
	}
}
