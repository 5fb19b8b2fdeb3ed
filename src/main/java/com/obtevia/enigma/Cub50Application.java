/*
 * Application settings for the single model code H005, read by the rest of the app through
 * BaseApplication. Most values are fixed constants: RPM and hysteresis settings, throttle-position
 * defaults and their allowed ranges, and the temperature resource. Only the replacer and
 * temperature display switches come from the default shared preferences.
 */
package com.obtevia.enigma;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obtevia.enigma.entity.TemperatureConstant;

public class Cub50Application extends BaseApplication {

	/*************************************************************************
	 * constant values
	 ************************************************************************/
	private static final String PREF_REPLACER = "replacer";
	private static final String PREF_TEMPERATURE = "temperature";

	/************************************************************************
	 * override public methods
	 *************************************************************************/
	public boolean isTrial() {
		return false;
	}	
	
	public String[] getModels() {
		
		return new String[]{"H005"};
	}

	public int getMaxAvailabelVersion() {
		
		return 210;
	}

	/**
	 * Ignores programDate, so every program date gives 8000.
	 */
	public int getSubFullSWRpm(String programDate) {
		
		return 8000;
	}

	public int getSubFullSWHis() {
		
		return 100;
	}

	public int getNoRevLimitHis() {
		
		return 10;
	}	
	
	/**
	 * Each TPS default lies inside its own bounds: the low default 418 is within 237 to 573, and
	 * the high default 3623 is within 3431 to 3808.
	 */
	public int getTPS_LowDefault() {
		
		return 418;
	}
	
	public int getTPS_HiDefault() {
		
		return 3623;
	}
	
	public int getTPS_LowUnder() {
		
		return 237;
	}

	public int getTPS_LowUpper() {
		
		return 573;
	}
	
	public int getTPS_HiUnder() {
		
		return 3431;
	}
	
	public int getTPS_HiUpper() {
		
		return 3808;
	}
	
	/**
	 * Reads the switch from the default shared preferences; false when the key was never stored.
	 */
	public Boolean showReplacer() {
		
		boolean res = false;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		res = pref.getBoolean(PREF_REPLACER, false);
		return res;
	}

	public Boolean showTemperature() {
		
		boolean res = false;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		res = pref.getBoolean(PREF_TEMPERATURE, false);
		return res;
	}
	
	public int whichTemperature() {

		return 2;
	}
	
	public TemperatureConstant getTemperatureConstant() {
		
		// Builds a new TemperatureConstant on every call from the named temperature resource.
		return new TemperatureConstant(getApplicationContext(), "temperature-pcx");
	}
}
