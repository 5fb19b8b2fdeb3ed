/*
 * Supplies fixed settings for this product to the shared application base: one model, a version
 * cap of 210, TPS defaults and limits, and a switch RPM that depends on a date. Two display
 * switches are read from the default shared preferences, and each is false until set.
 */
package com.obtevia.enigma;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obtevia.enigma.entity.TemperatureConstant;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EnduranceGROMApplication extends BaseApplication {

	@Override
	public boolean isTrial() {
		return false;
	}

	@Override
	public String[] getModels() {
		return new String[] {
			"HE01",
		};
	}

	@Override
	public int getMaxAvailabelVersion() {
		return 210;
	}

        @Override
        public Boolean showPitInLimit() {
                return true;
        }

	@Override
	public int getSubFullSWRpm(String programDate) {
		// For dates on or before 20140119 the result is 9200, and later dates give 8000; for
		// example, "20140120" gives 8000. A string that fails to parse also leaves 8000.
		int result = 8000;
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
			Date date = format.parse(programDate);
			Date staySame = format.parse("20140119");
			if (date.compareTo(staySame) <= 0) {
				result = 9200;
			}
		} catch (ParseException e) {
			// Ignore
		}
        return result;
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
		return 423;
	}

	@Override
	public int getTPS_HiDefault() {
		return 3581;
	}

	@Override
	public int getTPS_LowUnder() {
		return 237; // low_default -44%
	}

	@Override
	public int getTPS_LowUpper() {
		return 573; // low_default +35%
	}

	@Override
	public int getTPS_HiUnder() {
		return 3431; // hi_default -4%
	}

	@Override
	public int getTPS_HiUpper() {
		return 3767; // hi_default +5%
	}

	@Override
	public Boolean showReplacer () {
   		// The "replacer" and "temperature" preference keys each default to false when absent.
   		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
	    return pref.getBoolean("replacer", false);
	}

	@Override
	public Boolean showTemperature () {
   		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
	    return pref.getBoolean("temperature", false);
	}

	@Override
	public int whichTemperature () {
		// Returns 2 regardless of preferences.
		return 2;
	}

	@Override
	public TemperatureConstant getTemperatureConstant() {
		return new TemperatureConstant(this.getApplicationContext(), "temperature-pcx");
	}

}
