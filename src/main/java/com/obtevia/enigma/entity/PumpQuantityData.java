/*
 * Holds a throttle position paired with a pump quantity; the one-argument constructor starts
 * quantity at zero, so the caller fills it in later.
 */
package com.obtevia.enigma.entity;

public class PumpQuantityData {
    
    public int quantity;
    public int throttlePosition;
    
    public PumpQuantityData(int throttlePosition,int quantity){
        this.throttlePosition=throttlePosition;
        this.quantity=quantity;
    }
    
    public PumpQuantityData(int throttlePosition){
        this(throttlePosition,0);
    }
    
}
