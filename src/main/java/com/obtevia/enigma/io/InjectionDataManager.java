/*
 * Configures DataManager for the main injection table: type "SUB", "ebd" files and the
 * "default.ebd" asset. Its factories pair InjectionDataFile, InjectionDataIO and
 * InjectionDataModel.
 */
package com.obtevia.enigma.io;

import android.content.Context;

import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.model.InjectionDataModel;

public class InjectionDataManager extends DataManager {
    private static final String TYPE = "SUB";
    private static final String EXT = "ebd";
    private static final String CURRENT_DATA = "current";
    private static final String ASSET_DATA = "default.ebd";
    private BaseApplication application;

    public InjectionDataManager(Context context, BaseApplication application) {
        super(context);
        this.application = application;
    }

    /**
     * Passes a null context and leaves application unset.
     */
    public InjectionDataManager() {
        super(null);
    }

    @Override
    protected String getType() {
        return TYPE;
    }

    @Override
    protected String dataDirPath() {
        // Files are kept per model, under dataDir/<model>/SUB, so each value returned by getModel
        // has its own set of tables.
        return context.getApplicationInfo().dataDir + "/" + application.getModel() + "/" + TYPE;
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
        return new InjectionDataFile(name, context);
    }

    @Override
    public InOutDataIO newDataIO() {
        return new InjectionDataIO();
    }

    @Override
    public InOutData newData() {
        return new InjectionDataModel(context, application);
    }
}
