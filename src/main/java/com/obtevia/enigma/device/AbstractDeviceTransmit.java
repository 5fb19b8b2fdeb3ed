/*
 * Reads and writes 16-bit words and strings to a device through a socket string transmitter, as a
 * base for request and response exchanges. The constructor registers the instance as the
 * transmitter's callback, so replies and connection errors reach this object. Outcomes go to a
 * DeviceTransmitCallback set at construction or later. A cancel flag is kept under the instance
 * lock, and helpers convert ints to and from 4-digit hex words.
 */
package com.obtevia.enigma.device;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.android.net.SocketStringTransmitCallback;

public abstract class AbstractDeviceTransmit implements SocketStringTransmitCallback {

    protected String connectionSocketNo;
    private Boolean _canceled = false;
    SocketStringTransmit transmitter;
    DeviceTransmitCallback callback;
    
    public AbstractDeviceTransmit(SocketStringTransmit transmitter, String connectionSocketNo) {
        super();
        this.transmitter = transmitter;
        this.connectionSocketNo = connectionSocketNo;
        // Must happen before any write, or replies to the first request would not reach this
        // object.
        transmitter.setCallback(this);
    }
    
    public void setCanceled(Boolean canceled){
        synchronized(this){
            _canceled = canceled;
        }
    }
    
    public Boolean isCanceled() {
        synchronized(this){
            return this._canceled;
        }
    }


    public AbstractDeviceTransmit(SocketStringTransmit transmitter, DeviceTransmitCallback callback, String connectionSocketNo) {
        this(transmitter, connectionSocketNo);
        setCallback(callback);
    }

    public void setCallback(DeviceTransmitCallback callback) {
        this.callback = callback;
    }

    protected boolean write(String s) {
        return transmitter.write(s);
    }

    public abstract boolean start();




	/**
	 * Swaps each adjacent byte pair into a new array; with an odd length the last slot stays 0,
	 * e.g. {1,2,3} gives {2,1,0}.
	 */
	protected byte[] swapBytes(byte[] bytes) {
		byte[] buff = new byte[bytes.length];
		for(int i = 0; i < bytes.length - 1; i+=2){
			buff[i] = bytes[i+1];
			buff[i+1] = bytes[i];
		}
		return buff;
	}
	/**
	 * The cast keeps the low 16 bits and the format prints shorts unsigned, e.g. -1 gives "FFFF"
	 * and 0x12345 gives "2345".
	 */
	protected String to4HexString(int i){
		return String.format("%1$04x", (short)i).toUpperCase();
	}
	protected Integer intValueFrom4HexSring(String s, int pos) throws NumberFormatException{
		int i = Integer.valueOf(s.substring(pos, pos + 4), 16);
		// Treats the 4 digits as a signed 16-bit word: "FFFF" parses to 65535 and becomes -1,
		// while "7FFF" stays 32767. Non-hex text throws NumberFormatException.
		if(i >= 32768){
			i = (short)i;
		}
		return i;
	}

    @Override
    public void onErrorOccured() {
        callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.TYPE_CONNECTION));
    }
}
