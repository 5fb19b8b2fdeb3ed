/*
 * Writes device parameters over the socket transmitter, using fixed base address 8192 from
 * getAddress and write-buffer commands from writeByteToBuffer. mustInitialize returning true turns
 * on the base writer's initialize step.
 */
package com.obtevia.enigma.device;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.Logger;
import com.obtevia.enigma.device.entity.DeviceParameters;

import org.apache.commons.lang3.StringUtils;

public class ParameterWriter extends DeviceDataWriter {
  private static final String LOG_TAG = "ParameterWriter";
  static final int LEN_PATHWORD  = 16;
  /**
   * Set to true by each byte-buffer write and not cleared anywhere in this class.
   */
  boolean writenByteData = false;
  
  public ParameterWriter(SocketStringTransmit transmitter, DeviceTransmitCallback callback, String connectionSocketNo) {
    super(transmitter, callback, connectionSocketNo);
  }    
  
  public void setParameters(DeviceParameters parameters) {
    setDeviceData(parameters);
  }
  
  public DeviceParameters getParameters() {
    return (DeviceParameters)getDeviceData();
  }

  @Override
  protected String getAddress() {
    return to4HexString(8192);
  }

  @Override
  protected boolean writeByteToBuffer(int idx, int len) {
    currentByteOffset = idx;
    StringBuffer buf = new StringBuffer();
    buf.append(REQUEST_WRITE_BUFFER + connectionSocketNo + ":" + to4HexString(getByteDataAddress() + idx) + ":");  // command, connection no, address
    // The payload is LEN_PATHWORD copies of the hex pair 20, which makes 32 characters.
    buf.append(StringUtils.repeat("20", LEN_PATHWORD));
    // Keeps only the address and payload, dropping the command and socket prefix. For offset 0
    // this is the address hex, a colon, then the 32 payload characters.
    lastWriten = buf.toString().substring((REQUEST_WRITE_BUFFER + connectionSocketNo + ":").length());
    writenByteData = true;
    Logger.v(LOG_TAG, "write val - " + buf.toString());
    return write(buf.toString());
  }
  
  @Override
  protected boolean mustInitialize() {
    return true;
  }
}
