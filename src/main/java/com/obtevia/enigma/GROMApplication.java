/*
 * Supplies the settings for model code H001. The data model name and data version are not
 * overridden, so they come from BaseApplication. The switch rpm depends on the program date.
 * Replacer and temperature display are read from the default shared preferences on every call, so
 * a user change takes effect on the next query.
 */
package com.obtevia.enigma;

import android.preference.PreferenceManager;

import com.obtevia.enigma.entity.TemperatureConstant;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GROMApplication extends BaseApplication {
	@Override
	public boolean isTrial() {
		return false;
	}

	@Override
	public String[] getModels() {
		return new String[] { "H001" };
	}

	@Override
	public int getMaxAvailabelVersion() {
		return 210;
	}

	@Override
	public Boolean showPitInLimit() {return true;}
	@Override
	public int getSubFullSWRpm(String programDate) {
		int rpm = 8000;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd" );
			Date d1 = sdf.parse(programDate);
			Date d2 = sdf.parse("20140119");
			if(d1.compareTo(d2) <= 0 ) {
				rpm=9200;
			}
		} catch (ParseException e) {}

		return rpm;
	}
	@Override
	public int getSubFullSWHis() { return 100; }
	@Override
	public int getNoRevLimitHis() {	return 10;}

	@Override
	public int getTPS_LowDefault() { return 423; }
	@Override
	public int getTPS_HiDefault() {	return 3581; }
	@Override
	public int getTPS_LowUnder() { return 237; }
	@Override
	public int getTPS_LowUpper() {	return 573; }
	@Override
	public int getTPS_HiUnder() {	return 3431; }
	@Override
	public int getTPS_HiUpper() {	return 3767; }

	@Override
	public Boolean showReplacer() { return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("replacer", false);	}
	@Override
	public Boolean showTemperature() { return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("temperature", false);	}
	@Override
	public int whichTemperature() { return 2; }
	@Override
	public TemperatureConstant getTemperatureConstant() { return new TemperatureConstant(getApplicationContext(), "temperature-pcx"); }

}
