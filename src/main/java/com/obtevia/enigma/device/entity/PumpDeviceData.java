/*
 * Adapts a PumpData object to the DeviceData interface. Integer values are routed by index into
 * its info, quantity and percent tables, and its text properties travel through a
 * DeviceDataProperty block. Before a write or verify, a prepare method copies PumpData's
 * properties into the block and encodes it; the caller then moves the hex bytes with the offset
 * methods. After a read, afterReadingFromDevice decodes the block into PumpData, and
 * afterVerifyingFromDevice compares the decoded block with PumpData. EEPROM addresses use base
 * 0x4000.
 */
package com.obtevia.enigma.device.entity;

import com.obtevia.enigma.Logger;
import com.obtevia.enigma.io.PumpData;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PumpDeviceData implements DeviceData {
    /**
     * Index space: 0 to 15 are info, 16 to 31 quantity, and 32 to 47 percent.
     */
    private static final int COUNT = 48;
    private static final int INDEX_QUANTITY = 16;
    private static final int INDEX_PERCENT = 32;

    private static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";

    private final String LOG_TAG = "PumpDeviceData";
    PumpData pumpData;
    private DeviceDataProperty dataProperties = new DeviceDataProperty();

    public PumpDeviceData(PumpData pumpData) {
        this.pumpData = pumpData;
    }

    @Override
    public void setValueWithIndex(Integer val, int index) {
        if(index < INDEX_QUANTITY){
            pumpData.setInfo(index,val);
        }
        else if(INDEX_QUANTITY <= index && index < INDEX_PERCENT) {
            if((index - INDEX_QUANTITY ) < pumpData.getQuantityDataCount()) {
                pumpData.setQuantity(index - INDEX_QUANTITY, val);
            }
        }
        else if(INDEX_PERCENT <= index && index < COUNT) {
            if((index - INDEX_PERCENT) < pumpData.getPercentDataCount()) {
                pumpData.setPercent(index - INDEX_PERCENT, val);
            }
        }
        else{
            throw new ArrayIndexOutOfBoundsException();
        }
    }

    @Override
    public Integer getValueWithIndex(int index) {
        Integer ret = 0;
        if(index < INDEX_QUANTITY){
            ret = pumpData.getInfo(index);
        }
        else if(INDEX_QUANTITY <= index && index < INDEX_PERCENT) {
            if((index - INDEX_QUANTITY ) < pumpData.getQuantityDataCount()) {
                ret = pumpData.getQuantity(index - INDEX_QUANTITY);
            }
        }
        else if(INDEX_PERCENT <= index && index < COUNT) {
            if((index - INDEX_PERCENT) < pumpData.getPercentDataCount()) {
                ret = pumpData.getPercent(index - INDEX_PERCENT);
            }
        }
        else{
            throw new ArrayIndexOutOfBoundsException();
        }
        return ret;
    }

    @Override
    public int getCount() {
        return COUNT;
    }

    @Override
    public byte[] getByteValueWithOffset(int offset, int length) {
        // Returns a hex text slice of the property block; a slice past its end is padded as
        // described in DeviceDataProperty.getBytes.
        return dataProperties.getBytes(offset,length);
    }

    @Override
    public void setByteValueWithOffset(byte[] bytes, int offset, int length) {
        dataProperties.setBytes(bytes,offset,length);
    }

    @Override
    public int getByteDataCount() {
        // Always 512 data bytes.
        return dataProperties.length();
    }

    @Override
    public Integer getDwellValueWithIndex(int index) {
        return 0;
    }

    @Override
    public void setDwellValueWithIndex(Integer val, int index) {

    }

    @Override
    public int getDwellCount() {
        return 0;
    }

    @Override
    public void prepareWritingToDevice() {
        dataProperties.version = pumpData.getVersion();
        dataProperties.dataType = pumpData.getDataType();
        dataProperties.title = pumpData.getTitle();
        dataProperties.comment = pumpData.getComment();
        dataProperties.savedTime = nowDateString();
        dataProperties.modelName = pumpData.getModelName();
        dataProperties.toBytes();
    }

    @Override
    public void prepareVerifyingToDevice() {
        dataProperties.version = pumpData.getVersion();
        dataProperties.dataType = pumpData.getDataType();
        dataProperties.title = pumpData.getTitle();
        dataProperties.comment = pumpData.getComment();
        dataProperties.savedTime = pumpData.getSavedTime();
        dataProperties.modelName = pumpData.getModelName();
        dataProperties.toBytes();
    }

    @Override
    public void afterReadingFromDevice() {
        DeviceDataProperty properties = this.dataProperties;
        properties.fromBytes();

        pumpData.setVersion(properties.version);
        pumpData.setDataType(properties.dataType);
        pumpData.setTitle(properties.title);
        pumpData.setComment(properties.comment);
        pumpData.setSavedTime(properties.savedTime);
    }

    @Override
    public boolean afterVerifyingFromDevice() {
        DeviceDataProperty properties = this.dataProperties;
        properties.fromBytes();

        if(!pumpData.getVersion().equals(properties.version)){
            Logger.e(LOG_TAG,"Version get = " + pumpData.getVersion() + " receive = " + properties.version);
            return false;
        }
        if(!pumpData.getModelName().equals(properties.modelName)){
            Logger.e(LOG_TAG,"modelName get = " + pumpData.getModelName() + " receive = " + properties.modelName);
            return false;
        }
        if(!pumpData.getDataType().equals(properties.dataType)){
            Logger.e(LOG_TAG,"DataType get = " + pumpData.getDataType() + " receive = " + properties.dataType);
            return false;
        }
        if(!pumpData.getTitle().equals(properties.title)){
            Logger.e(LOG_TAG,"Title get = " + pumpData.getTitle() + " receive = " + properties.title);
            return false;
        }
        if(!pumpData.getComment().equals(properties.comment)){
            Logger.e(LOG_TAG,"Comment get = " + pumpData.getComment() + " receive = " + properties.comment);
            return false;
        }
        if(!pumpData.getSavedTime().equals(properties.savedTime)){
            Logger.e(LOG_TAG,"SavedTime get = " + pumpData.getSavedTime() + " receive = " + properties.savedTime);
            return false;
        }
        return true;
    }

    @Override
    public String getDeviceSavedTime() {
        return dataProperties.savedTime;
    }

    /**
     * Formats as yyyy/MM/dd HH:mm:ss in the default time zone; the result is 19 characters and
     * fits the 32-byte field.
     */
    protected String nowDateString(){
        return formatDate(new Date());
    }

    private String formatDate(Date date){
        // A new formatter is made on each call, so no SimpleDateFormat instance is shared between
        // calls.
        DateFormat format = new SimpleDateFormat(PumpDeviceData.DATE_FORMAT);
        return format.format(date);
    }

    @Override
    public String getEEpromAddress(int startingAddress) {
        return to4HexString(0x4000 + startingAddress);
    }

    protected String to4HexString(int value){
        short lowValue = (short) value;
        return String.format("%1$04x",lowValue).toUpperCase();
    }


}
