/*
 * Supplies the fixed settings for one model code, YF05, as a subclass of BaseApplication. Each
 * override returns a constant in place of the base behaviour, so any code reading the application
 * object gets these values. The values cover the data model name and version limits, the switch
 * rpm, throttle ranges, temperature source, graph axis limits and the VVA range. Nothing is
 * stored; every call returns the same value, except getTemperatureConstant, which builds a new
 * object each time.
 */
package com.obtevia.enigma;

import com.obtevia.enigma.entity.TemperatureConstant;

public class FireplusNMAX125Application extends BaseApplication {
	@Override
	public boolean isTrial() {
		return false;
	}

	@Override
	public String[] getModels() {
		return new String[] { "YF05" };
	}
	@Override
	public String getDataModelName(){ return "NMAX125";	}
	@Override
	public int getMaxAvailabelVersion() {
		return 200;
	}
	@Override
	public String getDataVersion() {
		return "2.0";
	}

	@Override
	public Boolean showPitInLimit() {return false;}
	@Override
	public int getSubFullSWRpm(String programDate) { return 8500; }
	@Override
	public int getSubFullSWHis() { return 100; }
	@Override
	public int getNoRevLimitHis() {	return 10;}

	/**
	 * Each default lies inside its own window: 384 falls within 0..1535 and 3603 within
	 * 2560..4000.
	 */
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
	@Override
	public int whichTemperature() { return 1; }
	/**
	 * Each call builds a new TemperatureConstant from the application context and the
	 * "temperature-nmax" key. Callers that need a single instance must keep it themselves.
	 */
	@Override
	public TemperatureConstant getTemperatureConstant() { return new TemperatureConstant(getApplicationContext(), "temperature-nmax"); }

	@Override
	public int maxEngineRPM() { return 16000; }

	//グラフ表示
	@Override
	public int getMaxInjectionSub() { return 2500;	}
	/**
	 * The range is lopsided, from -7500 to 2500, so the negative side is three times deeper than
	 * the positive side.
	 */
	@Override
	public int getMinInjectionSub() { return -7500;	}

	@Override
	public int getMaxIgnitionSub() { return 200;	}
	@Override
	public int getMinIgnitionSub() { return -200;	}
	@Override
	public int getMaxIgnitionFull() {return 650; }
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

	/**
	 * VVA is shown here, while the Z125 settings leave showVVA to the base class.
	 */
	@Override
	public Boolean showVVA() {return true;}
	@Override
	public int getMinVVA() {return 5000;}
	/**
	 * The initial value of 6000 sits between the minimum of 5000 and the maximum of 8000.
	 */
	@Override
	public int getInitVVA() {return 6000;}
	@Override
	public int getMaxVVA() {return 8000;}

}
