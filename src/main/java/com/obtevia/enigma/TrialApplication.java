/*
 * Supplies fixed values for a trial build: it reports itself as a trial, lists one model, caps the
 * version at 1, and returns constant TPS defaults and bounds plus other numeric settings, ignoring
 * programDate.
 */
package com.obtevia.enigma;

public class TrialApplication extends BaseApplication {

	@Override
	public boolean isTrial() {
		return true;
	}

	@Override
	public String[] getModels() {
		String[] models = { "Y000" };
		return models;
	}

	@Override
	public int getMaxAvailabelVersion() {
		return 1;
	}

	@Override
	public int getSubFullSWRpm(String programDate) {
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
		// Each default lies inside its range: low 568 within 401..982, and high 3292 within
		// 3104..3849.
		return 568;
	}

	@Override
	public int getTPS_HiDefault() {
		return 3292;
	}

	@Override
	public int getTPS_LowUnder() {
		return 401;
	}

	@Override
	public int getTPS_LowUpper() {
		return 982;
	}

	@Override
	public int getTPS_HiUnder() {
		return 3104;
	}

	@Override
	public int getTPS_HiUpper() {
		return 3849;
	}

}
