/*
 * Supplies fixed settings for a non-trial application with the single model ID Y002. These are a
 * version limit, rpm and history values, default and allowed ranges for the low and high TPS
 * values, and temperature handling. Only the replacer flag is read at runtime, from the default
 * shared preferences key replacer, and it is false when unset.
 */
package com.obtevia.enigma;

import android.preference.PreferenceManager;

import com.obtevia.enigma.entity.TemperatureConstant;

public class Majesty_SApplication extends BaseApplication {

	@Override
	public boolean isTrial() {
		return (false);
	}

	@Override
	public String[] getModels() {
		return new String[] {
			"Y002"
		};
	}
	
	@Override
	public int getMaxAvailabelVersion() {
		return (210);
	}
	
	/**
	 * The program date is ignored; every date gives 8000.
	 */
	@Override
	public int getSubFullSWRpm(String programDate) {
		return (8000);
	}
	
	@Override
	public int getSubFullSWHis() {
		return (100);
	}
	
	@Override
	public int getNoRevLimitHis() {
		return (10);
	}

	@Override
	public int getTPS_LowDefault() {
		return (522);
	}
	
	@Override
	public int getTPS_HiDefault() {
		return (3188);
	}
	
	@Override
	public int getTPS_LowUnder() {
		return (401);
	}

	@Override
	public int getTPS_LowUpper() {
		return (982);
	}

	@Override
	public int getTPS_HiUnder() {
		return (3022);
	}

	@Override
	public int getTPS_HiUpper() {
		return (3849);
	}

	@Override
	public Boolean showReplacer(){
		return(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("replacer", false));
	}
	
	@Override
	public Boolean showTemperature() {
		return(true);
	}

	@Override
	public int whichTemperature() {
		return(1);
	}
	
	@Override
	public TemperatureConstant getTemperatureConstant() {
		return(new TemperatureConstant(getApplicationContext(),"temperature-majesty"));
	}
}
