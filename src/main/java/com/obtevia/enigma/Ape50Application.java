/*
 * Pins the application to the single model code H006 and supplies its fixed values: not a trial,
 * version cap 100, and throttle-sensor defaults each paired with under and upper values.
 */
package com.obtevia.enigma;

public class Ape50Application extends BaseApplication {
    @Override
    public boolean isTrial() {
        return (Boolean.FALSE);
    }

    @Override
    public int getMaxAvailabelVersion() {
        return (100);
    }

    @Override
    public String[] getModels() {
        return new String[]{"H006"};
    }

    @Override
    public int getSubFullSWRpm(String programDate) {
        // programDate is ignored, so every date gets 8000.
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
        // Each default sits between its pair: 464 lies in 237..573, and 3648 in 3431..3808.
        return (464);
    }

    @Override
    public int getTPS_HiDefault() {
        return (3648);
    }

    @Override
    public int getTPS_LowUnder() {
        return (237);
    }

    @Override
    public int getTPS_LowUpper() {
        return (573);
    }

    @Override
    public int getTPS_HiUnder() {
        return (3431);
    }

    @Override
    public int getTPS_HiUpper() {
        return (3808);
    }
}
