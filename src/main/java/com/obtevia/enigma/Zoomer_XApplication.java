/*
 * Supplies fixed settings to BaseApplication for the single model H004, with no preference
 * lookups. The constants equal what WirusApplication returns for HW04: 8000, 100 and 10 from its
 * non-SW00 case, and TPS values 406, 3604, 237, 573, 3431 and 3808.
 */
package com.obtevia.enigma;

public class Zoomer_XApplication extends BaseApplication {
    @Override
    public boolean isTrial() {
        return false;
    }

    @Override
    public String[] getModels() {
        return new String[]{"H004"};
    }

    @Override
    public int getMaxAvailabelVersion() {
        return 100;
    }

    /**
     * programDate is ignored; the result is always 8000.
     */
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
        return 406;
    }

    @Override
    public int getTPS_HiDefault() {
        return 3604;
    }

    @Override
    public int getTPS_LowUnder() {
        return 237;
    }

    @Override
    public int getTPS_LowUpper() {
        return 573;
    }

    @Override
    public int getTPS_HiUnder() {
        return 3431;
    }

    @Override
    public int getTPS_HiUpper() {
        return 3808;
    }
}
