/*
 * Reads device parameters through DeviceDataReader, mapping element i to address 8192 + 2 * i.
 * getParameters casts the stored data back to DeviceParameters, so it expects the object given to
 * setParameters.
 */
package com.obtevia.enigma.device;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.device.entity.DeviceParameters;

public class ParameterReader extends DeviceDataReader
{
	public ParameterReader(SocketStringTransmit transmit, DeviceTransmitCallback callback, String socketNo) {
		super(transmit, callback, socketNo);
	}

	public void setParameters(DeviceParameters parameters) {
		this.setDeviceData(parameters);
	}

	public DeviceParameters getParameters() {
		return (DeviceParameters)this.getDeviceData();
	}
	
	@Override
	protected String getAddress(int i) {
		return to4HexString(8192 + i * 2);
	}
}
