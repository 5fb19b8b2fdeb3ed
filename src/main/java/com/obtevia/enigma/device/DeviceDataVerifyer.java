/*
 * Reads the device's EEPROM block by block with the same request, double-read and retry protocol
 * as the reader, but compares each block with a DeviceData instead of filling it. The first word
 * or byte run that differs ends the pass through onComplete(false), which is reported as
 * onInCompleted. Reaching the end calls onComplete(true). When checkNote is set,
 * DeviceData.afterVerifyingFromDevice then decides whether onCompleted or onInCompleted follows.
 * checkNote also decides whether the raw byte region is compared at all.
 */
package com.obtevia.enigma.device;

import android.util.Log;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.device.entity.DeviceData;

public abstract class DeviceDataVerifyer extends AbstractDeviceTransmit {

    /**
     * Same byte-offset map as the reader: values 0..0x53F, dwell values 0x540..0x5FF, raw bytes
     * 0x600..0x7FF, further values 0x800..0xD3F.
     */
    final int dwellDataAddress = 0x540;
    final int endDataAddress = 0x800;
    final int end2ndDataAddress = 0xD40;
    protected abstract String getAddress(int index);
    final int parameterDataAddress = 0x600;
    final static int valueDataAddress = 0;

    final static String REQUEST_READ_ROM = "r";
    final static String RESULT_READ_ROM = "R";
    /**
     * 6 header characters plus 64 data characters.
     */
    final int RESULT_READ_ROM_COUNT = 70;
    final static int MAX_RETRY = 3;
    final static int MAX_ELEMENT_IN_BUFFER = 0x0010;
    final static int MAX_BYTE_IN_BUFFER = 0x0020;

    private int currentIndex = 0;
    private DeviceData deviceData;
    private String s_retry;
    /**
     * Reset only in start, so all blocks of one pass share the MAX_RETRY retries.
     */
    private int retry = 0;
    private String lastWriten;
    /**
     * When false, the byte region is still fetched but not compared, and afterVerifyingFromDevice
     * is skipped.
     */
    private boolean checkNote = true;

    private final String LOG_TAG = "DeviceDataVerifyer";

    public DeviceDataVerifyer(SocketStringTransmit transmitter, DeviceTransmitCallback callback, String connectionSocketNo){
    	super(transmitter, callback, connectionSocketNo);
    }

    protected void setDeviceData(DeviceData deviceData) {
        this.deviceData = deviceData;
    }
    
    protected void setCheckNote(boolean checkNote) {
        this.checkNote = checkNote;
    }

    protected DeviceData getDeviceData() {
        return deviceData;
    }

    protected String getByteDataAddress(int index) {
        return null;
    }

    @Override
    public boolean start() {

        boolean result = false;

        if(deviceData != null) {
            s_retry = null;
            retry = 0;

            result = requestToRom(0);
        }
        return result;
    }


    /**
     * Reports progress as offset*100/getTotalCount, then sends "r", the socket number, ":" and
     * this offset's address from DeviceData.
     */
    private boolean requestToRom(int index){
        currentIndex = index;

        lastWriten = deviceData.getEEpromAddress(index);
        callback.onStatus(this, currentIndex * 100 / getTotalCount());
        
        return write(REQUEST_READ_ROM
                + connectionSocketNo
                + ":"
                + lastWriten);
    }

