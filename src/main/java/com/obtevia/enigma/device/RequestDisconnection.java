/*
 * Ends a session by sending q followed by the socket number. start returns the result of write,
 * and replies are not examined, so onDataArrived raises no callback.
 */
package com.obtevia.enigma.device;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.Logger;

public class RequestDisconnection extends AbstractDeviceTransmit {
  static final String LOG_TAG = "RequestDiscnnection"; 
  
  public RequestDisconnection(SocketStringTransmit transmitter, String connectionSocketNo) {
    super(transmitter, connectionSocketNo);
  }
  
  public RequestDisconnection(SocketStringTransmit transmitter, DeviceTransmitCallback callback, String connectionSocketNo) {
    super(transmitter, callback, connectionSocketNo);
  }
  
  public String getConnectionSocketNo() {
    return this.connectionSocketNo;
  }
  
  @Override
  public boolean start() {
    return write(getCmd());
  }

  @Override
  public void onDataArrived(String val) {
    // the response is ignored
  }

  private String getCmd() {
    Logger.v(LOG_TAG, "send disconnect - q" + connectionSocketNo);
    // This is the same command RequestConnection.start sends to release an earlier socket.
    return "q" + connectionSocketNo;
  }
}
