/*
 * Reads injection data through DeviceDataReader by supplying its addresses: element i is at 10240
 * + 2 * i, and byte i of the byte data at 11776 + i, each formatted with to4HexString.
 */
package com.obtevia.enigma.device;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.model.InjectionDataModel;

public class InjectionReader extends DeviceDataReader
{
	public InjectionReader(SocketStringTransmit transmit, DeviceTransmitCallback callback, String socketNo) {
		super(transmit, callback, socketNo);
	}

	public void setInjectionData(InjectionDataModel injectionData) {
		this.setDeviceData(injectionData);
	}

	@Override
	protected String getAddress(int i) {
		return to4HexString(10240 + i * 2);
	}

	@Override
	protected String getByteDataAddress(int i) {
		return to4HexString(11776 + i);
	}
}
