/*
 * Supplies injection data to DeviceDataWriter. setInjectionData stores the model and has it
 * prepare for writing, and the address hooks return 10240 and the parameter offset 1536.
 */
package com.obtevia.enigma.device;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.model.InjectionDataModel;

public class InjectionWriter extends DeviceDataWriter
{
	public InjectionWriter(SocketStringTransmit transmit, DeviceTransmitCallback callback, String connectionSocketNo) {
		super(transmit, callback, connectionSocketNo);
	}

	public void setInjectionData(InjectionDataModel injectionData) {
		this.setDeviceData(injectionData);
		injectionData.prepareWritingToDevice();
	}
	
	@Override
	protected String getAddress() {
		return to4HexString(10240);
	}
	
	@Override
	protected Integer getByteDataAddress() {
		return parameterDataAddress;
	}
}
