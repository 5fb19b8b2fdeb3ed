/*
 * Configures DataManager for pump settings: type "PUMP", "ebd" files, the "pump.ebd" asset and a
 * shared dataDir/PUMP directory. Its factories return PumpDataIO and a fresh PumpData.
 */
package com.obtevia.enigma.io;

import android.content.Context;

public class PumpDataManager extends DataManager {
    private static final String TYPE = "PUMP";
    private static final String EXT = "ebd";
    private static final String CURRENT_DATA = "current";
    private static final String ASSET_DATA = "pump.ebd";

    public PumpDataManager(Context context) {
        super(context);
    }

    public PumpDataManager() {
        // Delegates with a null context.
        this(null);
    }

    @Override
    protected String getType() {
        return TYPE;
    }

    @Override
    protected String dataDirPath() {
        // The path has no model segment, so all models share one pump directory.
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
        return new PumpDataIO();
    }

    @Override
    public InOutData newData() {
        return new PumpData();
    }
}
