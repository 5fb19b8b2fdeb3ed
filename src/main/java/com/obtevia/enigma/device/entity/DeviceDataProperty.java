/*
 * Holds a 512-byte property block (version, model name, saved time, data type, title and comment
 * at fixed offsets) in a buffer that keeps each data byte as two ASCII hex characters, so the
 * buffer is 1024 bytes long. The public string fields are the working copy: toBytes encodes them
 * into the buffer, and fromBytes decodes the buffer back into them. setBytes and getBytes move raw
 * hex text in and out by data-byte offset and length. A device read is therefore setBytes followed
 * by fromBytes, and a write is toBytes followed by getBytes. Text is UTF-8, padded with spaces,
 * with each adjacent byte pair swapped.
 */
package com.obtevia.enigma.device.entity;

import com.obtevia.enigma.Logger;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public class DeviceDataProperty {
    private static final int LENGTH = 512;
    /**
     * Offsets and lengths count data bytes, not hex characters; the six fields sit back to back
     * and end exactly at 512.
     */
    private static final int OFFSET_VERSION = 0;
    private static final int LENGTH_VERSION = 32;
    private static final int OFFSET_MODEL_NAME = 32;
    private static final int LENGTH_MODEL_NAME = 32;
    private static final int OFFSET_SAVED_TIME = 64;
    private static final int LENGTH_SAVED_TIME = 32;
    private static final int OFFSET_DATA_TYPE = 96;
    private static final int LENGTH_DATA_TYPE = 32;
    private static final int OFFSET_TITLE = 128;
    private static final int LENGTH_TITLE = 128;
    private static final int OFFSET_COMMENT = 256;
    private static final int LENGTH_COMMENT = 256;

    private byte[] bytes = new byte[LENGTH * 2];
    private byte[] slicedBytes;

    /**
     * Copies hex text from the start of value into the buffer at a data-byte offset. The count is
     * capped first by what value holds: length 8 with 10 characters gives 5 data bytes. It is then
     * capped by the buffer end: offset 500 with 32 bytes copies only 24 characters. Buffer
     * contents outside the copied span are left as they were.
     */
    public void setBytes(byte[] value ,int offset,int length){
        int copyLength = length;
        if(copyLength*2 > value.length){
            copyLength = value.length/2;
        }
        System.arraycopy(value,0,this.bytes,offset*2,((offset + copyLength)*2 > bytes.length) ? bytes.length - offset*2 : copyLength*2);
    }

    /**
     * Returns exactly length*2 hex characters starting at a data-byte offset; a request running
     * past the buffer is filled out with space code. For offset 500 and length 32, 24 characters
     * come from the buffer and the remaining 40 are '2','0' pairs.
     */
    public byte[] getBytes(int offset,int length){
        Logger.v("DeviceDataProperty","Start offset= "+offset+" length= "+length);
        // The slice buffer is reused and only grown; each call returns its own copy of length*2.
        if(slicedBytes == null || slicedBytes.length < length*2){
            slicedBytes = new byte[length*2];
        }
        int copyLength = length*2;
        if((offset + length)*2 > bytes.length){
            copyLength = bytes.length - offset*2;
        }
        System.arraycopy(bytes,offset*2,slicedBytes, 0,copyLength);

        if((offset + length)*2 > bytes.length){
            // pad the part beyond the stored data with "20" (hex for a space)
            for(int i = bytes.length - offset*2;i < length*2; i+=2) {
                byte[] recode = "20".getBytes();
                slicedBytes[i] = recode[0];
                slicedBytes[i+1] = recode[1];
            }
        }

        return Arrays.copyOf(slicedBytes, length*2);
    }

    private String getStringFromBytes(int offset,int length){//offset/length count data bytes, each stored as two hex characters
        byte[] targetBytes = new byte[length * 2];//each data byte is stored as two ASCII hex characters
        System.arraycopy(bytes, offset * 2, targetBytes, 0, length * 2);

        byte[] byteArray = new byte[length];
        byte[] chars = new byte[4];
        // Each pass reads four hex characters and yields two bytes, so i steps by 2 over data
        // bytes while the source index is i*2; data byte 4, for example, comes from characters 8
        // to 11.
        for (int i = 0; i < byteArray.length; i+=2) {
            chars[0] = targetBytes[i*2];
            chars[1] = targetBytes[i*2+1];
            chars[2] = targetBytes[i*2+2];
            chars[3] = targetBytes[i*2+3];
            String charStr = "";
            try {
                charStr = new String(chars, "UTF-8");//convert from ASCII to UTF8
                if("ffff".equalsIgnoreCase(charStr)){
                    //treat erased data as two spaces
                    charStr = "2020";
                }
                byteArray[i] =(byte) Integer.parseInt(charStr.substring(0, 2), 16);//convert from UTF8 string to byte
                byteArray[i+1] =(byte) Integer.parseInt(charStr.substring(2, 4), 16);//converted to represent the intended value
            } catch (UnsupportedEncodingException e) {
            } catch (NumberFormatException e){
                // A group that isn't valid hex is logged and becomes two spaces, so one bad group
                // doesn't stop decoding of the field.
                Logger.e("DeviceDataProperty", "format error - offset/length/s - " + offset + "/" + length + "/" + charStr);
                String charStrTemp = "2020";
                byteArray[i] =(byte) Integer.parseInt(charStrTemp.substring(0, 2), 16);
                byteArray[i+1] =(byte) Integer.parseInt(charStrTemp.substring(2, 4), 16);
            }
        }

        // Undoes the pair swap applied when writing, so "4241" decodes to 0x42,0x41 and then to
        // "AB".
        byteArray = swapBytes(byteArray);

        return bytesToString(byteArray);
    }

    /**
     * Encodes value as hex text at the field offset. Integer.toHexString of a negative byte gives
     * eight digits (0xE3 gives "ffffffe3"), so only the last two are copied, and a small byte such
     * as 5 is padded to "05". The value is padded but not cut to length, so a longer one runs into
     * the following positions until the buffer end. toBytes writes fields in ascending offset
     * order, so the next field overwrites such a run-on.
     */
    private void setBytesFromString(String value,int offset ,int length){
        String strValue = (value == null) ? "" : value;
        byte[] changedByteArray = stringToBytes(strValue,length);
        for(int i =0;i < changedByteArray.length ; i++) {
            byte[] hexBytesFromByte = StringUtils.leftPad(Integer.toHexString(changedByteArray[i]),2,'0').getBytes(); //Add pad of '0' if less than 2 digits
            if((offset + i)*2 > bytes.length - 2){
                break;
            }
            System.arraycopy(hexBytesFromByte,hexBytesFromByte.length - 2,bytes,(offset + i)*2,2);
        }
    }

    /**
     * Right-pads with spaces to size characters, encodes to UTF-8 and swaps each byte pair: "AB"
     * with size 4 becomes 41 42 20 20, then 42 41 20 20. If encoding throws, it returns an empty
     * array and nothing is written.
     */
    private byte[] stringToBytes(String str, int size) {
        String data = StringUtils.rightPad(str, size,' ');
        try {
            byte[] localBytes = data.getBytes("UTF-8");
            localBytes = swapBytes(localBytes);
            return localBytes;
        } catch (UnsupportedEncodingException e) {
            return new byte[0];
        }
    }

    /**
     * Decodes UTF-8 and trims, which removes the space padding added when writing; returns an
     * empty string if decoding throws.
     */
    private String bytesToString(byte[] bytes) {
        String retStr = "";
        try {
            retStr = new String(bytes, "UTF-8");
            retStr = StringUtils.trim(retStr);
        } catch (UnsupportedEncodingException e) {
        }
        return retStr;
    }

    /**
     * Exchanges each adjacent pair of bytes, so applying it twice restores the input; with an odd
     * length, the last position stays zero.
     */
    protected byte[] swapBytes(byte[] bytes) {
        byte[] swappedBytes = new byte[bytes.length];
        for (int i = 0; i <bytes.length-1; i += 2) {
            swappedBytes[i] = bytes[i+1];
            swappedBytes[i+1] = bytes[i];
        }
        return swappedBytes;
    }

    /**
     * Fields must be set before this call; a null field is written as all spaces.
     */
    public void toBytes(){
        setBytesFromString(version,OFFSET_VERSION,LENGTH_VERSION);
        setBytesFromString(modelName,OFFSET_MODEL_NAME,LENGTH_MODEL_NAME);
        setBytesFromString(savedTime,OFFSET_SAVED_TIME,LENGTH_SAVED_TIME);
        setBytesFromString(dataType,OFFSET_DATA_TYPE,LENGTH_DATA_TYPE);
        setBytesFromString(title,OFFSET_TITLE,LENGTH_TITLE);
        setBytesFromString(comment,OFFSET_COMMENT,LENGTH_COMMENT);
    }

    /**
     * Overwrites all six public fields from the buffer, so setBytes must have filled it first.
     */
    public void fromBytes(){
        version = getStringFromBytes(OFFSET_VERSION,LENGTH_VERSION);
        modelName = getStringFromBytes(OFFSET_MODEL_NAME,LENGTH_MODEL_NAME);
        savedTime = getStringFromBytes(OFFSET_SAVED_TIME,LENGTH_SAVED_TIME);
        dataType = getStringFromBytes(OFFSET_DATA_TYPE,LENGTH_DATA_TYPE);
        title = getStringFromBytes(OFFSET_TITLE,LENGTH_TITLE);
        comment = getStringFromBytes(OFFSET_COMMENT,LENGTH_COMMENT);
    }

    /**
     * Data-byte count, which is half the buffer size.
     */
    public int length(){
        return LENGTH;
    }

    /**
     * Working values, read by toBytes and written by fromBytes.
     */
    public String version;
    public String modelName;
    public String savedTime;
    public String dataType;
    public String title;
    public String comment;
}
