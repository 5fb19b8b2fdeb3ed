/*
 * Configuration for a single model code, with a version limit of 100. Only here does the sub-full
 * switch rpm depend on the firmware's program version, which is read as a date. The replacer and
 * temperature displays follow the "replacer" and "temperature" preferences, both off when unset.
 * Temperature constants load under "temperature-pcx".
 */
package com.obtevia.enigma;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obtevia.enigma.entity.TemperatureConstant;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PCX150Application extends BaseApplication {

    @Override
    public boolean isTrial() {
        return false;
    }

    @Override
    public String[] getModels() {
        return new String[]{"H002"};
    }

    @Override
    public int getMaxAvailabelVersion() {
        return 100;
    }


    @Override
    public int getSubFullSWRpm(String programVersion) {

        // Default returned for versions after the cutoff and for any version string that fails to
        // parse.
        int limit = 8000;
        try {
            // Versions are parsed as eight-digit yyyyMMdd dates. A default SimpleDateFormat is
            // lenient, so out-of-range fields roll over instead of failing, and trailing
            // characters after the date are ignored.
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
            Date currentDate = df.parse(programVersion);
            Date limitDate = df.parse("20140119");
            // A version equal to the cutoff counts too, because compareTo returns 0 for equal
            // dates; those versions and earlier ones get 9500, later ones keep 8000.
            if (currentDate.compareTo(limitDate) <= 0) {
                limit = 9500;
            }
        } catch (ParseException e) {
        }
        return limit;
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
        // The low default 461 lies between 204 and 573; the high default 3684 lies between 2866
        // and 3890.
        return 461;
    }

    @Override
    public int getTPS_HiDefault() {
        return 3684;
    }

    @Override
    public int getTPS_LowUnder() {
        return 204;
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
        return 3890;
    }

    @Override
    public Boolean showReplacer() {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            return pref.getBoolean("replacer", false);

    }


    @Override
    public Boolean showTemperature() {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            return pref.getBoolean("temperature", false);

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
