/*
 * Verifies device parameters through DeviceDataVerifyer, at the reader's addresses of 8192 + 2 * i
 * per element. getParameters casts the stored data back to the DeviceParameters given to
 * setParameters.
 */
package com.obtevia.enigma.device;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.device.entity.DeviceParameters;

public class ParameterVerifyer extends DeviceDataVerifyer
{
	public ParameterVerifyer(SocketStringTransmit transmit, DeviceTransmitCallback callback, String socketNo) {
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
