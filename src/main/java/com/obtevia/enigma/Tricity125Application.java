/*
 * Supplies fixed per-model settings to BaseApplication for the single model code Y003, with
 * constant thresholds that ignore any argument passed in. Only the replacer flag is read at
 * runtime, from default shared preferences. Temperature display is always on, with selector 1 and
 * constants built from the "temperature-majesty" asset name.
 */
package com.obtevia.enigma;

import android.preference.PreferenceManager;

import com.obtevia.enigma.entity.TemperatureConstant;

public class Tricity125Application extends BaseApplication {
    @Override
    public boolean isTrial() {
        return false;
    }

    @Override
    public String[] getModels() {
        return new String[]{"Y003"};
    }

    @Override
    public int getMaxAvailabelVersion() {
        return 210;
    }

    @Override
    public int getSubFullSWRpm(String programDate) {
        // programDate is ignored; every call returns 8000, including when it is null.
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

    /**
     * The six TPS values equal the YW03 branches in WirusApplication: 553, 3227, 401, 982, 3104
     * and 3849.
     */
    @Override
    public int getTPS_LowDefault() {
        return 553;
    }

    @Override
    public int getTPS_HiDefault() {
        return 3227;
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
        // Returns false until a "replacer" boolean has been stored in the default preferences.
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("replacer", false);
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
        return new TemperatureConstant(getApplicationContext(), "temperature-majesty");
    }
}
