/*
 * Presents DwellData records as a ChartModel for the dwell-setting chart, with engine speed on X
 * and percent on Y. Its Y limits come from the application's dwell-setting values and are held in
 * static fields, so every instance shares the limits set by the last constructor.
 */
package com.obtevia.enigma.model;

import com.obtevia.android.model.ChartModel;
import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.entity.DwellData;

public class DwellSettingModel implements ChartModel {
    private DwellData[] datas;
    private static int max;
    private static int min;
    private BaseApplication application;

    public DwellSettingModel(DwellData[] datas, BaseApplication application) {
        this.datas = datas;
        this.application = application;
        max = application.getMaxDwellSetting();
        min = application.getMinDwellSetting();
    }

    @Override
    public int getXScaleCount() {
        return datas.length;
    }

    @Override
    public int getYScaleCount() {
        return 11;
    }

    @Override
    public int getX(int x) {
        return datas[x].engineSpeed;
    }

    @Override
    public int getYWithIndex(int x) {
        // Eleven Y marks split the range into ten equal steps, truncated to int, so min 0 and max
        // 100 give marks at 0, 10, …, 100.
        return (int)((getYMax() - getYMin())/(float)10)*x;
    }

    @Override
    public int getYWithX(int x) {
        return datas[x].percent - getYMin();
    }

    @Override
    public void setYWithX(int y, int x) {
        datas[x].percent = y;
    }

    @Override
    public Object getXScaleTitle(int x) {
        // Only even indices get a label, given in hundreds of rpm, so 3500 shows as "35" and odd
        // columns stay blank.
        return x % 2 == 0 ? datas[x].engineSpeed/100 + "" : "";
    }

    @Override
    public Object getYScaleTitle(int y) {
        return String.format("%5.1f",(getYWithIndex(y)+getYMin())/(float)10) + "";
    }

    public static int getYMax() {
        return max;
    }

    public static int getYMin() {
        return min;
    }
}
