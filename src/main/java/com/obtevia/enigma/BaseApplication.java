/*
 * Holds process-wide state and the per-model settings that screens read through the application
 * object. Concrete subclasses give the supported model codes and a set of fixed tuning values,
 * while the rest are defaults they may override. Two static tables turn a model code into a
 * display name and, for fewer codes, into a maker. The selected model is the only listed code when
 * just one is given, or else comes from the default shared preferences. ApplicationStatus is read
 * from a private file at startup, then written back at termination before a disconnect request
 * goes out over Bluetooth.
 */
package com.obtevia.enigma;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obtevia.android.bluetooth.BluetoothConnection;
import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.android.widget.TableView;
import com.obtevia.enigma.device.RequestDisconnection;
import com.obtevia.enigma.device.entity.DeviceParameters;
import com.obtevia.enigma.entity.ApplicationStatus;
import com.obtevia.enigma.entity.TemperatureConstant;
import com.obtevia.enigma.entity.modelList;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class BaseApplication extends Application {
    public static final String LOG_TAG = "MyApplicaton";
    /**
     * None of these is assigned here; onTerminate and sendRequestDisconnectionCmd read
     * bluetoothConnection and connectionSocketNo.
     */
    public BluetoothConnection bluetoothConnection;
    public BluetoothDevice device;
    /**
     * Not null once onCreate returns: either restored from application_status.ser or newly built.
     */
    public ApplicationStatus applicationStatus;
    public DeviceParameters deviceParameters;
    public float scaleFactorOfSheet = 1.0f;
    public Set<TableView.Selected> selectedSetOnSheet;
    public String connectionSocketNo;
    protected Class prevActivity = null;
    protected boolean readingStatus = false;
    protected boolean paused = false;
    static Boolean isDebug = false;

    /**
     * Fetched again from the default shared preferences on every getModel and setModel call rather
     * than cached once.
     */
    SharedPreferences preferences;
    private static final String PREF_KEY = "preference";

    /**
     * Keys are model codes, and several codes share one name; for example, Y000, YF00 and YW00 all
     * give CYGNUS-X. A code missing here yields null from getModelName and modelToModelName.
     */
    static Map<String, String> modelToModelNameMap = new HashMap<String, String>();

    static {
        modelToModelNameMap.put("Y000", "CYGNUS-X");
        modelToModelNameMap.put("YF00", "CYGNUS-X");
        modelToModelNameMap.put("YW00", "CYGNUS-X");
        modelToModelNameMap.put("YW01", "JOG-ZR");
        modelToModelNameMap.put("YW02", "MAJESTY-S");
        modelToModelNameMap.put("Y001", "JOG-ZR/VOX");
        modelToModelNameMap.put("Y002", "MAJESTY-S/SMAX");
        modelToModelNameMap.put("YF02", "MAJESTY-S/SMAX");
        modelToModelNameMap.put("Y003", "TRICITY125");
        modelToModelNameMap.put("YF04", "CYGNUS-X-4");
        modelToModelNameMap.put("Y005", "NAMX125");
        modelToModelNameMap.put("YF05", "NMAX125");
        modelToModelNameMap.put("SW00", "ADDRESS V125K9L0");
        modelToModelNameMap.put("S000", "ADDRESS V125K9L0");
        modelToModelNameMap.put("H000", "PCX125-JF28");
        modelToModelNameMap.put("HW00", "PCX125");
        modelToModelNameMap.put("HW01", "GROM");
        modelToModelNameMap.put("HW02", "PCX150");
        modelToModelNameMap.put("HW03", "MONKEY-FI");
        modelToModelNameMap.put("HW04", "ZOOMER-X");
        modelToModelNameMap.put("HW05", "CUB50");
        modelToModelNameMap.put("H001", "GROM/MSX125");
        modelToModelNameMap.put("HF01", "GROM/MSX125");
        modelToModelNameMap.put("H002", "PCX150-KF12");
        modelToModelNameMap.put("H003", "MONKEY-FI");
        modelToModelNameMap.put("HF03", "MONKEY-FI");
        modelToModelNameMap.put("H004", "ZOOMER-X");
        modelToModelNameMap.put("H005", "CUB50");
        modelToModelNameMap.put("H006", "APE50");
        modelToModelNameMap.put("H007", "PCX125-JF56");
        modelToModelNameMap.put("H008", "PCX150-KF18");
        modelToModelNameMap.put("HE01", "ENDURANCE-GROM");
        modelToModelNameMap.put("KF00", "Z125/Z125Pro");
    }

    /**
     * Covers only some codes, and any code absent here, such as H006, never matches in
     * getModels(String).
     */
    static Map<String, String> modelToMakerMap = new HashMap<String, String>();

    static {
        modelToMakerMap.put("Y000", "YAMAHA");
        modelToMakerMap.put("YW00", "YAMAHA");
        modelToMakerMap.put("YW01", "YAMAHA");
        modelToMakerMap.put("YW02", "YAMAHA");
        modelToMakerMap.put("SW00", "SUZUKI");
        modelToMakerMap.put("S000", "SUZUKI");
        modelToMakerMap.put("H000", "HONDA");
        modelToMakerMap.put("HW00", "HONDA");
        modelToMakerMap.put("HW01", "HONDA");
        modelToMakerMap.put("HW02", "HONDA");
        modelToMakerMap.put("HW03", "HONDA");
        modelToMakerMap.put("HW04", "HONDA");
        modelToMakerMap.put("HW05", "HONDA");
        modelToMakerMap.put("HE01", "HONDA");
    }

    public abstract boolean isTrial();

    public abstract String[] getModels();

    public String[] getMakers() {
        return new String[]{"YAMAHA", "HONDA", "SUZUKI"};
    }

    public abstract int getMaxAvailabelVersion();

    /**
     * The date string lets an implementation vary the value by date; it may also ignore it.
     */
    public abstract int getSubFullSWRpm(String programDate);

    public abstract int getSubFullSWHis();

    public abstract int getNoRevLimitHis();

    public abstract int getTPS_LowDefault();

    public abstract int getTPS_HiDefault();

    public abstract int getTPS_LowUnder();

    public abstract int getTPS_LowUpper();

    public abstract int getTPS_HiUnder();

    public abstract int getTPS_HiUpper();

    /**
     * Uses the stored or fixed model, or else the first listed code. For example, a multi-model
     * app with no saved Model preference falls back to getModels()[0]; an unmapped code gives
     * null.
     */
    public String getModelName() {
        String model = getModel();
        return (model != null ? modelToModelNameMap.get(model) : modelToModelNameMap.get(getModels()[0]));
    }

    public String getDataModelName() {
        return (getModelName());
    }

    /**
     * For single-model apps this is getModels()[0] and no preference is read. For multi-model apps
     * it is the Model preference, which stays null until setModel stores one.
     */
    public String getModel() {
        String model = null;

        if (isMultiModel()) {
            preferences = PreferenceManager.getDefaultSharedPreferences(this);
            model = preferences.getString("Model", null);
        } else {
            model = getModels()[0];
        }

        return model;
    }

    /**
     * Does nothing for single-model apps, so getModel keeps returning the fixed code; commit
     * writes synchronously before returning.
     */
    public void setModel(String model) {
        if (isMultiModel()) {
            preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("Model", model);
            editor.commit();
        }
    }

    public String modelToModelName(String model) {
        return (modelToModelNameMap.get(model));
    }

    public String getEnigmaType() {
        return null;
    }

    public void onCreate() {
        super.onCreate();

        // The file lives in app-private storage, and try-with-resources closes the stream even
        // when reading fails.
        try (FileInputStream fis = openFileInput("application_status.ser")) {
            ObjectInputStream ois = new ObjectInputStream(fis);
            // The status is restored from the Java-serialized file that each screen's pause and
            // onTerminate write; a change to ApplicationStatus that breaks deserialization lands
            // in the catch below.
            applicationStatus = (ApplicationStatus) ois.readObject();
            ois.close();
        } catch (Exception ex) {
            // A missing or unreadable status file falls back to a fresh status
        }

        // Covers both a failed read and a file that held null.
        if (applicationStatus == null) {
            applicationStatus = new ApplicationStatus();
        }
    }

    // Application Finish
    public void onTerminate() {
        super.onTerminate();

        // Status is written before the disconnect steps, so an exception there, which the catch
        // only logs, comes after the file is saved; MODE_PRIVATE replaces any earlier file.
        try (FileOutputStream fos = openFileOutput("application_status.ser", Context.MODE_PRIVATE)) {
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(applicationStatus);
            oos.close();

            // The disconnect request is started before the connection is closed.
            sendRequestDisconnectionCmd();
            bluetoothConnection.disconnect();
        } catch (Exception ex) {
            Logger.e(LOG_TAG, "Error", ex);
        }
    }

    /**
     * Sends nothing unless a connection exists and reports itself open. The request carries
     * connectionSocketNo and passes null as its second argument.
     */
    protected void sendRequestDisconnectionCmd() {
        if (bluetoothConnection != null && bluetoothConnection.isOpened()) {
            SocketStringTransmit transmitter = new SocketStringTransmit(bluetoothConnection);
            RequestDisconnection reader = new RequestDisconnection(transmitter, null, connectionSocketNo);
            reader.start();
        }
    }

    /**
     * Each of these switches returns false here, and whichTemperature returns 0, unless a subclass
     * overrides it.
     */
    public Boolean showPitInLimit() {
        return (Boolean.FALSE);
    }

    public Boolean showReplacer() {
        return (Boolean.FALSE);
    }

    public Boolean showReplacerSync() {
        return (Boolean.FALSE);
    }

    public Boolean showTemperature() {
        return Boolean.FALSE;
    }

    public int whichTemperature() {
        return (0);
    }

    public TemperatureConstant getTemperatureConstant() {
        // Builds a new TemperatureConstant on every call from the application context and the
        // fixed key temperature-majesty.
        return (new TemperatureConstant(getApplicationContext(), "temperature-majesty"));
    }

    /**
     * True when no code list is given or it has more than one entry. For example,
     * Ape50Application's {H006} gives false, so its model never comes from preferences.
     */
    public Boolean isMultiModel() {
        return (getModels() == null || getModels().length > 1);
    }

    /**
     * Filters getModels() by maker through modelToMakerMap and keeps list order; codes with no
     * maker entry never match. For example, with {H006} every maker yields an empty array.
     */
    public String[] getModels(String maker) {
        List<String> models = new ArrayList<String>();

        for (String model : getModels()) {
            if (modelToMakerMap.containsKey(model)) {
                String m = modelToMakerMap.get(model);

                if (maker.equals(m)) {
                    models.add(model);
                }
            }
        }

        return (models.toArray(new String[0]));
    }

    /*
     * DB上のデータモデルを取得する
     */
    public String getDataVersion() {
        return ("1.0");
    }

    public int getHasTemperatureVersion() {
        return (200);
    }

    public int getHasReplacerVersion() {
        return (210);
    }

    public int maxEngineRPM() {
        return (14000);
    }

    /**
     * Injection adjustment spans -7500 to 2500 by default, and the ForColor bounds below reuse
     * these values.
     */
    public int getMaxInjectionSub() {
        return (2500);
    }

    public int getMinInjectionSub() {
        return (-7500);
    }

    /**
     * All four ignition limits are 0 here, so each range holds only 0 until a subclass widens it.
     */
    public int getMaxIgnitionSub() {
        return (0);
    }

    public int getMinIgnitionSub() {
        return (0);
    }

    public int getMaxIgnitionFull() {
        return (0);
    }

    public int getMinIgnitionFull() {
        return (0);
    }

    /**
     * Dwell adjustment spans -100..100, while the dwell setting spans 0..100.
     */
    public int getMaxDwellAdjust() {
        return (100);
    }

    public int getMinDwellAdjust() {
        return (-100);
    }

    public int getMaxDwellSetting() {
        return (100);
    }

    public int getMinDwellSetting() {
        return (0);
    }

    /**
     * Defers to the current getMaxInjectionSub, so an override of that method moves this bound
     * too, and likewise for the minimum below.
     */
    public int getMaxInjectionSubForColor() {
        return (getMaxInjectionSub());
    }

    public int getMinInjectionSubForColor() {
        return (getMinInjectionSub());
    }

    public int getRPMWarning() {
        return (0);
    }

    public Boolean showVVA() {
        return Boolean.FALSE;
    }

    /**
     * The default VVA range is 5000..8000, with 6000 as the initial value inside it; showVVA is
     * false by default.
     */
    public int getMinVVA() {
        return (5000);
    }

    public int getInitVVA() {
        return (6000);
    }

    public int getMaxVVA() {
        return (8000);
    }

    public Boolean showLoopback() {
        return (Boolean.FALSE);
    }

    public Boolean showInjectionRate() {
        return Boolean.FALSE;
    }

    /**
     * Returns null here, so callers get no model list unless a subclass supplies one.
     */
    public modelList[] listModel() {
        return null;
    }
}
