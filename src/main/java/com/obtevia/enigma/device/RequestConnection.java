/*
 * Opens a session with the engine. start drops any earlier socket number with a q command, waits
 * 100 ms, then sends a v command with a fresh random socket number. The V reply is parsed into the
 * version, model, spark mode and program date fields. These are checked against the allowed models
 * and maxVersion, and the result goes to the callback as completed, ignore mode or an error.
 */
package com.obtevia.enigma.device;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.android.util.RandomUtil;
import com.obtevia.enigma.Logger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * send connection request to the engine.
 */
public class RequestConnection extends AbstractDeviceTransmit {
  static final String LOG_TAG = "RequestConnection";  
  
  /**
   * Allowed model codes. If the first entry is null, the model must instead match a pattern in
   * isAvailableModel.
   */
  private String[] models;
  /**
   * Compared with version × 100 + minorVersion, so reply version 02.05 counts as 205.
   */
  private int maxVersion;
  
  public int version;
  public int minorVersion;
  public String model;
  public String programDate;
  public String sparkMode;
  /**
   * Public flag the caller sets before start. When true, a model outside the list sets
   * modelChanged instead of failing.
   */
  public boolean canChangeModel;
  public boolean modelChanged;
  
  public RequestConnection(SocketStringTransmit transmitter, String connectionSocketNo, String[] models, int maxVersion) {
    super(transmitter, connectionSocketNo);

    this.models = models;
    this.maxVersion = maxVersion;
  }

  public RequestConnection(SocketStringTransmit transmitter, DeviceTransmitCallback callback, String connectionSocketNo, String[] models, int maxVersion) {
    super(transmitter, callback, connectionSocketNo);

    this.models = models;
    this.maxVersion = maxVersion;
  }
  
  public String getConnectionSocketNo() {
    return this.connectionSocketNo;
  }
  
  @Override
  public boolean start() {
    // A socket number left from an earlier connection is released first, because getCmd replaces
    // it.
    if (connectionSocketNo!= null)
    {
      write(getDisconnectCmd());
      sleep(100);
    }
    return write(getCmd());
  }

  public synchronized void sleep(final long msec)
  {
      try
      {
          // スレッドを停止(WAITING状態に)する
          Logger.v("getConnectionSocketNo", "Wait");
          // wait needs this object's monitor, which the synchronized method holds. Exceptions,
          // including interruption, are swallowed, so the pause can end early.
          this.wait(msec);
      }
      catch(Exception ex)
      {
      }
  }
  @Override
  public void onDataArrived(String val) {
    Logger.v(LOG_TAG, "onDataArrived = " + val);
    
    // E2 and E1 are tested before the V prefix, so these error codes get their own error types
    // instead of TYPE_PROTOCAL.
    if (val.startsWith("E2"))
      callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.TYPE_PASSWORD));
    else if (val.startsWith("E1"))
      callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.TYPE_SOCKET_USED));
    else if (! val.startsWith("V"))
      callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.TYPE_PROTOCAL));
    else if (! parseResult(val))
      callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.TYPE_PROTOCAL));
    else {
      // An unknown model fails with TYPE_MODEL unless canChangeModel is set. In that case
      // modelChanged is set and the checks go on.
      if (! isAvailableModel(model)) {
        if (! canChangeModel) {
          callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.TYPE_MODEL));
          return;
        }
        modelChanged = true;
      }
      // For example, version 2, minor 5 gives 205; with maxVersion 204 this fails with
      // TYPE_VERSION.
      if (version * 100 + minorVersion > this.maxVersion)
        callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.TYPE_VERSION));
      else if (!sparkMode.equals("P")){
        callback.onCompleted(this);
      } else {
        callback.onIgnoreMode(this);
      }
    }
  }
  
  private boolean parseResult(String result) {
    boolean res = true;
    Pattern ptn = resultPattern();
    Matcher matcher = ptn.matcher(result);
    // The ^ anchors the match at the start of the reply, and trailing text after the date is
    // allowed.
    if (matcher.find()) {
      try {
        version = Integer.valueOf(matcher.group(1));
        minorVersion = Integer.valueOf(matcher.group(2));
        model = matcher.group(3);
        // Group 4, the single letter after the model, is matched but not stored.
        sparkMode = matcher.group(5);
        programDate = matcher.group(6);
      } catch(NumberFormatException ex) {
        res = false;
      }
    } else
      res = false;
      
    return res;
  }

  private boolean isAvailableModel(String model) {
    boolean available = false;
    
    if (models[0] != null) {
      // check available list 
      for(String m: models) {
        if (m.equals(model)) {
          available = true;
          break;
        }
      }
    } else { 
      // check model pattern
      if (model.matches(".[0L]..") )
        available = true;
    }
        
    return available;
  }
  
  private Pattern resultPattern() {
    String parseString
       = "^V:"  // command
       + "([0-9]{2})" // major version
       + "\\."
       + "([0-9]{2})" // minor version
       + "([A-Za-z0-9]{4})" // model number
       + "([A-Za-z]{1})"
       + "([\\sEP])" // spark mode
       + "([0-9]{8})" // program date
       ;
    
    return Pattern.compile(parseString);
  }

  private String getCmd() {
    StringBuffer buf = new StringBuffer("v");
    // The new number replaces connectionSocketNo before sending, so later commands and
    // getConnectionSocketNo use it.
    connectionSocketNo = RandomUtil.stringValue(99,2);
    buf.append(connectionSocketNo);
    buf.append(" ");
    // The command layout is v, the socket number, a space, En0, a space, then 16 spaces.
    buf.append("E" + "n" + "0");
    buf.append(" ");
    buf.append(StringUtils.repeat(' ', 16));
    Logger.v(LOG_TAG, buf.toString());
    
    return buf.toString();
  }

  private String getDisconnectCmd() {
    
    // Built from the current socket number, so start must call it before getCmd replaces that
    // number.
    return "q" + connectionSocketNo;
  }
}
