/*
 * Supplies engine-control limits and feature switches taken from the selected model's data, which
 * is kept as strings in the default SharedPreferences. setModel looks the id up among the entries
 * from listModel and copies each listed key into preferences, or removes it. Every getter re-reads
 * preferences on each call, parses numbers with Integer.parseInt, and falls back to a built-in
 * default when a key is absent. So setModel must run before the getters reflect a model, and with
 * nothing selected the defaults apply. A few values, such as maxEngineRPM and getInitVVA, are
 * fixed whatever the model.
 */
package com.obtevia.enigma;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obtevia.enigma.entity.TemperatureConstant;
import com.obtevia.enigma.entity.modelList;

import java.util.Map;

public class EnigmaLCApplication extends BaseApplication {
    @Override
    public boolean isTrial() {
        return false;
    }

    @Override
    public String getModel() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Null means no model is selected, either before any setModel call or after setModel
        // cleared the keys; showTemperature tests for this.
        return pref.getString("enigma_model", null);
    }

    @Override
    public String getModelName() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        return pref.getString("model_name", "FREE TRIAL");
    }

    @Override
    public Boolean isMultiModel() {
        return false;
    }

    @Override
    public String[] getModels() {
        return new String[]{""};
    }

    @Override
    public String getEnigmaType() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        return pref.getString("enigma_type", null);
    }

    @Override
    public int getMaxAvailabelVersion() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Values are stored as strings, so each numeric getter parses them. With no model this
        // returns 300, and a non-numeric stored value makes Integer.parseInt throw
        // NumberFormatException.
        return Integer.parseInt(pref.getString("connectMaxVersion", "300"));
    }

    @Override
    public String getDataVersion() {
        return "1.0";
    }

    @Override
    public Boolean showPitInLimit() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Only the exact string YES turns the feature on; lowercase yes or an absent key gives
        // false. showVVA, showLoopback, showInjectionRate and showReplacerSync use the same test.
        return pref.getString("hasPitInLimit", "NO").equals("YES");
    }

    @Override
    public int getSubFullSWRpm(String programDate) {
        return 8500;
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
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // With no model the defaults give a low window of 0..1023 and a high window of 2048..4095,
        // with each default on an edge. A model can replace any of the six keys, and each key is
        // read on its own.
        return Integer.parseInt(pref.getString("tps_low_default", "0"));
    }

    @Override
    public int getTPS_HiDefault() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        return Integer.parseInt(pref.getString("tps_hi_default", "2048"));
    }

    @Override
    public int getTPS_LowUnder() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        return Integer.parseInt(pref.getString("tps_low_under", "0"));
    }

    @Override
    public int getTPS_LowUpper() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        return Integer.parseInt(pref.getString("tps_low_upper", "1023"));
    }

    @Override
    public int getTPS_HiUnder() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        return Integer.parseInt(pref.getString("tps_hi_under", "2048"));
    }

    @Override
    public int getTPS_HiUpper() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        return Integer.parseInt(pref.getString("tps_hi_upper", "4095"));
    }

    @Override
    public Boolean showReplacer() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String s = pref.getString("hasReplacer", "NONE");
        Integer v = Integer.parseInt(pref.getString("hasReplacerVersion", "0"));
        // hasReplacer picks the mode: ALL shows the replacer, Version defers to the user's
        // replacer switch, and NONE or any other text hides it. For example, Version with the
        // switch unset gives false.
        if (s.equals("ALL")) return true;
        if (s.equals("Version")) return pref.getBoolean("replacer", false);
        return false;
    }

    @Override
    public Boolean showTemperature() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String s = pref.getString("hasWaterTemperature", "NONE");
        Integer v = Integer.parseInt(pref.getString("hasTemperatureVersion", "0"));
        // Version 0 shows the temperature whenever a model is selected, and a positive version
        // defers to the user's temperature switch. A negative version, or version 0 with no model,
        // gives false. For example, version 2 with the switch unset returns false.
        if (getModel() != null && v == 0)return true;
        if (v > 0)return pref.getBoolean("temperature",false);
        return false;
    }

    @Override
    public int whichTemperature() {
        int r = 0;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String s = pref.getString("hasWaterTemperature", "NONE");
        Integer v = Integer.parseInt(pref.getString("hasTemperatureVersion", "0"));
        // && binds tighter than ||, so this reads v == 0 or (v > 0 and the switch is on), the same
        // gate showTemperature uses but without its model check. For example, version 1, switch on
        // and waterTemperature give 1; an unknown type gives 0.
        if (v==0||v>0&&pref.getBoolean("temperature",false)){
            if (s.equals("oilTemperature")) r = 2;
            else if (s.equals("waterTemperature")) r = 1;
        }
        return r;
    }

    @Override
    public TemperatureConstant getTemperatureConstant() {
        return new TemperatureConstant(getApplicationContext(), "temperature-nmax");
    }

    @Override
    public int maxEngineRPM() {
        return 14000;
    }

    @Override
    public int getMaxInjectionSub() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Editing limits default to ±2500, and the ForColor pair below reads separate keys, so a
        // model can set the two ranges apart.
        return Integer.parseInt(pref.getString("injectionSubMax", "2500"));
    }

    @Override
    public int getMinInjectionSub() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        return Integer.parseInt(pref.getString("injectionSubMin", "-2500"));
    }



    @Override
    public int getMaxInjectionSubForColor() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        return Integer.parseInt(pref.getString("injectionSubMaxForColor", "2500"));
    }

    @Override
    public int getMinInjectionSubForColor() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        return Integer.parseInt(pref.getString("injectionSubMinForColor", "-2500"));
    }


    @Override
    public Boolean showVVA() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        return pref.getString("hasVVA", "NO").equals("YES");
    }

    @Override
    public int getMinVVA() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        return Integer.parseInt(pref.getString("minVVASwitch", "5000"));
    }

    @Override
    public int getInitVVA() {
        // With the default keys the switch range is 5000..8000, and this fixed 6000 falls inside
        // it.
        return 6000;
    }

    @Override
    public int getMaxVVA() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        return Integer.parseInt(pref.getString("maxVVASwitch", "8000"));
    }

    @Override
    public int getRPMWarning() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        return Integer.parseInt(pref.getString("RPMWarning", "0"));
    }

    @Override
    public Boolean showLoopback() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        return pref.getString("hasLoopback", "NO").equals("YES");
    }

    @Override
    public Boolean showInjectionRate() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        return pref.getString("hasInjectionRate", "NO").equals("YES");
    }

    @Override
    public Boolean showReplacerSync() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        return pref.getString("idleSync","NO").equals("YES");
    }

    @Override
    public modelList[] listModel() {
        // The array is one longer than the file list. Slot 0 is a trial entry with a null model
        // id, and the files follow shifted by one: with three files the result has four entries
        // and file i sits at i+1.
        modelList[] filelist = ZipUtil.fileList(this);
        modelList[] models = new modelList[filelist.length+1];
        modelList model = new modelList(null, getString(R.string.model_select_free_trial), null,null,null);
        models[0] = model;

        for (int i = 0; i < filelist.length; i++) {
            models[i+1] = filelist[i];
        }
        return models;
    }

    // Copies the matching model's data into preferences, or clears them when none is found.
    @Override
    public void setModel(String id) {
        // Each key here is both copied on selection and removed on clearing. A key that a getter
        // reads but that is missing from this list would keep its old value when the model
        // changes.
        String[] keys = {
                "enigma_model",
                "model_name",
                "enigma_type",
                "maker_name",
                "connectMinVersion",
                "connectMaxVersion",
                "hasPitInLimit",
                "hasTemperatureVersion",
                "hasWaterTemperature",
                "hasReplacer",
                "hasReplacerVersion",
                "idleSync",
                "hasLoopback",
                "hasInjectionRate",
                "hasVVA",
                "maxVVASwitch",
                "minVVASwitch",
                "RPMWarning",
                "injectionSubMax",
                "injectionSubMin",
                "injectionSubMaxForColor",
                "injectionSubMinForColor",
                "tps_low_default",
                "tps_hi_default",
                "tps_low_under",
                "tps_low_upper",
                "tps_hi_under",
                "tps_hi_upper",
                "resistanceWhenThermistor25",
                "thermistorB",
                "absoluteTempareture",
                "resistanceBetweenSourceAndThermistor",
                "vMaxAfterADConversion",
                "resistanceWhenEngineStop"
        };

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor e = pref.edit();

        // A null id skips the search and falls through to clearing every key.
        if (id != null) {
            modelList[] models = listModel();
            String fileName = null;
            for (modelList model: models) {
                // The trial entry's null model field never matches. If a matching entry yields
                // null data, the loop keeps checking later entries with the same id.
                if (model.model != null && model.model.equals(id)) {
                    fileName = model.filename;
                    Map<String, String> data = ZipUtil.getModelData(fileName);
                    if (data != null) {
                        for (String key : keys) {
                            // Keys missing from the model data are removed, so their getters
                            // give the defaults and no earlier model's value remains.
                            if (data.containsKey(key))
                                e.putString(key, data.get(key));
                            else
                                e.remove(key);
                        }
                        // commit writes synchronously, and the return keeps the clearing loop
                        // below from wiping what was just stored.
                        e.commit();
                        return;
                    }
                }
            }
        }
        // This is reached when the id is null, no entry has that id, or every matching entry had
        // no data. Afterwards getModel returns null and the getters give their defaults.
        for(String key:keys){
            e.remove(key);
        }
        e.commit();
    }

}
