/*
 * Returns a fixed set of limits for the single model code YF00, with no preference reads and
 * unoverridden methods inherited from BaseApplication. It differs from the YF04 class in only
 * three ways: its model code, its sub full switch RPM of 8000 rather than 7500, and a data version
 * of 2.0, which the YF04 class leaves to the base.
 */
package com.obtevia.enigma;

import com.obtevia.enigma.entity.TemperatureConstant;

public class FireplusCygnus23Application extends BaseApplication {
    @Override
    public boolean isTrial() {
        return false;
    }

    @Override
    public String[] getModels() {
        return new String[]{"YF00"};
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
        // Defaults 568 and 3292 fall inside the windows 401..982 and 3104..3849.
        return 568;
    }

    @Override
    public int getTPS_HiDefault() {
        return 3292;
    }

    @Override
    public int getTPS_LowUnder() {
        return 401;
    }

    @Override
    public int getTPS_LowUpper() {
        return 982;
    }

    @Override
    public int getTPS_HiUnder() {
        return 3104;
    }

    @Override
    public int getTPS_HiUpper() {
        return 3849;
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
        return new TemperatureConstant(getApplicationContext(), "temperature-cygnus");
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
        // Dwell adjust runs symmetrically from -100 to 100, while the dwell setting below runs
        // from 0 to 100.
        return -100;
    }

    @Override
    public int getMaxDwellSetting() {
        return 100;
    }

    @Override
    public int getMinDwellSetting() {
        return 0;
    }
}
