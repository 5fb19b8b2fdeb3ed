/*
 * Reads a device's EEPROM into a DeviceData in 32-byte blocks, one request per block. start resets
 * the retry state and asks for offset 0. onDataArrived checks each reply for length, echoed
 * address and an identical second read, then decodes it by offset region into values, dwell values
 * or raw bytes, and requests the next offset. At the end, onComplete finalises the data and
 * notifies the callback. currentIndex, lastWriten, s_retry and retry carry state from one reply to
 * the next, so each reply must answer the latest request.
 */
package com.obtevia.enigma.device;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.device.entity.DeviceData;

import java.io.UnsupportedEncodingException;

public abstract class DeviceDataReader extends AbstractDeviceTransmit {

    /**
     * Byte offsets: values at 0..0x53F (672 words), dwell values at 0x540..0x5FF, raw bytes at
     * 0x600..0x7FF, and further values at 0x800..0xD3F.
     */
    final int dwellDataAddress = 0x540;
    final int endDataAddress = 0x800;
    final int end2ndDataAddress = 0xD40;
    protected abstract String getAddress(int index);
    static final int valueDataAddress = 0;
    static final int parameterDataAddress = 0x600;

    final static String REQUEST_READ_ROM = "r";
    final static String RESULT_READ_ROM = "R";
    /**
     * 6 header characters plus 16 words of 4 hex digits each: 6 + 64 = 70.
     */
    final int RESULT_READ_ROM_COUNT = 70;
    final static int MAX_RETRY = 3;
    final static int MAX_ELEMENT_IN_BUFFER = 0x10;
    final static int MAX_BYTE_IN_BUFFER = 0x20;

    private int currentIndex = 0;
    private DeviceData deviceData;
    private String s_retry;
    /**
     * Reset only in start, so the MAX_RETRY retries are shared by all blocks of one transfer.
     */
    private int retry = 0;
    private String lastWriten;

    private final String LOG_TAG = "DeviceDataReader";

    public DeviceDataReader(SocketStringTransmit transmitter, DeviceTransmitCallback callback, String connectionSocketNo) {
        super(transmitter, callback, connectionSocketNo);

    }

    protected void setDeviceData(DeviceData deviceData) {
        this.deviceData = deviceData;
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
     * Progress is offset*100/getTotalCount, e.g. offset 0x100 with a total of 2048 gives 12. The
     * request is "r", the socket number, ":" and the address DeviceData gives for this offset.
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

        // Error replies end the transfer without a new request; they are reported only while a
        // callback is set and the transfer is not canceled.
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
        if(s.startsWith(RESULT_READ_ROM)) { // 読み込みレスポンス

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
            // The echoed address must equal the one just requested; otherwise the block is asked
            // for again.
            String address = s.substring(1, 5);
            if(address.equals(lastWriten)) {
                // Each block is read twice. The first good reply is kept in s_retry and the same
                // address is requested again, and only an identical second reply is decoded. A
                // mismatch clears the kept copy, so the next pair starts fresh.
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

                    // Two bytes per value, so offset 0x20 fills indices 16..31; the whole block is
                    // stored once its first index is below getCount.
                    int index = currentIndex / 2;
                    if(index < deviceData.getCount()) {
                        for (int i = index; i < index + MAX_ELEMENT_IN_BUFFER; i++) {
                            int recieveValue = intValueFrom4HexSring(s, curPos);
                            deviceData.setValueWithIndex(recieveValue, i);
                            curPos += 4;
                        }
                    }


                } else if (currentIndex >= dwellDataAddress && currentIndex < parameterDataAddress) { // 滞在時間データアドレスだったら

                    int index = (currentIndex - dwellDataAddress) / 2;
                    if(index < deviceData.getDwellCount()) {
                        for (int i = index; i < index + MAX_ELEMENT_IN_BUFFER; i++) {
                            int recieveValue = intValueFrom4HexSring(s, curPos);
                            deviceData.setDwellValueWithIndex(recieveValue, i);
                            curPos += 4;
                        }
                    }

                } else if (currentIndex >= parameterDataAddress && currentIndex < endDataAddress) { // 最初のバイト読み込み所のアドレスだったら

                    // Raw bytes map one to one from offset 0x600. The 64 characters after the
                    // header become bytes, one per character, through ISO-8859-1.
                    int byteIndex = currentIndex - parameterDataAddress;
                    if(byteIndex < deviceData.getByteDataCount()) {

                        String receivedByte = s.substring(curPos);
                        try {
                            byte[] data = receivedByte.getBytes("ISO8859_1");
                            deviceData.setByteValueWithOffset(data, byteIndex, MAX_BYTE_IN_BUFFER);
                            byteIndex += MAX_BYTE_IN_BUFFER;
                        } catch (UnsupportedEncodingException e) {

                        }
                    }

                } else if(currentIndex >= endDataAddress && currentIndex < end2ndDataAddress) {

                    // Continues the value array: offset 0x800 maps to (0x800+0x540-0x800)/2 = 672,
                    // just after the first region's 672 values, and offset 0xD20 maps to
                    // 1328..1343.
                    int index = (currentIndex + dwellDataAddress - endDataAddress) / 2;
                    if (index < deviceData.getCount()) {
                        for (int i = index; i < index + MAX_ELEMENT_IN_BUFFER; i++) {
                            int recieveValue = intValueFrom4HexSring(s, curPos);
                            deviceData.setValueWithIndex(recieveValue, i);
                            curPos += 4;
                        }
                    }


                } else { // 2番目のバイト列の読み込み所の場合はすべて読み込み完了
                    onComplete();
                    return;
                }
            } catch (NumberFormatException e) {
                if(callback != null && !isCanceled()) {
                    callback.onErrored(this, new DeviceTransmitError(DeviceTransmitError.TYPE_PROTOCAL));
                }
                return;
            }

            // Moves to the next block. Past 0x7FF the second value region is read only when there
            // are more than 672 values (0x2A0); e.g. with exactly 672 values the read ends after
            // offset 0x7E0.
            currentIndex += MAX_BYTE_IN_BUFFER;
            if(currentIndex < endDataAddress) { // まだ最初の領域内だったら
                requestToRom(currentIndex);
            } else if(deviceData.getCount() > 0x2a0) { // 要素数が672個を超えていたらさきの領域からも読み込む
                if (currentIndex < end2ndDataAddress) {
                    requestToRom(currentIndex);
                } else {
                	onComplete();
                    return;
                }
            } else { // すべて読み込み完了
            	onComplete();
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
     * Progress 100 and afterReadingFromDevice run even after cancel; only onCompleted is held
     * back.
     */
    private void onComplete(){
    	callback.onStatus(this, 100);
        deviceData.afterReadingFromDevice();

        if(callback != null && !isCanceled()) {
            callback.onCompleted(this);
        }
    }

    /**
     * Sums the bytes of the regions to scale progress, e.g. 672 values, 96 dwell values and 512
     * bytes give 1344 + 192 + 512 = 2048.
     */
    private int getTotalCount(){

        int total = 0;
        total += deviceData.getCount() * 2;
        total += deviceData.getDwellCount() * 2;
        total += deviceData.getByteDataCount();
        return total;
    }
}
