package com.obtevia.enigma.device.entity;

/**
 * The unit's spark mode, now and as stored in its EEPROM; 0 is easy mode, anything else pro mode.
 */
public class ModeAttribute {

    public int nowMode;
    public int eepromMode;
    public int changeMode;

    public boolean isNowProMode() {
        return nowMode != 0;
    }

    public boolean isEepromProMode() {
        return eepromMode != 0;
    }
}
