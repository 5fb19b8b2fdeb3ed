/*
 * Returns constant limits for model code HF01, naming its data model and reporting data version
 * 2.0; unoverridden methods come from BaseApplication. It differs from the HF03 class in three
 * ways: it shows the pit-in limit, it uses its own TPS defaults, and it leaves replacer sync to
 * the base.
 */
package com.obtevia.enigma;

import com.obtevia.enigma.entity.TemperatureConstant;

public class FireplusGromApplication extends BaseApplication {
    @Override
    public boolean isTrial() {
        return false;
    }

    @Override
    public String[] getModels() {
        return new String[]{"HF01"};
    }
    @Override
    public String getDataModelName() {
        return "GROM";
    }
    @Override
    public int getMaxAvailabelVersion() {
        return 210;
    }

    @Override
    public String getDataVersion() {
        return "2.0";
    }

    @Override
    public Boolean showPitInLimit() {
        return true;
    }

    @Override
    public int getSubFullSWRpm(String programDate) {
        // The programDate argument is ignored, so every date gets 8500.
        return 8500;
    }

    @Override
    public int getSubFullSWHis() {
        return 100;
    }

    @Override
    public int getNoRevLimitHis() {
        return 10;
    }

    @Override
    public int getTPS_LowDefault() {
        // Defaults 423 and 3581 sit inside the wide windows 0..1535 and 2560..4000.
        return 423;
    }

    @Override
    public int getTPS_HiDefault() {
        return 3581;
    }

    @Override
    public int getTPS_LowUnder() {
        return 0;
    }

    @Override
    public int getTPS_LowUpper() {
        return 1535;
    }

    @Override
    public int getTPS_HiUnder() {
        return 2560;
    }

    @Override
    public int getTPS_HiUpper() {
        return 4000;
    }

    @Override
    public Boolean showReplacer() {
        return true;
    }

    @Override
    public Boolean showTemperature() {
        return true;
    }

    @Override
    public int whichTemperature() {
        return 2;
    }

    @Override
    public TemperatureConstant getTemperatureConstant() {
        return new TemperatureConstant(getApplicationContext(), "temperature-pcx");
    }

    @Override
    public int maxEngineRPM() {
        return 16000;
    }
    @Override
    public int getMaxInjectionSub() {
        return 2500;
    }

    @Override
    public int getMinInjectionSub() {
        // The injection sub range is asymmetric: it reaches 2500 above zero but 7500 below.
        return -7500;
    }

    @Override
    public int getMaxIgnitionSub() {
        return 200;
    }

    @Override
    public int getMinIgnitionSub() {
        return -200;
    }

    @Override
    public int getMaxIgnitionFull() {
        // The full ignition range here is 0..700, higher than the 650 ceiling of the YF00, YF02
        // and YF04 classes.
        return 700;
    }

    @Override
    public int getMinIgnitionFull() {
        return 0;
    }

    @Override
    public int getMaxDwellAdjust() {
        return 100;
    }

    @Override
    public int getMinDwellAdjust() {
        return -100;
    }

    @Override
    public int getMaxDwellSetting() {
        // The dwell setting runs from 0 to 200, twice the 100 ceiling of dwell adjust.
        return 200;
    }

    @Override
    public int getMinDwellSetting() {
        return 0;
    }
}
