/*
 * Holds one snapshot of running values and decodes it, rounding throttle position and engine speed
 * to display steps and reading flags from the runningStatus bit set.
 */
package com.obtevia.enigma.device.entity;

public class RunningStatusAttribute {

    public static final float MAX_TPS_ANALOG_VOLT = 5.0f;
    /**
     * Also used by DeviceParameters as the TPS high value reported when that value is stored as 0.
     */
    public static final int MAX_TPS_ANALOG = 4095;
    public int engineSpeed;
    public int throttlePosition;
    public int tpsAnalog;
    public int resAnalog;
    public int injiAnalog;
    public int runningStatus;
    public int revLimitValue;

    /**
     * Rounds to the nearest multiple of 5, with halves rounding up: 47 gives 45, and 48 gives 50.
     */
    public int getScaledThrottlePosition(){
        return (throttlePosition + 2) / 5 * 5;
    }

    /**
     * Rounds to the nearest multiple of 500: 7249 gives 7000, and 7250 gives 7500.
     */
    public int getScaledEngineSpeed(){
        return (engineSpeed + 250) / 500 * 500;
    }

    /**
     * Rounds to the nearest multiple of 250: 1124 gives 1000, and 1125 gives 1250.
     */
    public int getScaledEngineSpeed250(){
        return (engineSpeed + 125) / 250 * 250;
    }

    /**
     * Flags in runningStatus: bit 0 is read here, bit 3 by engineRun, bit 7 by injectionSignOn and
     * bit 8 by ignitionSignOn.
     */
    public boolean revLimitSwitch(){
        return (runningStatus & 0x01) == 1;
    }

    public boolean injectionSignOn() {
        return (runningStatus & 0x0080) != 0;
    }
    public boolean ignitionSignOn() {
        return (runningStatus & 0x0100) != 0;
    }
    public boolean engineRun() {
        return (runningStatus & 0x0008) == 8;
    }
}
