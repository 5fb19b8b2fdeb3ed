/*
 * Holds an engine speed paired with a percentage value; the one-argument constructor sets percent
 * to zero.
 */
package com.obtevia.enigma.entity;

public class DwellData {
    
    public int percent;
    public int engineSpeed;
    
    public DwellData(int engineSpeed,int percent){
        this.engineSpeed=engineSpeed;
        this.percent=percent;
    }
    
    public DwellData(int engineSpeed){
        this(engineSpeed,0);
    }
    
}
