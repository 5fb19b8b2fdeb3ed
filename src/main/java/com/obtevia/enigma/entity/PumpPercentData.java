/*
 * Holds an engine speed paired with a pump percentage; the one-argument constructor sets percent
 * to zero.
 */
package com.obtevia.enigma.entity;

public class PumpPercentData {
    
    public int percent;
    public int engineSpeed;
    
    public PumpPercentData(int engineSpeed,int percent){
        this.engineSpeed=engineSpeed;
        this.percent=percent;
    }
    
    public PumpPercentData(int engineSpeed){
        this(engineSpeed,0);
    }
    
}
