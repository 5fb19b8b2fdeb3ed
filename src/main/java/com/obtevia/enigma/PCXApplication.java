/*
 * Gives the BaseApplication hooks answers for model H000, mostly fixed values like the H008
 * variant's but with different TPS figures. The rpm figure depends on the program date. The
 * replacer and temperature flags both come from the default shared preferences and are false when
 * unset.
 */
package com.obtevia.enigma;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obtevia.enigma.entity.TemperatureConstant;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PCXApplication extends BaseApplication {
	@Override
	public boolean isTrial() {
		return false;
	}
	@Override
	public String[] getModels() {
		return new String[]{"H000"};
	}

	@Override
	public int getMaxAvailabelVersion() {
		return 100;
	}

	@Override
	public int getSubFullSWRpm(String programDate) {
		int ret = 8000;
		// Any parse failure falls through to the catch and keeps the 8000 default.
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			Date d = sdf.parse(programDate);
			Date d2 = sdf.parse("20140119");
			// A program date on or before the cutoff gives 9600; one equal to it compares as 0 and
			// takes this branch, and any later one keeps 8000.
			if (d.compareTo(d2) <= 0) {
				ret = 9600;
			}
		} catch (ParseException e) {
		}
		return ret;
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
		// 376 lies inside the 204 to 573 low bounds, and 3562 lies inside 2866 to 3808.
		return 376;
	}

	@Override
	public int getTPS_HiDefault() {
		return 3562;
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
		return 3808;
	}

	@Override
	public Boolean showReplacer() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		return pref.getBoolean("replacer",false);
	}

	@Override
	public Boolean showTemperature() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		return pref.getBoolean("temperature",false);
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
