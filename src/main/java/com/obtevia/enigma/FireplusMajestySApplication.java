/*
 * Returns constant limits for model code YF02, with unoverridden methods inherited from
 * BaseApplication. Among the fixed-value classes it is the only one whose whichTemperature returns
 * 1, and it names its own temperature constant set.
 */
package com.obtevia.enigma;

import com.obtevia.enigma.entity.TemperatureConstant;

public class FireplusMajestySApplication extends BaseApplication {
    @Override
    public boolean isTrial() {
        return false;
    }

    @Override
    public String[] getModels() {
        return new String[]{"YF02"};
    }

    @Override
    public int getMaxAvailabelVersion() {
        return 210;
    }

    @Override
    public int getSubFullSWRpm(String programDate) {
        // The programDate argument is ignored, so every date gets 8000.
        return 8000;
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
        // Defaults 522 and 3188 sit inside the windows 0..1535 and 2560..4000.
        return 522;
    }

    @Override
    public int getTPS_HiDefault() {
        return 3188;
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
        // 1 is the code the preference-driven whichTemperature gives for waterTemperature.
        return 1;
    }

    @Override
    public TemperatureConstant getTemperatureConstant() {
        return new TemperatureConstant(getApplicationContext(), "temperature-majesty");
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
        return 650;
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
