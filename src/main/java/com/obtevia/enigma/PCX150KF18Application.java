/*
 * Gives the BaseApplication hooks fixed answers for model H008: a version ceiling, rpm and history
 * figures, and default and bound values for the TPS getters. Only showReplacer reads stored state,
 * from the default shared preferences. Temperature display is always on and uses the
 * temperature-pcx constants.
 */
package com.obtevia.enigma;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obtevia.enigma.entity.TemperatureConstant;

public class PCX150KF18Application extends BaseApplication {
	@Override
	public boolean isTrial() {
		return false;
	}
	
	@Override
	public String[] getModels() {
		return new String[]{"H008"};
	}

	@Override
	public int getMaxAvailabelVersion() {
		return 100;
	}

	@Override
	public int getSubFullSWRpm(String programDate) {
		// programDate is ignored, so every program date gets 8000.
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
		// 461 lies inside the 237 to 655 low bounds, just as 3684 lies inside the 2866 to 3849
		// high bounds.
		return 461;
	}

	@Override
	public int getTPS_HiDefault() {
		return 3684;
	}

	@Override
	public int getTPS_LowUnder() {
		return 237;
	}

	@Override
	public int getTPS_LowUpper() {
		return 655;
	}

	@Override
	public int getTPS_HiUnder() {
		return 2866;
	}

	@Override
	public int getTPS_HiUpper() {
		return 3849;
	}

	@Override
	public Boolean showReplacer() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		return pref.getBoolean("replacer",false);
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
