/*
 * Verifies injection data through DeviceDataVerifyer, using the same addresses as the reader
 * (10240 + 2 * i for elements, 11776 + i for bytes). setInjectionData stores the model, has it
 * prepare for verifying and sets the note check.
 */
package com.obtevia.enigma.device;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.model.InjectionDataModel;

public class InjectionVerifyer extends DeviceDataVerifyer
{
	public InjectionVerifyer(SocketStringTransmit transmit, DeviceTransmitCallback callback, String socketNo) {
		super(transmit, callback, socketNo);
	}

	public void setInjectionData(InjectionDataModel injectionData, boolean checkNote) {
		this.setDeviceData(injectionData);
		injectionData.prepareVerifyingToDevice();
		this.setCheckNote(checkNote);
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
