/*
 * Supplies the fixed settings for model code KF00 by overriding BaseApplication with constants. It
 * shares the NMAX125 throttle windows and most graph limits. It differs in enabling the pit-in
 * limit, using a 9000 switch rpm, selecting temperature source 2 with its own constant key, and
 * allowing 700 at the top of the full-ignition graph. It also adds an rpm warning threshold. Every
 * getter is stateless, and the only object built per call is the TemperatureConstant.
 */
package com.obtevia.enigma;

import com.obtevia.enigma.entity.TemperatureConstant;

public class FireplusZ125Application extends BaseApplication {
	@Override
	public boolean isTrial() {
		return false;
	}

	@Override
	public String[] getModels() {
		return new String[] { "KF00" };
	}

	@Override
	public String getDataModelName(){ return "Z125";	}
	@Override
	public int getMaxAvailabelVersion() {
		return 200;
	}
	@Override
	public String getDataVersion() {
		return "2.0";
	}

	@Override
	public Boolean showPitInLimit() {return true;}
	/**
	 * The program date has no effect, so every date gets 9000.
	 */
	@Override
	public int getSubFullSWRpm(String programDate) { return 9000; }
	@Override
	public int getSubFullSWHis() { return 100; }
	@Override
	public int getNoRevLimitHis() {	return 10;}

	@Override
	public int getTPS_LowDefault() { return 384; }
	@Override
	public int getTPS_HiDefault() {	return 3603; }
	@Override
	public int getTPS_LowUnder() { return 0; }
	@Override
	public int getTPS_LowUpper() {	return 1535; }
	@Override
	public int getTPS_HiUnder() {	return 2560; }
	@Override
	public int getTPS_HiUpper() {	return 4000; }

	@Override
	public Boolean showReplacer() { return false; }
	@Override
	public Boolean showTemperature() { return true; }
	/**
	 * Selects source 2, where the NMAX125 settings select 1.
	 */
	@Override
	public int whichTemperature() { return 2; }
	@Override
	public TemperatureConstant getTemperatureConstant() { return new TemperatureConstant(getApplicationContext(), "temperature-z125"); }

	@Override
	public int maxEngineRPM() { return 16000; }

	//グラフ表示
	@Override
	public int getMaxInjectionSub() { return 2500;	}
	@Override
	public int getMinInjectionSub() { return -7500;	}

	@Override
	public int getMaxIgnitionSub() { return 200;	}
	@Override
	public int getMinIgnitionSub() { return -200;	}
	@Override
	public int getMaxIgnitionFull() {return 700; }
	@Override
	public int getMinIgnitionFull() {return 0;  }

	@Override
	public int getMaxDwellAdjust() { return 100;	}
	@Override
	public int getMinDwellAdjust() { return -100;	}

	@Override
	public int getMaxDwellSetting() { return 200;	}
	@Override
	public int getMinDwellSetting() { return 0;	}

	@Override
	public int getRPMWarning() { return 11000;	}


}
