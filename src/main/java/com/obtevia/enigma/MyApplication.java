/*
 * Fixed configuration for a full (non-trial) build covering two model codes; every value is a
 * constant, and getSubFullSWRpm ignores its programVersion argument.
 */
package com.obtevia.enigma;

public class MyApplication extends BaseApplication {

    @Override
    public boolean isTrial() {
        return false;
    }

    @Override
    public String[] getModels() {
        return new String[]{"S000", "Y000"};
    }

    @Override
    public int getMaxAvailabelVersion() {
        return 1;
    }

    @Override
    public Boolean showPitInLimit() {
        return true;
    }

    @Override
    public int getSubFullSWRpm(String programVersion) {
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
        // The low default 568 lies between getTPS_LowUnder 401 and getTPS_LowUpper 982.
        return 568;
    }

    @Override
    public int getTPS_HiDefault() {
        // The high default 3292 lies between getTPS_HiUnder 3104 and getTPS_HiUpper 3849.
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
