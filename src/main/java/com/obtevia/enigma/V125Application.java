/*
 * Supplies fixed settings to BaseApplication for the single model S000, with constants equal to
 * the SW00 branches of WirusApplication: 9200, 200 and 100, and TPS values 559, 3262, 401, 819,
 * 3104 and 3521. Unlike Tricity125Application, both the replacer and the temperature flags are
 * read from default shared preferences. Temperature selector 3 is paired with the
 * "temperature-v125" asset name.
 */
package com.obtevia.enigma;

import android.preference.PreferenceManager;

import com.obtevia.enigma.entity.TemperatureConstant;

public class V125Application extends BaseApplication {
    @Override
    public boolean isTrial() {
        return false;
    }

    @Override
    public String[] getModels() {
        return new String[]{"S000"};
    }

    @Override
    public int getMaxAvailabelVersion() {
        return 210;
    }

    @Override
    public int getSubFullSWRpm(String programDate) {
        // Returns 9200 whatever programDate holds, including null.
        return 9200;
    }

    @Override
    public int getSubFullSWHis() {
        return 200;
    }

    @Override
    public int getNoRevLimitHis() {
        return 100;
    }

    @Override
    public int getTPS_LowDefault() {
        return 559;
    }

    @Override
    public int getTPS_HiDefault() {
        return 3262;
    }

    @Override
    public int getTPS_LowUnder() {
        return 401;
    }

    @Override
    public int getTPS_LowUpper() {
        return 819;
    }

    @Override
    public int getTPS_HiUnder() {
        return 3104;
    }

    @Override
    public int getTPS_HiUpper() {
        return 3521;
    }

    @Override
    public Boolean showReplacer() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("replacer", false);
    }

    @Override
    public Boolean showTemperature() {
        // Temperature display stays off until the "temperature" preference has been stored as
        // true.
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("temperature", false);
    }

    @Override
    public int whichTemperature() {
        return 3;
    }

    @Override
    public TemperatureConstant getTemperatureConstant() {
        return new TemperatureConstant(getApplicationContext(), "temperature-v125");
    }
}
