/*
 * Adapts an array of DwellData records to the ChartModel interface for a dwell-adjust chart. Each
 * record is one X point, placed by its engine speed, and its percent field is the Y value. The Y
 * range comes from the application's dwell-adjust limits and is kept in static fields, so all
 * instances share whatever the latest constructor read.
 */
package com.obtevia.enigma.model;

import com.obtevia.android.model.ChartModel;
import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.entity.DwellData;

public class DwellAdjustModel implements ChartModel {
    private DwellData[] datas;
    private static int max;
    private static int min;
    private BaseApplication application;

    public DwellAdjustModel(DwellData[] datas, BaseApplication application) {
        this.datas = datas;
        this.application = application;
        max = application.getMaxDwellAdjust();
        min = application.getMinDwellAdjust();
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
        // The step is cast to int before it is multiplied, so a range of 205 gives a step of 20
        // and index 10 yields 200, not 205.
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
        return x % 2 == 0 ? datas[x].engineSpeed/100 + "" : "";
    }

    @Override
    public Object getYScaleTitle(int y) {
        // Adds min back and divides by ten, so with min 0 and a step of 20, index 3 gives 60,
        // shown as "  6.0".
        return String.format("%5.1f",(getYWithIndex(y)+getYMin())/(float)10) + "";
    }

    public static int getYMax() {
        return max;
    }

    public static int getYMin() {
        return min;
    }
}
