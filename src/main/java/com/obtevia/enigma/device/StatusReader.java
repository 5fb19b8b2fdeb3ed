/*
 * Polls the engine's running status. start clears the canceled flag and sends s plus the socket
 * number. onDataArrived turns a RESULT_READ_COUNT-character reply starting with S (in either case)
 * into a RunningStatusAttribute by parsing comma-separated hex fields, then calls onCompleted. E2
 * and E1 replies and parse failures go to the callback as errors unless the reader was canceled.
 * getRunningStatusAttribute returns the most recently built result.
 */
package com.obtevia.enigma.device;

import au.com.bytecode.opencsv.CSVParser;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.Logger;
import com.obtevia.enigma.device.entity.RunningStatusAttribute;

import java.io.IOException;

public class StatusReader extends AbstractDeviceTransmit {
  /**
   * The count includes the leading S, so the comma-separated part is 69 characters.
   */
  static final int RESULT_READ_COUNT = 70;
  static final String REQUEST_READ = "s";
  static final String RESULT_READ = "S";
  

  /**
   * These are field indices after the leading S is removed. Index 4 is not read.
   */
  static final int IDX_RUNNING_STATUS = 0;
  static final int IDX_ENGINE_SPEED= 1;
  static final int IDX_THROTTLE_POSOTION = 2;
  static final int IDX_TPS_ANALOG = 3;
  static final int IDX_RES_ANALOG = 5;
  static final int IDX_INJI_ANALOG = 6;
  static final int IDX_REV_LIMIT = 7;
  /**
   * Static, so the flag and counter are shared by every StatusReader.
   */
  static Boolean isDebug = false;
  static int counterForDebug = 0;
  
  private RunningStatusAttribute runningStatusAttribute;
  
  public StatusReader(SocketStringTransmit transmitter, DeviceTransmitCallback callback, String connectionSocketNo) {
    super(transmitter, callback, connectionSocketNo);
  }
  
  @Override
  public boolean start() {
    setCanceled(false);
    return write(REQUEST_READ + connectionSocketNo);
  }

  public RunningStatusAttribute getRunningStatusAttribute() {
    return this.runningStatusAttribute;
  }
  
  @Override
  public void onDataArrived(String val) {
    // Once canceled, replies are dropped without any callback until start is called again.
    if (isCanceled()) {
      return;
    }
    
    if (val.startsWith("E2")) {
      if (callback != null && !isCanceled())
        callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.TYPE_PASSWORD));
    } else if (val.startsWith("E1")) {
      if (callback != null && !isCanceled())
        callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.TYPE_SOCKET_USED));
    } else {
      Logger.v("StatusReader", "onDataArrived, val = " + val);
      // A reply of any other length, or one not starting with S, is ignored and no callback fires.
      if (val.length() == RESULT_READ_COUNT) {
        if (val.substring(0, RESULT_READ.length()).equalsIgnoreCase(RESULT_READ)) {
            val = val.substring(1);
            CSVParser parser = new CSVParser();
            String[] values = null;
            try {
              values = parser.parseLine(val);
              // The new object is assigned before its fields are parsed, so a failure part way
              // leaves a partly filled result visible through the getter.
              runningStatusAttribute = new RunningStatusAttribute();
              // Fields are read as hex, so "1F4" becomes 500.
              runningStatusAttribute.runningStatus = Integer.valueOf(values[IDX_RUNNING_STATUS], 16);
              runningStatusAttribute.engineSpeed = Integer.valueOf(values[IDX_ENGINE_SPEED], 16);
              // Integer division by 10, so "3E8" (1000) gives 100 and "9" gives 0.
              runningStatusAttribute.throttlePosition = Integer.valueOf(values[IDX_THROTTLE_POSOTION], 16) / 10;
              runningStatusAttribute.tpsAnalog = Integer.valueOf(values[IDX_TPS_ANALOG], 16);
              runningStatusAttribute.resAnalog = Integer.valueOf(values[IDX_RES_ANALOG], 16);
              runningStatusAttribute.injiAnalog = Integer.valueOf(values[IDX_INJI_ANALOG], 16);
              runningStatusAttribute.revLimitValue = Integer.valueOf(values[IDX_REV_LIMIT], 16);
              if (callback != null && !isCanceled()) {
                if (isDebug) {
                  int resAnalog = 1000;
                  // The counter cycles from 1 to 30: at 30 it resets to 0 and then increments, so
                  // resAnalog runs from 1010 to 1300 and starts again at 1010.
                  if (counterForDebug >= 30) {
                    counterForDebug = 0;
                  }
                  counterForDebug++;
                  resAnalog += counterForDebug * 10;
                  runningStatusAttribute.resAnalog = resAnalog;
                }
                callback.onCompleted(this);
              }
            } catch (IOException ex) {
              Logger.e("StatusReader", "error in receiving result.", ex);
              if (callback != null && !isCanceled())
                callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.TYPE_PROTOCAL));
            } catch(NumberFormatException ex) {
              Logger.e("StatusReader", "number format error in receiving result.", ex);
              if (callback != null && !isCanceled())
                callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.TYPE_PROTOCAL));
            } catch(IllegalArgumentException ex) {
              Logger.e("StatusReader", "unknown running status - " + values[IDX_RUNNING_STATUS], ex);
              if (callback != null && !isCanceled())
                callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.TYPE_PROTOCAL));
            }
        }
        
      }
    }
  }
  
  @Override
  public void onErrorOccured() {
    // Transport errors are dropped after cancel or when there is no callback; otherwise the base
    // class handles them.
    if (isCanceled()) {
      return;
    }

    if (callback != null && !isCanceled()) {
      super.onErrorOccured();
    }
  }
}
