/*
 * Reads pump data from the device. setPump wraps PumpData in a PumpDeviceData and makes it the
 * read target, and the two address hooks map item indices to device addresses.
 */
package com.obtevia.enigma.device;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.device.entity.PumpDeviceData;
import com.obtevia.enigma.io.PumpData;

public class PumpReader extends DeviceDataReader {

  public PumpReader(SocketStringTransmit transmitter, DeviceTransmitCallback callback, String connectionSocketNo) {
    super(transmitter, callback, connectionSocketNo);
  }

  public void setPump(PumpData pump) {
    PumpDeviceData device = new PumpDeviceData(pump);
    setDeviceData(device);
  }
  
  @Override
  protected String getAddress(int idx) {
    int address = 16384;
    // Word items are two bytes apart, so index 3 maps to 16384 + 6 = 16390.
    return to4HexString(address + idx * 2);
  }
  
  @Override
  protected String getByteDataAddress(int idx) {
    int address = 17920;
    // Byte items are one apart, so index 3 maps to 17923.
    return to4HexString(address + idx);
  }
}
