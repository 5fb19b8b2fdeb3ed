/*
 * Checks device contents against pump data. It uses the same address layout as PumpReader: word
 * items at 16384 + 2×index, and byte items at 17920 + index.
 */
package com.obtevia.enigma.device;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.device.entity.PumpDeviceData;
import com.obtevia.enigma.io.PumpData;

public class PumpVerifyer extends DeviceDataVerifyer {

  public PumpVerifyer(SocketStringTransmit transmitter, DeviceTransmitCallback callback, String connectionSocketNo) {
    super(transmitter, callback, connectionSocketNo);
  }

  public void setPump(PumpData pump, boolean checkNote) {
    PumpDeviceData device = new PumpDeviceData(pump);
    setDeviceData(device);
    // The entity is prepared for verifying after it becomes the device data. checkNote is then
    // handed to the base verifier.
    device.prepareVerifyingToDevice();
    setCheckNote(checkNote);
  }
  
  @Override
  protected String getAddress(int idx) {
    int address = 16384;
    // For example, index 3 gives 16384 + 6 = 16390.
    return to4HexString(address + idx * 2);
  }
  
  @Override
  protected String getByteDataAddress(int idx) {
    int address = 17920;
    return to4HexString(address + idx);
  }
}
