/*
 * Configuration for a single model code. It allows versions up to 200 and hides the pit-in limit.
 * The replacer is always off and the temperature display always on, whatever the stored
 * preferences hold. Temperature constants are loaded under the "temperature-nmax" name.
 */
package com.obtevia.enigma;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obtevia.enigma.entity.TemperatureConstant;

public class NMAX125Application extends BaseApplication {

    @Override
    public boolean isTrial() {
        return false;
    }

    @Override
    public String[] getModels() {
        return new String[]{"Y005"};
    }

    @Override
    public int getMaxAvailabelVersion() {
        return 200;
    }

    @Override
    public Boolean showPitInLimit() {
        return false;
    }

    /**
     * Returns 8000 for any programVersion.
     */
    @Override
    public int getSubFullSWRpm(String programVersion) {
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
        // The low default 423 lies between 237 and 573; the high default 3581 lies between 3431
        // and 3767.
        return 423;
    }

    @Override
    public int getTPS_HiDefault() {
        return 3581;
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
        return 3431;
    }

    @Override
    public int getTPS_HiUpper() {
        return 3767;
    }

    /**
     * Always false; the preferences read on the next line do not affect the result.
     */
    @Override
    public Boolean showReplacer() {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            return false;

    }

    /**
     * Always true; the preferences read here do not affect the result.
     */
    @Override
    public Boolean showTemperature() {
            SharedPreferences pref
                    = PreferenceManager.getDefaultSharedPreferences(this);
            return true;

    }

    @Override
    public int whichTemperature() {
        return 1;
    }

    @Override
    public TemperatureConstant getTemperatureConstant() {
        return new TemperatureConstant(getApplicationContext(), "temperature-nmax");
    }

}
