/*
 * Supplies fixed engine-control limits for the single model code H003, and anything not overridden
 * comes from BaseApplication. Most values are constants, but replacer and temperature visibility
 * come from the user's boolean preferences and are re-read on every call.
 */
package com.obtevia.enigma;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obtevia.enigma.entity.TemperatureConstant;

public class FI_MonkeyApplication extends BaseApplication {

    @Override
    public boolean isTrial() {
        return false;
    }

    @Override
    public String[] getModels() {
        return new String[]{"H003"};
    }

    @Override
    public int getMaxAvailabelVersion() {
        return 210;
    }





    @Override
    public int getSubFullSWRpm(String programDate) {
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
        return 409;
    }

    @Override
    public int getTPS_HiDefault() {
        return 3653;
    }

    @Override
    public int getTPS_LowUnder() {
        // Both defaults sit inside their windows: 409 lies in 237..573 and 3653 in 3431..3808.
        return 237;
    }

    @Override
    public int getTPS_LowUpper() {
        return 573;
    }

    @Override
    public int getTPS_HiUnder() {
        return 3431;
    }

    @Override
    public int getTPS_HiUpper() {
        return 3808;
    }

    @Override
    public Boolean showReplacer() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Both switches default to false, so these features stay hidden until the user turns them
        // on.
        return pref.getBoolean("replacer", false);
    }

    @Override
    public Boolean showTemperature() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        return pref.getBoolean("temperature", false);
    }

    @Override
    public int whichTemperature() {
        // 2 is the code the preference-driven whichTemperature gives for oilTemperature.
        return 2;
    }

    @Override
    public TemperatureConstant getTemperatureConstant() {
        return new TemperatureConstant(getApplicationContext(), "temperature-pcx");
    }


}
