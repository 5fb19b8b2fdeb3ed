/*
 * Models an injection table of 64 engine-speed columns (0 to 15750 rpm in 250 rpm steps) by 21
 * throttle rows (0 to 100% in 5% steps) for a grid editor, a 3D chart and device transfer. Linear
 * indices are split into two 32-column halves, so both halves fit in the 21 throttle rows. Values
 * are doubled when read by index and halved when written. A DeviceDataProperty holds a header with
 * version, model name, data type, title, comment and saved time. The header is encoded before its
 * bytes are read out and decoded after bytes are stored, and verification compares the decoded
 * header with the current values.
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

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class InjectionSubDataModel extends InjectionDataModel {
	
	private static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";

	private final String LOG_TAG = "InjectionSubDataModel";
	/**
	 * Also used halved (32) to split a linear index into a column within its half.
	 */
	private int NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE = 64;
	/**
	 * Index reads multiply by (int)(1/0.5f) = 2 and index writes multiply by 0.5f, so index values
	 * are twice the table values.
	 */
	private float UNIT_INJECTION_ON_DEVICE = 0.5f;
	/**
	 * Rows per half: an index whose quotient by 32 reaches 21 falls in the second half of the
	 * columns.
	 */
	private int NUM_THOROTTLE_PER_COLUMN_ON_DEVICE = 21;
	private BaseApplication application;
	private Context context;
	private List<Integer> values = new ArrayList<Integer>();
	private DeviceDataProperty dataProperties = new DeviceDataProperty(); 
	private Integer runningPosition;
	private String dataType="ADJUST";
	private Set<TableModelListener> tableModelListeners = new HashSet<TableModelListener>();
	private Set<Chart3DModelListener> chart3DModelListeners = new HashSet<Chart3DModelListener>();
	private static final int HUE_WIDTH = 240;
	private static final int HUE_FOR_MIN = 240;
	

	public InjectionSubDataModel(Context context, BaseApplication application) {
		super(context, application);
		this.application = application;
		this.context = context;
	}
	
	private int countOfEngineSpeed() {
		return NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE;
	}
	
	private int countOfThtottlePosision() {
		// (100 - 0) / 5 + 1 = 21 throttle rows.
		return (maxThrottlePosition() - minThrottlePosition())/scaleOfThrottlePosition() + 1;
	}
	
	public int getCount() {
		// 64 * 21 = 1344 linear indices.
		return countOfEngineSpeed() * countOfThtottlePosision();
	}
	
	public int maxInjection() {
		return application.getMaxInjectionSub();
	}
	
	public int minInjection() {
		return application.getMinInjectionSub();
	}
	
	public int minEngineSpeed() {
		return 0; //rpm
	}
	
	public int maxEngineSpeed() {
		// 15750 rpm starts the last column, so 16000 rpm itself has no column.
		return 16000 - scaleOfEngineSpeed();  //rpm
	}
	
	public int scaleOfEngineSpeed() {
		return 250;
	}
	
	public int scaleOfThrottlePosition() {
		return 5; //%
	}
	
	public int minThrottlePosition() {
		return 0; //%
	}
	
	public int maxThrottlePosition() {
		return 100;//%
	}
	

	public String getDataType(){
		return dataType;
	}
	public int getAxisXMax() {
		return maxEngineSpeed();
	}
	
	public int getAxisXMin() {
		return  minEngineSpeed();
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
		return 500;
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
		// Passes throttle (z) first, then engine speed (x).
		return getInjecton(z, x);
	}
	

	public String getAxisXName(int x) {
		// Labels in thousands of rpm, right-aligned to two characters, so 15750 gives "15".
		return String.format("%1$2d", x/1000);
	}
	
	public String getAxisYName(int y) {
		return String.format("%-4d", y);
	}
	
	public String getAxisZName(int z) {
		return String.format("%1$3d", z);
	}
	
	public String getAxisXTitle() {
		return context.getResources().getString(R.string.axis_name_engine_speed);
	}
	
	public String getAxisYTitle() {
		return context.getResources().getString(R.string.axis_name_injection_quantity);
	}
	
	public String getAxisZTitle() {
		return context.getResources().getString(R.string.axis_name_throttle_position);
	}
	
	public void addChart3DModelListener(Chart3DModelListener listener) {
		chart3DModelListeners.add(listener);
	}
	
	public void removeChart3DModelListener(Chart3DModelListener listener) {
		chart3DModelListeners.remove(listener);
	}
	
	/**
	 * Builds a new event for each listener; the set ignores duplicate listeners and has no fixed
	 * notification order.
	 */
	public void noticeChanged() {
		Iterator<Chart3DModelListener> iter = chart3DModelListeners.iterator();
		while(iter.hasNext()) {
			iter.next().chartModelChanged(new Chart3DMOdelEvent(this));
		}
	}
	
	public int getInjectionWithIndex(int index) {
		// Device data is laid out as two halves of the engine-speed range, one after the other
		int column = index % (NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE/2);
		int row = index / (NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE/2);
		// Example: index 700 gives column 700 % 32 = 28 and row 21, which becomes column 60, row
		// 0.
		if( row >= NUM_THOROTTLE_PER_COLUMN_ON_DEVICE) {
			 column = column + NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE/2;
			 row = row - NUM_THOROTTLE_PER_COLUMN_ON_DEVICE;
		}

		// With 64 columns the highest mapped column is 63, so with these constants this guard only
		// protects against larger counts.
		if( column >= getColumnCount()) {
			return 0;
		}

		// Cell text is parsed as an integer and doubled, so a stored 150 reads as 300. A
		// non-integer cell throws NumberFormatException.
		return Integer.valueOf(getValue(row, column).toString()) * (int)(1/UNIT_INJECTION_ON_DEVICE);
	}

	@Override
	public Integer getValueWithIndex(int index) {
		return getInjectionWithIndex(index);
	}
	
	public void setInjectionWithIndex(int val, int index) {
		
		// Uses the same mapping as getInjectionWithIndex, so a read and a write at one index reach
		// the same cell.
		int column = index % (NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE/2);
		int row = index / (NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE/2);
		if( row >= NUM_THOROTTLE_PER_COLUMN_ON_DEVICE) {
			 column = column + NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE/2;
			 row = row - NUM_THOROTTLE_PER_COLUMN_ON_DEVICE;
		}

		if( column >= getColumnCount()) {
			return;
		}

		// Halves the value, so 300 is stored as 150.0f.
		setValue((val * UNIT_INJECTION_ON_DEVICE), row, column);
	}

	@Override
	public void setValueWithIndex(Integer val, int index) {
		setInjectionWithIndex(val, index);
		
	}

	@Override
	public byte[] getByteValueWithOffset(int offset, int count) {
		// Re-encodes the header fields before slicing, so the bytes reflect the current field
		// values.
		dataProperties.toBytes();
		return dataProperties.getBytes(offset, count);
	}

	@Override
	public void setByteValueWithOffset(byte[] bytes, int offset, int count) {
		// Only stores raw bytes; afterReadingFromDevice must run afterward to decode them into
		// fields.
		dataProperties.setBytes(bytes, offset, count);
	}

	@Override
	public int getByteDataCount() {
		return dataProperties.length();
	}

	@Override
	public void prepareWritingToDevice() {
		dataProperties.version = getVersion();
		dataProperties.modelName = getModelName();
		dataProperties.dataType = getDataType();
		dataProperties.title = getTitle();
		dataProperties.comment = getComment();
		// A write stamps the current time. Verification reuses the stored saved time, so its
		// encoded header matches the header that was written.
		dataProperties.savedTime = nowDateString();
		dataProperties.toBytes();
	}

	@Override
	public void prepareVerifyingToDevice() {
		dataProperties.version = getVersion();
		dataProperties.modelName = getModelName();
		dataProperties.dataType = getDataType();
		dataProperties.title = getTitle();
		dataProperties.comment = getComment();
		dataProperties.savedTime = getSavedTime();
		dataProperties.toBytes();
	}

	@Override
	public void afterReadingFromDevice() {
		dataProperties.fromBytes();
		setVersion(dataProperties.version);
		setModelName(dataProperties.modelName);
		setDataType(dataProperties.dataType);
		setTitle(dataProperties.title);
		setComment(dataProperties.comment);
		setSavedTime(dataProperties.savedTime);
	}
	
	@Override
	public boolean afterVerifyingFromDevice() {
		dataProperties.fromBytes();
		// Fields are checked in a fixed order, and the first mismatch is logged and ends the check
		// with false.
		if( ! getVersion().equals(dataProperties.version))
		{
			Logger.e(LOG_TAG, "Version get = " + getVersion()+ " receive = " + dataProperties.version);
			return false;
		}
		
		if( ! getModelName().equals(dataProperties.modelName))
		{
			Logger.e(LOG_TAG, "modelName get = " + getModelName() + " receive = " + dataProperties.modelName);
			return false;
		}
		
		if( ! getDataType().equals(dataProperties.dataType))
		{
			Logger.e(LOG_TAG, "DataType get = " + getDataType() + " receive = " +dataProperties.dataType);
			return false;
		}
		
		if( ! getTitle().equals(dataProperties.title))
		{
			Logger.e(LOG_TAG, "Title get = " + getTitle() + " receive = " + dataProperties.title);
			return false;
		}
		
		if( ! getComment().equals(dataProperties.comment))
		{
			Logger.e(LOG_TAG, "Comment get = " + getComment() + " receive = " + dataProperties.comment);
			return false;
		}
		
		if( ! getSavedTime().equals(dataProperties.savedTime))
		{
			Logger.e(LOG_TAG, "SavedTime get = " + getSavedTime() + " receive = " + dataProperties.savedTime);
			return false;
		}
		
		return true;
	}

	@Override
	public String getDeviceSavedTime() {
		return dataProperties.savedTime;
	}
	
	public int getColumnCount() {
		// (15750 - 0) / 250 + 1 = 64 columns.
		return (maxEngineSpeed() - minEngineSpeed())/scaleOfEngineSpeed() + 1;
	}
	
	public int getRowCount() {
		return (maxThrottlePosition() - minThrottlePosition())/scaleOfThrottlePosition() + 1;
	}
	
	/**
	 * Clamps numeric input to the range minInjection to maxInjection. It returns the bound as an
	 * Integer when clipped and the original object otherwise, and returns input that fails to
	 * parse unchanged. The row and column arguments are ignored.
	 */
	public Object adjustValue(Object aValue, int rowIndex, int columnIndex) {
		Object value = aValue;
		try {
			Integer injection = Integer.valueOf(aValue.toString());
			if(injection > maxInjection())
				value = maxInjection();
			else if(injection < minInjection())
				value = minInjection();
			else
				value = aValue;
		} catch(Exception e) {
		}
		
		return value;
	}


	
	public Object getColumnName(int columnIndex) {
		// Column 3 gives 0 + 3 * 250 = "750".
		return "" + (minEngineSpeed() + columnIndex * scaleOfEngineSpeed());
	}

	
	public Object getRowName(int rowIndex) {
		// Rows are listed from high throttle down: row 0 is "100%" and row 20 is "0%".
		return "" + ((getRowCount() - rowIndex -1) * scaleOfThrottlePosition()) + "%";
	}

	
	public Object getColumnHeaderName() {
		return "TPS";
	}

	
	public Object getRowHeaderName() {
		return "rpm";
	}
	
	public Integer colorFor(int rowIndex, int columnIndex) {
		Object value = getValueAt(rowIndex, columnIndex);
		Integer intValue = 0;
		try{
			intValue = Integer.valueOf(value.toString());
		}catch(Exception e) {
			
		}
		// Passes 2500 as the upper bound and minInjection capped at 2500 as the lower bound; a
		// cell that cannot be parsed is colored as 0.
		return ColorUtilsFirePlus.valueToARGB(2500, minInjection()<2500?minInjection():2500, intValue, HUE_WIDTH, HUE_FOR_MIN);

	}
	
	public Integer activeCellColor(int rowIndex, int columnIndex) {
		Object value = getValueAt(rowIndex, columnIndex);
		int intval = 0;
		try	{
			intval = Integer.valueOf(value.toString());
		}catch(NumberFormatException e) {}
		
		// Zero and positive values, including cells that fail integer parsing, get the blue tone;
		// negative values get the red tone.
		if(intval >= 0) {
			return Color.argb(255, 0, 51, 204);
		} else { 
			return Color.argb(255, 204, 51, 0);
		}
	}
	
	public DrawingColor colorForY(int value) {
		int RGB[] = ColorUtilsFirePlus.valueToRGBArray(maxInjection(), minInjection(), value, HUE_WIDTH, HUE_FOR_MIN);
		// Scales the 0..255 channels to 0..1 floats.
		return new DrawingColor(RGB[0] / 255.0f, RGB[1]  / 255.0f, RGB[2] / 255.0f);
	}

	@Override
	public String getEEpromAddress(int index) {
		// Indices below 2048 start at 0x2800, so index 10 gives "280A". From 2048 on they start
		// again at 0x6800, so index 2048 gives "6800".
		if(index < 2048)
			return to4HexString(index + 0x2800);
		else
			return to4HexString(index + 0x6800 - 2048);
	}

	@Override
	protected String to4HexString(int i) {
		// The short cast keeps the low 16 bits, which Formatter prints unsigned, so the result is
		// always four uppercase hex digits.
		short _i = (short)i;
		return String.format("%1$04x", _i).toUpperCase();
	}
}
