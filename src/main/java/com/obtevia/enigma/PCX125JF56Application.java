/*
 * Configuration for a single model code. showPitInLimit is inherited from BaseApplication because
 * this class does not override it. The replacer follows the "replacer" preference, which defaults
 * to off, while the temperature display is always on. Temperature constants load under
 * "temperature-pcx", the same name PCX150Application uses.
 */
package com.obtevia.enigma;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obtevia.enigma.entity.TemperatureConstant;

public class PCX125JF56Application extends BaseApplication {

    @Override
    public boolean isTrial() {
        return false;
    }

    @Override
    public String[] getModels() {
        return new String[]{"H007"};
    }

    @Override
    public int getMaxAvailabelVersion() {
        return 100;
    }

    @Override
    public int getSubFullSWRpm(String programVersion) {
        // Returns 8000 for any programVersion.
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
        // The low default 434 lies between 237 and 573; the high default 3640 lies between 2866
        // and 3808.
        return 434;
    }

    @Override
    public int getTPS_HiDefault() {
        return 3640;
    }

    @Override
    public int getTPS_LowUnder() {
        return 237;
    }

    @Override
    public int getTPS_LowUpper() {
        return 573;
    }

    @Override
    public int getTPS_HiUnder() {
        return 2866;
    }

    @Override
    public int getTPS_HiUpper() {
        return 3808;
    }

    @Override
    public Boolean showReplacer() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // An unset preference counts as false.
        return pref.getBoolean("replacer", false);
    }

    @Override
    public Boolean showTemperature() {
        return true;
    }

    @Override
    public int whichTemperature() {
        return 1;
    }

    @Override
    public TemperatureConstant getTemperatureConstant() {
        return new TemperatureConstant(getApplicationContext(), "temperature-pcx");
    }

}