    @Override
    public void onDataArrived(String s) {

        // Error replies stop the pass with no new request; they are reported only while a callback
        // is set and the pass is not canceled.
        if(s.startsWith("E2")) {
            if(callback != null && !isCanceled()) {
                callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.TYPE_PASSWORD));
            }
            return;
        } else if(s.startsWith("E1")) {
            if(callback != null && !isCanceled()) {
                callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.TYPE_SOCKET_USED));
            }
            return;
        }
        // "S" replies are ignored, and the pending request keeps waiting.
        if(s.startsWith("S")){
            return;
        }

        // 4 = アドレスの桁数
        int startPos = REQUEST_READ_ROM.length() + 4 + ":".length();
        int curPos = startPos;
        if(s.startsWith(RESULT_READ_ROM)) {

            // 読み込んだ結果の不整合チェック
            if(s.length() != RESULT_READ_ROM_COUNT) {
                if(retry < MAX_RETRY) {
                    retry++;
                    s_retry = null;
                    requestToRom(currentIndex);
                } else {
                    if(callback != null && !isCanceled()) {
                        callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.TYPE_READ_LENGTH));
                    }
                }
                return;
            }
            // The echoed address in characters 1..4 must equal the address just requested.
            String address = s.substring(1, 5);
            if(address.equals(lastWriten)) {
                // A block counts only once two successive replies are identical. The first is kept
                // in s_retry and the address is asked for again; a differing second reply clears
                // it and spends a retry.
                if (s_retry == null) {
                    s_retry = s;
                    requestToRom(currentIndex);
                    return;
                }
                if(!s.equals(s_retry)){
                    if(retry < MAX_RETRY) {
                        retry++;
                        s_retry = null;
                        requestToRom(currentIndex);
                    } else {
                        if(callback != null && !isCanceled()) {
                            callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.TYPE_READ_VERIFY));
                        }
                    }
                    return;
                } else {
                    s_retry = null;
                }

            } else {
                if(retry < MAX_RETRY) {
                    retry++;
                    s_retry = null;
                    requestToRom(currentIndex);
                } else {
                    if(callback != null && !isCanceled()) {
                        callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.TYPE_READ_ADDRESS));
                    }
                }
                return;
            }

            try {
                if (currentIndex >= 0 && currentIndex < dwellDataAddress) { // 基準値読み込み所のアドレスだったら

                    // Two bytes per value, so offset 0x40 is checked against indices 32..47, and
                    // only when index 32 is below getCount.
                    int index = currentIndex / 2;
                    if(index < deviceData.getCount()) {
                        for (int i = index; i < index + MAX_ELEMENT_IN_BUFFER; i++) {

                            int recieveValue = intValueFrom4HexSring(s, curPos);
                            // The received word is sign-converted first, so "FFFF" is compared as
                            // -1.
                            if(!deviceData.getValueWithIndex(i).equals(recieveValue)){
                                if(callback != null && !isCanceled()) {
                                    // A mismatch stops the pass with no further request; it is
                                    // reported as incomplete only while the callback is set and
                                    // the pass is not canceled.
                                    onComplete(false);
                                }
                                return;
                            }
                            curPos += 4;
                        }
                    }


                } else if (currentIndex >= dwellDataAddress && currentIndex < parameterDataAddress) { // 滞在時間データアドレスだったら

                    int index = (currentIndex - dwellDataAddress) / 2;
                    if(index < deviceData.getDwellCount()) {
                        for (int i = index; i < index + MAX_ELEMENT_IN_BUFFER; i++) {
                            int recieveValue = intValueFrom4HexSring(s, curPos);
                            if(!deviceData.getDwellValueWithIndex(i).equals(recieveValue)){
                                if(callback != null && !isCanceled()) {
                                    onComplete(false);
                                }
                                return;
                            }
                            curPos += 4;
                        }
                    }

                } else if (currentIndex >= parameterDataAddress && currentIndex < endDataAddress) { // 最初のバイト読み込み所のアドレスだったら

                    // Raw bytes map one to one from offset 0x600, and this check runs only while
                    // checkNote is set.
                    int byteIndex = currentIndex - parameterDataAddress;
                    if(byteIndex < deviceData.getByteDataCount() && checkNote) {
                  

                    	// 6 + 32*2 = 70, so the whole 64-character data part of the reply is
                    	// taken.
                    	int end_ = curPos + (MAX_BYTE_IN_BUFFER * 2) ;
                        try {
                            String receiveByte = s.substring(curPos, end_);
                            String deviceByte =  new String(deviceData.getByteValueWithOffset(byteIndex, MAX_BYTE_IN_BUFFER));
                            
                            // The comparison ignores case and uses the stored bytes from
                            // byteIndex, turned into a String in the platform default charset.
                            if (receiveByte.equalsIgnoreCase(deviceByte)) {
                                byteIndex += MAX_BYTE_IN_BUFFER;
                            } else {
                                // Logs the offset and both strings before reporting the mismatch.
                                Log.e("DeviceDataVerifyer", "currentIndex = " + currentIndex + " deviceData = " + deviceByte + " receiveData = " + receiveByte);
                                if (callback != null && !isCanceled()) {
                                    onComplete(false);
                                }
                                return;
                            }

                        } catch (NullPointerException e) {
                            // Stored byte data that is missing cannot match the unit's.
                            if (callback != null && !isCanceled()) {
                                onComplete(false);
                            }
                            return;
                        }
                    }

                } else if(currentIndex >= endDataAddress && currentIndex < end2ndDataAddress) {
                    
                    // Continues the value array: offset 0x800 maps to (0x800+0x540-0x800)/2 = 672,
                    // right after the first region.
                    int index = (currentIndex + dwellDataAddress - endDataAddress) / 2;
                    if (index < deviceData.getCount()) {
                        for (int i = index; i < index + MAX_ELEMENT_IN_BUFFER; i++) {

                            int recieveValue = intValueFrom4HexSring(s, curPos);
                            if(!deviceData.getValueWithIndex(i).equals(recieveValue)){
                                if(callback != null && !isCanceled()) {
                                    onComplete(false);
                                }
                                return;
                            }
                            curPos += 4;
                        }
                    }


                } else { // 2番目のバイト列の読み込み所の場合はすべて読み込み完了
                    onComplete(true);
                    return;
                }
            } catch (NumberFormatException e) {
                if(callback != null && !isCanceled()) {
                    callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.TYPE_PROTOCAL));
                }
                return;
            }

            // Moves on 32 bytes. Past 0x7FF the second value region is checked only when there are
            // more than 672 values; otherwise the pass succeeds.
            currentIndex += MAX_BYTE_IN_BUFFER;
            if(currentIndex < endDataAddress) { // まだ最初の領域内だったら
                requestToRom(currentIndex);
            } else if(deviceData.getCount() > 0x2a0) { // 要素数が672個を超えていたらさきの領域からも読み込む
                if (currentIndex < end2ndDataAddress) {
                    requestToRom(currentIndex);
                } else {
                    
                    onComplete(true);
                    return;
                }
            } else { // すべて読み込み完了
                onComplete(true);
                return;
            }
        } else {
            // A reply that starts with none of the known prefixes is requested again while retries
            // remain, otherwise it is reported as a protocol error.
            if(retry < MAX_RETRY) {
                retry++;
                s_retry = null;
                requestToRom(currentIndex);
            } else {
                if(callback != null && !isCanceled()) {
                    callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.TYPE_PROTOCAL));
                }
            }
        }
    }

    /**
     * afterVerifyingFromDevice runs only after a full matching pass with checkNote set, and its
     * result replaces verifyResult. Progress 100 is sent only on success, and before the cancel
     * check.
     */
    private void onComplete(boolean verifyResult){		
    	if(checkNote){
    		if(verifyResult){
    			verifyResult = deviceData.afterVerifyingFromDevice();
    		}    		
    	}
    	
    	if(verifyResult){
    		callback.onStatus(this, 100);
    		if(callback != null && !isCanceled()) {
	            callback.onCompleted(this);
	        }
    	} else {
    		if(callback != null && !isCanceled()) {
	            callback.onInCompleted(this);
	        }
    	}

    }

    /**
     * Sums the bytes of each region to scale progress, e.g. 672 values, 96 dwell values and 512
     * bytes give 2048.
     */
    private int getTotalCount(){

        int total = 0;
        total += deviceData.getCount() * 2;
        total += deviceData.getDwellCount() * 2;
        total += deviceData.getByteDataCount();
        return total;
    }
}
