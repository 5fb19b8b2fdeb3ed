/*
 * Application settings for the single model code Y000, read by the rest of the app through
 * BaseApplication. The returned values are fixed constants, except for one RPM setting that
 * depends on the program date and the two display switches. Those switches, replacer and
 * temperature, are read from the default shared preferences.
 */
package com.obtevia.enigma;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obtevia.enigma.entity.TemperatureConstant;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CygnusApplication extends BaseApplication {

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
		
		return new String[]{"Y000"};
	}

	public int getMaxAvailabelVersion() {
		
		return 210;
	}

	/**
	 * Parses programDate as yyyyMMdd and compares it with a fixed cutoff. A date on or before the
	 * cutoff gives 9300, and a later one gives 8000. If either parse throws ParseException, the
	 * initial 7000 is returned.
	 */
	public int getSubFullSWRpm(String programDate) {
		
		int swRpm = 7000;
		try {
			SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
			Date swDate = df.parse(programDate);
			Date changedSwDate = df.parse("20140119");
			if (swDate.compareTo(changedSwDate) <= 0)
				swRpm = 9300;
			else
				swRpm = 8000;
			
		} catch(ParseException e) {
			
		}
		return swRpm;
	}

	public int getSubFullSWHis() {
		
		return 100;
	}

	public int getNoRevLimitHis() {
		
		return 10;
	}	
	
	/**
	 * Each TPS default lies inside its own bounds: the low default 568 is within 401 to 982, and
	 * the high default 3292 is within 3104 to 3849.
	 */
	public int getTPS_LowDefault() {
		
		return 568;
	}
	
	public int getTPS_HiDefault() {
		
		return 3292;
	}
	
	public int getTPS_LowUnder() {
		
		return 401;
	}

	public int getTPS_LowUpper() {
		
		return 982;
	}
	
	public int getTPS_HiUnder() {
		
		return 3104;
	}
	
	public int getTPS_HiUpper() {
		
		return 3849;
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
		return new TemperatureConstant(getApplicationContext(), "temperature-cygnus");
	}
}
