package com.obtevia.enigma;

/**
 * Supplies the settings for model code Y001, with a maximum version of 100 and its own throttle
 * windows. The switch rpm is fixed at 8000 whatever program date is passed.
 */
public class JogzrApplication extends BaseApplication {
	@Override
	public boolean isTrial() {
		return false;
	}

	@Override
	public String[] getModels() {
		return new String[] { "Y001" };
	}

	@Override
	public int getMaxAvailabelVersion() {
		return 100;
	}

	@Override
	public int getSubFullSWRpm(String programDate) {
		return 8000;
	}
	@Override
	public int getSubFullSWHis() { return 100; }
	@Override
	public int getNoRevLimitHis() {	return 10;}

	/**
	 * The default 568 lies within 401..982, and the high default 3292 lies within 3104..3849.
	 */
	@Override
	public int getTPS_LowDefault() { return 568; }
	@Override
	public int getTPS_HiDefault() {	return 3292; }
	@Override
	public int getTPS_LowUnder() { return 401; }
	@Override
	public int getTPS_LowUpper() {	return 982; }
	@Override
	public int getTPS_HiUnder() {	return 3104; }
	@Override
	public int getTPS_HiUpper() {	return 3849; }

}
