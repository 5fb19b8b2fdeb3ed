/*
 * Writes pump data to the device. setPump registers a PumpDeviceData and prepares it for writing;
 * word data starts at 16384.
 */
package com.obtevia.enigma.device;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.device.entity.PumpDeviceData;
import com.obtevia.enigma.io.PumpData;

public class PumpWriter extends DeviceDataWriter {
  
  public PumpWriter(SocketStringTransmit transmitter, DeviceTransmitCallback callback, String connectionSocketNo) {
    super(transmitter, callback, connectionSocketNo);
  }

  public void setPump(PumpData pump) {
    PumpDeviceData device = new PumpDeviceData(pump);
    setDeviceData(device);
    // Preparation follows registration, so the registered entity is the prepared one.
    device.prepareWritingToDevice();
  }

  @Override
  protected String getAddress() {
    return to4HexString(16384);
  }

  @Override
  protected Integer getByteDataAddress() {
    // Uses the inherited parameterDataAddress instead of a fixed constant.
    return parameterDataAddress;
  }
}
