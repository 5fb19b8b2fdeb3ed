/*
 * Describes an ignition map as a grid of 32 engine-speed columns (0 to 15500 rpm in 500 steps) by
 * 21 throttle rows (0 to 100% in 5 steps), with values stored in tenths. The inherited
 * getValue/setValue store cells, and this class maps them to table rows, flat device indices, 3D
 * chart axes, display strings and colors. A separate DeviceDataProperty block carries version,
 * model, type, title, comment and save time to and from the device as bytes. Writing expects
 * prepareWritingToDevice before reading chunks with getByteValueWithOffset, and reading expects
 * setByteValueWithOffset chunks before afterReadingFromDevice.
 */
package com.obtevia.enigma.model;

import android.content.Context;
import android.graphics.Color;

import com.obtevia.android.event.Chart3DMOdelEvent;
import com.obtevia.android.event.Chart3DModelListener;
import com.obtevia.android.event.TableModelListener;
import com.obtevia.android.opengl.DrawingColor;
import com.obtevia.android.util.ColorUtilsFirePlus;
import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.Logger;
import com.obtevia.enigma.R;
import com.obtevia.enigma.device.entity.DeviceDataProperty;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class IgnitionFullDataModel extends InjectionDataModel {
	
	private BaseApplication application;
	static final int MIN_INJECTION_FOR_COLOR = 0;
	static final int MAX_INJECTION_FOR_COLOR = 600;
    private static final int HUE_WIDTH = 240;
    private static final int HUE_FOR_MIN = 240;
	private Context context;
    private static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";

    private final String LOG_TAG = "IgnitionFullDataModel";
    
    /**
     * Flat device indices are laid out in rows of this many speeds, and it matches getColumnCount:
     * (15500 - 0) / 500 + 1 = 32.
     */
    private int NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE = 32;
    /**
     * The factor (int)(1 / 1.0f) is 1, so values pass to and from the device unchanged.
     */
    private float UNIT_INJECTION_ON_DEVICE = 1.0f;
    private DeviceDataProperty dataProperties = new DeviceDataProperty();
    private String dataType = "IGNITION";

    private Set<TableModelListener> tableModelListeners;
    private Set<Chart3DModelListener> chart3DModelListeners;
    
    private Integer runningPosition;
    
    public IgnitionFullDataModel(Context context, BaseApplication application) {
        super(context, application);

        tableModelListeners = new HashSet<TableModelListener>();
        chart3DModelListeners = new HashSet<Chart3DModelListener>();
        this.context = context;
        this.application = application;
    }

    private int countOfEngineSpeed() {
        return NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE;
    }

    private int countOfThtottlePosision() {
        return (maxThrottlePosition() - minThrottlePosition()) / scaleOfThrottlePosition() + 1;
    }

    public int getCount() {
        // 32 speeds times 21 throttle positions gives 672 cells.
        return countOfEngineSpeed() * countOfThtottlePosision();
    }

    public int maxInjection() {
        return application.getMaxIgnitionFull();
    }
    public int minInjection() {
        return application.getMinIgnitionFull();
    }
    public int minEngineSpeed() {
        return 0;
    }
    public int maxEngineSpeed() {
        // The top column sits one step below 16000, at 15500 rpm.
        return 16000 - scaleOfEngineSpeed();
    }
    public int scaleOfEngineSpeed() {
        return 500;
    }
    public int scaleOfThrottlePosition() {
        return 5;
    }
    public int minThrottlePosition() {
        return 0;
    }

    public int maxThrottlePosition() {
        return 100;
    }

    public String getDataType() {
        return dataType;
    }

    public int getAxisXMax() {
        return maxEngineSpeed();
    }

    public int getAxisXMin() {
        return minEngineSpeed();
    }

    public int getAxisYMax() {
        return maxInjection();
    }

    public int getAxisYMin() {
        return minInjection();
    }

    public int getAxisZMax() {
        return maxThrottlePosition();
    }

    public int getAxisZMin() {
        return minThrottlePosition();
    }

    public int getAxisXScale() {
        return 1000;
    }

    public int getAxisYScale() {
        return 20;
    }

    public int getAxisZScale() {
        return 20;
    }

    public int getAxisXScaleForValue() {
        return scaleOfEngineSpeed();
    }

    public int getAxisZScaleForValue() {
        return scaleOfThrottlePosition();
    }

    public int getY(int x, int z) {
        // The two arguments are passed in reverse order: throttle (z) first, then speed (x).
        return getInjecton(z, x);
    }

    public String getAxisXName(int x) {
        return String.format("%1$2d", x / 1000);
    }

    public String getAxisYName(int y) {
        // y is in tenths, so 125 shows as "12.5".
        return String.format("%1$-3.1f", y / 10.0f);
    }

    public String getAxisZName(int z) {
        return String.format("%1$3d", z);
    }

    public String getAxisXTitle() {
        return context.getResources().getString(R.string.axis_name_engine_speed);
    }

    public String getAxisYTitle() {
        return context.getResources().getString(R.string.axis_name_ignition_quantity);
    }

    public String getAxisZTitle() {
        return context.getResources().getString(R.string.axis_name_throttle_position);
    }

    public void addChart3DModelListener(Chart3DModelListener l) {
        chart3DModelListeners.add(l);
    }

    public void removeChart3DModelListener(Chart3DModelListener l) {
        chart3DModelListeners.remove(l);
    }

    public void noticeChanged() {
        // A new event is built for each listener. Because listeners are held in a HashSet, a
        // listener added twice is notified once, and the order of calls is not fixed.
        Iterator<Chart3DModelListener> iter = chart3DModelListeners.iterator();
        while(iter.hasNext()) {
            iter.next().chartModelChanged(new Chart3DMOdelEvent(this));
        }
    }

    public int getInjectionWithIndex(int index) {
        // Splits a flat index into throttle row t and speed column e, so index 70 gives t = 2 and
        // e = 6.
        int e = index % NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE;
        int t = index / NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE;
        // Columns past getColumnCount read as 0, and with 32 columns this guard is never hit.
        return e >= getColumnCount() ? 0:
                Integer.valueOf(getValue(t,e).toString()) * (int)(1/UNIT_INJECTION_ON_DEVICE);
    }

    public Integer getValueWithIndex(int index) {
        return getInjectionWithIndex(index);
    }

    @Override
    public void setValueWithIndex(Integer val, int index) {
        setInjectionWithIndex(val, index);
    }

    public void setInjectionWithIndex(int val, int index) {
        int e = index % NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE;
        int t = index / NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE;
        // Writes outside the column range are silently dropped.
        if (e < getColumnCount()) setValue(val*UNIT_INJECTION_ON_DEVICE, t,e);
    }

    public byte[] getByteValueWithOffset(int offset, int count) {
        // Serializes first so the returned bytes match the current property fields.
        dataProperties.toBytes();
        return dataProperties.getBytes(offset, count);
    }
    
    public void setByteValueWithOffset(byte[] bytes, int offset, int count) {
        dataProperties.setBytes(bytes, offset, count);
    }
    
    public int getByteDataCount() {
        return dataProperties.length();
    }

    public int getDwellCount() {
        return countOfEngineSpeed();
    }
    
    public void prepareWritingToDevice() {
        dataProperties.version = getVersion();
        dataProperties.modelName = getModelName();
        dataProperties.dataType = getDataType();
        dataProperties.title = getTitle();
        dataProperties.comment = getComment();
        // Stamps the current time, which the device copy will then carry.
        dataProperties.savedTime = nowDateString();
        dataProperties.toBytes();
    }
    
    public void prepareVerifyingToDevice() {
        dataProperties.version = getVersion();
        dataProperties.modelName = getModelName();
        dataProperties.dataType = getDataType();
        dataProperties.title = getTitle();
        dataProperties.comment = getComment();
        // Keeps the stored save time instead of a new one, so the bytes read back can match it
        // exactly.
        dataProperties.savedTime = getSavedTime();
        dataProperties.toBytes();
    }
    
    public void afterReadingFromDevice() {
        // Must follow setByteValueWithOffset so that fromBytes parses the bytes received from the
        // device.
        dataProperties.fromBytes();
        setVersion(dataProperties.version);
        setModelName(dataProperties.modelName);
        setDataType(dataProperties.dataType);
        setTitle(dataProperties.title);
        setComment(dataProperties.comment);
        setSavedTime(dataProperties.savedTime);
    }
    
    public boolean afterVerifyingFromDevice() {
        dataProperties.fromBytes();
        boolean success = true;
        // Checks fields in a fixed order and stops at the first mismatch, so only that one field
        // is logged.
        if (!getVersion().equals(dataProperties.version))  {
            success = false;
            Logger.e(LOG_TAG, "Version get = " + getVersion() + " receive = " + dataProperties.version);
        }else if(!getModelName().equals(dataProperties.modelName)) {
            success = false;
            Logger.e(LOG_TAG, "modelName get = " + getModelName() + " receive = " + dataProperties.modelName);
        }else if(!getDataType().equals(dataProperties.dataType)) {
            success = false;
            Logger.e(LOG_TAG, "DataType get = " + getDataType() + " receive = " + dataProperties.dataType);
        }else if(!getTitle().equals(dataProperties.title)) {
            success = false;
            Logger.e(LOG_TAG, "Title get = " + getTitle() + " receive = " + dataProperties.title);
        }else if(!getComment().equals(dataProperties.comment)) {
            success = false;
            Logger.e(LOG_TAG, "Comment get = " + getComment() + " receive = " + dataProperties.comment);
        }else if(!getSavedTime().equals(dataProperties.savedTime)) {
            success = false;
            Logger.e(LOG_TAG, "SavedTime get = " + getSavedTime() + " receive = " + dataProperties.savedTime);
        }
        return success;
    }
    
    public String getDeviceSavedTime() {
        return dataProperties.savedTime;
    }

    public int getColumnCount() {
        return (maxEngineSpeed() - minEngineSpeed()) / scaleOfEngineSpeed() + 1;
    }

    public int getRowCount() {
        return (maxThrottlePosition() - minThrottlePosition()) / scaleOfThrottlePosition() + 1;
    }

    public Object adjustValue(Object value, int rowIndex, int columnIndex) {
        try {
            // Input is in display units and limits are in tenths, so 47.3 becomes 473 before
            // comparison.
            int i = (int)(Float.valueOf(value.toString()) * 10);
            if (i > maxInjection()) {
                // The clamped value is in display units, found by integer division, so a max of
                // 455 clamps to 45, not 45.5.
                value = maxInjection() / 10;
            } else if (i < minInjection()){
                value = minInjection() / 10;
            }
        } catch (Exception e) {
        }
        return value;
    }

    public Object getColumnName(int column) {
        return  "" + (minEngineSpeed() + scaleOfEngineSpeed() * column); 
    }

    public Object getRowName(int row) {
        // Rows run top-down from the highest throttle: row 0 gives 5 × (21 − 0 − 1) = "100%" and
        // row 20 gives "0%".
        return scaleOfThrottlePosition() * (getRowCount() - row - 1) + "%";
    }

    public Object getColumnHeaderName() {
        return "TPS";
    }

    public Object getRowHeaderName() {
        return "rpm";
    }

    /**
     * Keeps four significant digits, with ties rounded to even, before formatting to one decimal
     * place.
     */
    MathContext _mathContext = new MathContext(4, RoundingMode.HALF_EVEN);
    DecimalFormat _format = new DecimalFormat("###0.0");
    public Object getValueAt(int row, int column) {
        // Flips the row so display row 0 reads stored row 20. A stored 125 becomes 12.5 and shows
        // as "12.5".
        Object o = getValue(getRowCount() - row - 1, column);
        float v = ((Integer)o).floatValue() / 10.0f;
        BigDecimal decimal = new BigDecimal(v, _mathContext);
        return _format.format(decimal);
    }

    public void setValueAt(Object value, int row, int column) {
        // Turns display text into tenths and stores it at the flipped row, so "12.5" is stored as
        // 125.
        int v = (int)(Float.valueOf(value.toString())*10.0f);
	    setValue(v, getRowCount() - row - 1, column);

    }

    BigDecimal ten = new BigDecimal("10.0");
    public String toDisplayValue(int intVal) {
        BigDecimal val = new BigDecimal(intVal);
        // Dividing by 10 always ends after at most one decimal place, so this exact division never
        // throws: 125 gives "12.5".
        val = val.divide(ten);
        return _format.format(val);
    }
    public int fromDisplayValue(String s){
        try {
            // "12.5" gives 125, and unparsable text falls through to 0.
            return (int) (Float.valueOf(s) * 10.0f);
        } catch (Exception e) {} // Do nothing

        return 0;
    }

    public int getMaxValue() {
        return maxInjection();
    }

    public String getIncOrDecTitle() {
        return context.getResources().getString(R.string.title_inc_or_dec_ignitionFull);
    }

    public String getIncTitle() {
        return context.getResources().getString(R.string.action_inc_ignitionFull);
    }
    public String getDecTitle() {
        return context.getResources().getString(R.string.action_dec_ignitionFull);
    }
    public String getInputTitle() {
        return context.getResources().getString(R.string.action_input_ignitionFull);
    }

	public String validate(Object value) {
        String s = null;
        // An empty string or a lone "-" counts as unfinished input and passes as valid with a null
        // result.
        if (!("".equals(value))&&!("-".equals(value))) {
            Float val = null;
            try {
                if (value instanceof Float) {
                    val = (Float)value;
                } else {
                    val = Float.valueOf(value.toString());
                }
            } catch (NumberFormatException e) {}
            
            // A null result means the value is valid. Otherwise the message shows the limits in
            // whole display units (tenths / 10).
            if (val == null || !(val * 10 >= minInjection() && val * 10 <= maxInjection())) {
                s = context.getString(R.string.message_alert_outof_injection, minInjection()/10, maxInjection()/10);
            }
        }
        return s;
    }

	public Integer colorFor(int row, int column) {
		Object val = getValueAt(row, column);
		Integer i = 0;
		try {
			// Reads the formatted cell text back into tenths, which gives 0 if parsing fails.
			i = (int)(Float.valueOf(val.toString())*10);
		} catch (Exception e) {}
		
		// Uses minInjection as the lower bound unless it is not below maxInjection, in which case
		// max is used for both bounds.
		int min = maxInjection();
		if (minInjection() < maxInjection()) {
			min = minInjection();
		}
		return ColorUtilsFirePlus.valueToARGB(maxInjection(), min, i, HUE_FOR_MIN, HUE_WIDTH);
	}
	
	public Integer activeCellColor(int row, int column) {
		Object val = getValueAt(row, column);
		int v = 0;
		try {
			v = (int)(Float.valueOf(val.toString())*10);
		} catch (NumberFormatException e) {}
		
		// Non-negative values get one color and negative values get another.
		if (v >= 0) {
			return Integer.valueOf(Color.argb(255, 0, 0x33, 0xcc));
		} else {
			return Integer.valueOf(Color.argb(255, 0xcc, 0x33, 0));
		}
	}
	
	public DrawingColor colorForY(int y) {
		// The 3D chart uses a fixed 0 to 600 color range, not the application limits. Both hue
		// constants are 240, so their order does not change the result.
		int[] a = ColorUtilsFirePlus.valueToRGBArray(MAX_INJECTION_FOR_COLOR, MIN_INJECTION_FOR_COLOR, y, HUE_WIDTH, HUE_FOR_MIN);
		return new DrawingColor(a[0] / 255.0f, a[1]/255.0f, a[2]/255.0f);
	}
	
	private Integer indexOf(int row, int column) {
		// Row-major index over the display grid, so row 2, column 5 gives 32 × 2 + 5 = 69. It is
		// null when row or column is at or past the count.
		return row < getRowCount() && column < getColumnCount() ? Integer.valueOf( getColumnCount() * row + column) : null;
	}

	@Override
	public boolean hasDwell() {
		return true;
	}

	@Override
	public String getEEpromAddress(int start) {
		// Offsets the start by 0x7000, so 0x10 gives "7010".
		return to4HexString(start + 0x7000);
	}

    protected String to4HexString(int i) {
        // The cast keeps only the low 16 bits, so the result is always four hex digits.
        short v = (short) i;
        return String.format("%1$04x", v).toUpperCase();
    }

}
