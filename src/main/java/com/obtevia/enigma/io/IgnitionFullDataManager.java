/*
 * Configures DataManager for full ignition data. Files live in an "IGNITIONFULL" folder under the
 * app's data directory with extension "ebd", and new entries are seeded from
 * "default_ignition_full.ebd". File I/O uses the injection file and IO classes, and new models are
 * IgnitionFullDataModel.
 */
package com.obtevia.enigma.io;

import android.content.Context;

import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.model.IgnitionFullDataModel;

public class IgnitionFullDataManager extends DataManager{

    private static final String TYPE = "IGNITIONFULL";
    private static final String EXT = "ebd";
    private static final String ASSET_DATA="default_ignition_full."+EXT;
    /**
     * Same value as the inherited CURRENT_DATA, which is the one the base class uses.
     */
    private static final String CURRENT_DATA="current";

    private BaseApplication application;

    public  IgnitionFullDataManager(Context context,BaseApplication application){
        super(context);
        this.application = application;
    }

    /**
     * Leaves context and application null; setContext is needed before file access, and newData
     * would receive a null application.
     */
    public  IgnitionFullDataManager(){
        super();
    }

    @Override
    protected String getType() {
        return TYPE;
    }

    /**
     * Keeping a separate folder per type stops these "ebd" names from clashing with other managers
     * that use the same extension.
     */
    protected String dataDirPath(){
        return context.getApplicationInfo().dataDir+"/"+getType();
    }

    @Override
    protected String getAssetData() {
        return ASSET_DATA;
    }

    @Override
    protected String getFileExt() {
        return EXT;
    }

    @Override
    public DataFile newDataFile(String name) {
        return new InjectionDataFile(name,context);
    }

    @Override
    public InOutDataIO newDataIO() {
        return new InjectionDataIO();
    }

    @Override
    public InOutData newData() {
        return new IgnitionFullDataModel(context,application);
    }
}
