/*
 * Returns constant limits for model code HF03, with a data model name and data version 2.0, and
 * inherits everything else from BaseApplication. It matches the HF01 class except for its model
 * code and name, its TPS defaults, the pit-in limit, which it turns off, and replacer sync, which
 * it turns on.
 */
package com.obtevia.enigma;

import com.obtevia.enigma.entity.TemperatureConstant;

public class FireplusMonkeyApplication extends BaseApplication {
    @Override
    public boolean isTrial() {
        return false;
    }

    @Override
    public String[] getModels() {
        return new String[]{"HF03"};
    }

    @Override
    public String getDataModelName() {
        return "MONKEY";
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
        return false;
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
        // 409 and 3653 are the same defaults the H003 class uses, here set inside the wider
        // windows 0..1535 and 2560..4000.
        return 409;
    }

    @Override
    public int getTPS_HiDefault() {
        return 3653;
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
    public Boolean showReplacerSync() {
        // Replacer sync is shown alongside the replacer itself, which showReplacer also turns on.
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
        // The full ignition range is 0..700, the same as in the HF01 class.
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
        // The dwell setting runs from 0 to 200, while dwell adjust stays within -100..100.
        return 200;
    }

    @Override
    public int getMinDwellSetting() {
        return 0;
    }
}
