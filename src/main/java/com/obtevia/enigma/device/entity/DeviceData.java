package com.obtevia.enigma.device.entity;

/**
 * A data set as the unit stores it: value words, dwell words and a block of bytes, with the
 * unit's address of each byte offset.
 */
public interface DeviceData {
    public void setValueWithIndex(Integer val, int index);

    public Integer getValueWithIndex(int index);

    public int getCount();

    public byte[] getByteValueWithOffset(int offset, int length);

    public void setByteValueWithOffset(byte[] bytes, int offset, int length);

    public int getByteDataCount();

    public Integer getDwellValueWithIndex(int index);

    public void setDwellValueWithIndex(Integer val, int index);

    public int getDwellCount();

    public void prepareWritingToDevice();

    public void prepareVerifyingToDevice();

    public void afterReadingFromDevice();

    public boolean afterVerifyingFromDevice();

    public String getDeviceSavedTime();

    public String getEEpromAddress(int startingAddress);
}
