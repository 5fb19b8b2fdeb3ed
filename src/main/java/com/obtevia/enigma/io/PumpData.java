/*
 * Holds accelerator pump settings in memory: ten quantity entries, ten percent entries and a slot
 * array whose slot 0 is the on/off switch and slot 1 the pump time. PumpDataIO fills it through
 * the setters and reads it back through the getters. Unset slots fall back to defaults, and
 * getTime also replaces out-of-range times.
 */
package com.obtevia.enigma.io;

import com.obtevia.enigma.Logger;
import com.obtevia.enigma.entity.PumpPercentData;
import com.obtevia.enigma.entity.PumpQuantityData;

public class PumpData extends AbstractInOutData {
    private static final int IDX_SWITCH = 0;
    private static final int IDX_TIME = 1;
    private static final int DEFAULT_TIME = 100;
    /**
     * A static table shared by every instance; getPumpTimeEntries returns this same array, so a
     * caller that changes it changes it for all.
     */
    private static int[] pumpTimes = {100, 200, 300, 400, 500, 600, 700, 800, 900, 1000};

    /**
     * Each instance gets its own ten entry objects; this length fixes how many quantity cells
     * PumpDataIO reads and writes.
     */
    private PumpQuantityData[] quantityDatas = {
            new PumpQuantityData(10),
            new PumpQuantityData(20),
            new PumpQuantityData(30),
            new PumpQuantityData(40),
            new PumpQuantityData(50),
            new PumpQuantityData(60),
            new PumpQuantityData(70),
            new PumpQuantityData(80),
            new PumpQuantityData(90),
            new PumpQuantityData(100),
    };
    private PumpPercentData[] percentDatas = {
            new PumpPercentData(1000),
            new PumpPercentData(2000),
            new PumpPercentData(3000),
            new PumpPercentData(4000),
            new PumpPercentData(5000),
            new PumpPercentData(6000),
            new PumpPercentData(7000),
            new PumpPercentData(8000),
            new PumpPercentData(9000),
            new PumpPercentData(10000),
    };
    /**
     * Sixteen slots where null means unset; an index outside 0 to 15 throws
     * ArrayIndexOutOfBoundsException in getInfo and setInfo.
     */
    private Integer[] datas = new Integer[16];

    public static int getDefaultPumpTimeIndex() {
        // Index 4 of pumpTimes, which is 500.
        return 4;
    }

    public static int[] getPumpTimeEntries() {
        return pumpTimes;
    }

    @Override
    public String getDataType() {
        return "ACCELPUMP";
    }

    public PumpQuantityData[] getQuantities() {
        Logger.v("PumpData","getQuantities = " + quantityDatas[0] + ","
                + quantityDatas[1] + "," + quantityDatas[2] + "," + quantityDatas[3] + "..");
        return quantityDatas;
    }

    public PumpPercentData[] getPercentDatas() {
        return percentDatas;
    }

    public void setQuantity(int index, int quantity) {
        quantityDatas[index].quantity = quantity;
    }

    public int getQuantity(int index) {
        return quantityDatas[index].quantity;
    }

    public int getQuantityDataCount() {
        return quantityDatas.length;
    }

    public void setPercent(int index, int percent) {
        percentDatas[index].percent = percent;
    }

    public int getPercent(int index) {
        return percentDatas[index].percent;
    }

    public int getPercentDataCount() {
        return percentDatas.length;
    }


    /**
     * An unset slot reads as 0, except the time slot, which reads as DEFAULT_TIME (100).
     */
    public int getInfo(int index) {
        int r;
        switch (index) {
            case IDX_SWITCH:
                r = datas[index] != null ? datas[index] : 0;
                break;
            case IDX_TIME:
                r = datas[index] == null ? DEFAULT_TIME : datas[index];
                break;
            default:
                r = datas[index] != null ? datas[index] : 0;
                break;
        }
        return r;
    }

    public void setInfo(int index, int val) {
        datas[index] = val;
    }

    public void setSwitchOn(boolean on) {
        datas[IDX_SWITCH] = on ? 1 : 0;
    }

    public boolean isSwitchOn() {
        // Only a stored value of exactly 1 counts as on; null or any other value is off.
        return datas[IDX_SWITCH] != null ? datas[IDX_SWITCH] == 1 : false;
    }

    public void setTime(int time) {
        setInfo(IDX_TIME, time);
    }

    /**
     * A stored time below the first table entry (100), such as the 0 stored when parsing fails, is
     * reported as pumpTimes[4] = 500. An unset time reads as 100, and values above 1000 pass
     * through unchanged.
     */
    public int getTime() {
        int time = getInfo(IDX_TIME);
        if(time < pumpTimes[0]) {
            time = pumpTimes[getDefaultPumpTimeIndex()];
        }
        return time;
    }

}
