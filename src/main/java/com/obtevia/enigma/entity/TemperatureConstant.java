/*
 * Turns a raw thermistor A/D reading into a temperature, first finding the thermistor resistance
 * from a voltage divider and then applying the B-parameter equation. The constants come from
 * default shared preferences when the object is built. balanceVold clamps and smooths successive
 * raw readings before they are passed to temperatureWithVolt. A JSON asset named after the
 * instance can supply the same constants through readJsonObject and setPropertiesWithJson.
 */
package com.obtevia.enigma.entity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class TemperatureConstant {
    
    static final String LOG_TAG="TemperatureConstant";
    
    public static final int NO_TEMPERATURE=0;
    public static final int WATER_TEMPERATURE=1;
    public static final int OIL_TEMPERATURE=2;
    public static final int ENGINE_TEMPERATURE=3;
    
    public float resistanceWhenThermistor25;
    public float thermistorB;
    public float absoluteTempareture;
    public float resistanceBetweenSourceAndThermistor;
    public float vMaxAfterADConversion;
    public float resistanceWhenEngineStop;
    
    /**
     * Limits for raw A/D values, applied in balanceVold both before and after smoothing.
     */
    static final float MIN_VOLT=50.0f;
    static final float MAX_VOLT=4095.0f;
    
    private String name;

    protected Context context;
    
    public TemperatureConstant(Context context, String name){
        this.context=context;
        this.name=name;
        // Properties are read only here, so an existing instance does not see preference changes
        // made after construction.
        setPropertiesWithSharedPreferences(context);
    }
    
    /**
     * Clamps the new reading, then moves the stored value a tenth of the way toward it; for
     * example, new 1000 and current 500 give 500 + 500 × 0.1 = 550.
     */
    public float balanceVold(float newVolt,float currentVolt){
        float value=newVolt;
        if(value<MIN_VOLT){
            value=MIN_VOLT;
        }
        if(value>MAX_VOLT){
            value=MAX_VOLT;
        }
        // A currentVolt of zero or less means there is no earlier value, so the clamped reading is
        // used as is.
        float current=currentVolt>0?currentVolt:value;
        value=current+(value-current)*0.1f;
        if(value<MIN_VOLT){
            value=MIN_VOLT;
        }
        if(value>MAX_VOLT){
            value=MAX_VOLT;
        }
        return value;
    }
    
    public float temperatureWithVolt(float volt,boolean engineRun){
        float temperature=0;
        // The default resistanceWhenThermistor25 is parsed from "000" as 0, so this returns 0
        // until that preference holds a positive value.
        if(resistanceWhenThermistor25<=0||thermistorB<=0){
            return temperature;
        }
        // When the engine is stopped and resistanceWhenEngineStop is positive, that value replaces
        // the series resistor; its default of -1 turns this off.
        float res=!engineRun&&resistanceWhenEngineStop>0?resistanceWhenEngineStop:resistanceBetweenSourceAndThermistor;
        // Divider equation R = Rseries / (Vmax/V − 1); with the defaults, V = 2046 gives 1500 /
        // (4092/2046 − 1) = 1500.
        res=res/((vMaxAfterADConversion/volt)-1);
        // B equation 1/T = ln(R/R25)/B + 1/(25 + abs); with R equal to R25 the log is 0, so T =
        // 298.15 − 273.15 = 25.
        temperature=(1/(1/thermistorB*(float)Math.log((res/resistanceWhenThermistor25))+1/(25+absoluteTempareture)))-absoluteTempareture;
        return temperature;
    }
    
    private void setPropertiesWithSharedPreferences(Context context){
        SharedPreferences pref=PreferenceManager.getDefaultSharedPreferences(context);
        // Values are stored as strings and parsed here, so a non-numeric preference throws
        // NumberFormatException out of the constructor.
        resistanceWhenThermistor25=Float.parseFloat(pref.getString("resistanceWhenThermistor25","000"));
        thermistorB=Float.parseFloat(pref.getString("thermistorB","4100"));
        absoluteTempareture=Float.parseFloat(pref.getString("absoluteTempareture","273.15"));
        resistanceBetweenSourceAndThermistor=Float.parseFloat(pref.getString("resistanceBetweenSourceAndThermistor","1500"));
        vMaxAfterADConversion=Float.parseFloat(pref.getString("vMaxAfterADConversion","4092"));
        resistanceWhenEngineStop=Float.parseFloat(pref.getString("resistanceWhenEngineStop","-1"));
    }
    
    private void setPropertiesWithJson(JSONObject json) throws JSONException{
        resistanceWhenThermistor25=(float)json.getDouble("resistanceWhenThermistor25");
        thermistorB=(float)json.getDouble("thermistorB");
        absoluteTempareture=(float)json.getDouble("absoluteTempareture");
        resistanceBetweenSourceAndThermistor=(float)json.getDouble("resistanceBetweenSourceAndThermistor");
        vMaxAfterADConversion=(float)json.getDouble("vMaxAfterADConversion");
        // Only this key is optional and falls back to -1; a missing required key makes getDouble
        // throw JSONException.
        if(json.has("resistanceWhenEngineStop")){
            resistanceWhenEngineStop=(float)json.getDouble("resistanceWhenEngineStop");
        }else{
            resistanceWhenEngineStop=-1;
        }
    }
    
    /**
     * Reads the whole asset name + ".json" in 256-char chunks into one string and parses it; the
     * finally block closes the reader even when parsing fails.
     */
    private JSONObject readJsonObject() throws IOException,JSONException{
        AssetManager as=context.getResources().getAssets();
        BufferedReader r=null;
        try{
            int BUFFER_SIZE=256;
            char[] buffer=new char[BUFFER_SIZE];
            StringBuffer buf=new StringBuffer();
            InputStream is=as.open(filename());
            r=new BufferedReader(new InputStreamReader(is));
            for(;;){
                int count=r.read(buffer);
                if(count<=0){
                    break;
                }
                buf.append(buffer,0,count);
            }
            JSONObject json=new JSONObject(buf.toString());
            return json;
        }finally{
            if(r!=null){
                r.close();
            }
        }
    }
    
    private String filename(){
        return name+".json";
    }
    
}
