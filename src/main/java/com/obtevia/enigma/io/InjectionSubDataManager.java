/*
 * Configures DataManager for the injection sub-table: type "INJECTIONSUB" and the
 * "default_sub.ebd" asset, with InjectionSubDataModel as the data. It reuses InjectionDataIO, so
 * these files use the same CSV layout and "SUB" marker as the main table.
 */
package com.obtevia.enigma.io;

import android.content.Context;

import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.model.InjectionSubDataModel;

public class InjectionSubDataManager extends DataManager {
    private static final String TYPE = "INJECTIONSUB";
    private static final String EXT = "ebd";
    private static final String CURRENT_DATA = "current";
    private static final String ASSET_DATA = "default_sub.ebd";
    private BaseApplication application;

    public InjectionSubDataManager(Context context, BaseApplication application) {
        super(context);
        this.application = application;
    }

    /**
     * Passes a null context and leaves application unset.
     */
    public InjectionSubDataManager() {
        super(null);
    }

    @Override
    protected String getType() {
        return TYPE;
    }

    @Override
    protected String dataDirPath() {
        // Unlike the main injection manager, the path has no model segment, so every model shares
        // dataDir/INJECTIONSUB.
        return context.getApplicationInfo().dataDir + "/" + TYPE;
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
        return new InjectionSubDataModel(context, application);
    }
}
