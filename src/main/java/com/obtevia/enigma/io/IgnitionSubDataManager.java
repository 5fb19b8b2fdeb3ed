/*
 * Configures DataManager for sub ignition data. Files live in an "IGNITIONSUB" folder under the
 * app's data directory with extension "ebd", and new entries are seeded from
 * "default_ignition_sub.ebd". File I/O uses the injection classes, and new models are
 * IgnitionSubDataModel.
 */
package com.obtevia.enigma.io;

import android.content.Context;

import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.model.IgnitionSubDataModel;

public class IgnitionSubDataManager extends DataManager{

    private static final String TYPE = "IGNITIONSUB";
    private static final String EXT = "ebd";
    private static final String ASSET_DATA="default_ignition_sub."+EXT;
    /**
     * Same value as the inherited CURRENT_DATA, which is the one the base class uses.
     */
    private static final String CURRENT_DATA="current";

    private BaseApplication application;

    public IgnitionSubDataManager(Context context,BaseApplication application){
        super(context);
        this.application = application;
    }

    /**
     * Leaves context and application null; setContext is needed before file access, and newData
     * would receive a null application.
     */
    public  IgnitionSubDataManager(){
        super();
    }

    @Override
    protected String getType() {
        return TYPE;
    }

    /**
     * The type folder keeps these entries apart from the full-ignition files, which use the same
     * extension.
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
        return new IgnitionSubDataModel(context,application);
    }
}
