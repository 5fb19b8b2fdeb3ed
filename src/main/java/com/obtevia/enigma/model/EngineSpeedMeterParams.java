/*
 * Supplies fixed dial settings for an analog engine-speed meter. The range runs from zero to the
 * application's maximum RPM, major ticks and labels fall every 1000, and an optional red-zone
 * start stays null until setRedZoneValue is called.
 */
package com.obtevia.enigma.model;

import com.obtevia.android.opengl.AnalogMeter;
import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.io.InjectionData;

public class EngineSpeedMeterParams implements AnalogMeter.Params{
    private BaseApplication application;
    private Integer redZoneValue = null;
    private InjectionData injectionData;

    public EngineSpeedMeterParams(BaseApplication application) {
        this.application = application;
    }
    
    private void setInjectionData(InjectionData injectionData) {
        this.injectionData = injectionData;
    }

    @Override
    public int getMaxValue() {
        return application.maxEngineRPM();
    }

    @Override
    public int getMinValue() {
        return 0;
    }

    @Override
    public int getLargeScale() {
        return 1000;
    }

    @Override
    public int getScale() {
        // Both finer ticks are derived from the large scale: 1000 / 5 gives 200 per minor tick,
        // and 1000 / 2 gives 500 for the medium tick below.
        return getLargeScale() / 5;
    }

    @Override
    public int getMediumScale() {
        return getLargeScale()/2;
    }

    @Override
    public Integer getRedZoneValue() {
        return redZoneValue;
    }

    @Override
    public String getScaleText(int value) {
        // Integer division labels the dial in thousands, so 7000 shows as "7".
        return value / 1000 + "";
    }

    @Override
    public int scaleTextInterval() {
        return getLargeScale();
    }

    public void setRedZoneValue(Integer val) {
        redZoneValue = val;
    }
}
