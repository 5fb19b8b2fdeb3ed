/*
 * Holds an injection adjustment map as a grid. Its rows are throttle positions from 0 to 100% in
 * steps of 5, and its columns are engine speeds from 0 to 14000 rpm in steps of 500. The class
 * serves the same grid to a table widget, a 3D chart and the device transfer code. Cells live in
 * one flat row-major list. Table rows are flipped so the top row is 100%, while device indexes use
 * 32 slots per throttle row. Each setValue tells table listeners about that cell, but the chart
 * learns of changes only through noticeChanged. Header fields travel through a DeviceDataProperty
 * buffer that is serialized in the prepare methods and parsed in the after-read and after-verify
 * methods.
 */
package com.obtevia.enigma.model;

import android.content.Context;
import android.graphics.Color;

import com.obtevia.android.event.Chart3DMOdelEvent;
import com.obtevia.android.event.Chart3DModelListener;
import com.obtevia.android.event.TableModelEvent;
import com.obtevia.android.event.TableModelListener;
import com.obtevia.android.model.Chart3DModel;
import com.obtevia.android.model.TableModel;
import com.obtevia.android.model.Validator;
import com.obtevia.android.opengl.ColorProvider;
import com.obtevia.android.opengl.DrawingColor;
import com.obtevia.android.util.ColorUtilsFirePlus;
import com.obtevia.android.widget.table.IncOrDecCellDialog;
import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.Logger;
import com.obtevia.enigma.R;
import com.obtevia.enigma.device.entity.DeviceData;
import com.obtevia.enigma.device.entity.DeviceDataProperty;
import com.obtevia.enigma.entity.DwellData;
import com.obtevia.enigma.io.AbstractInOutData;
import com.obtevia.enigma.io.InjectionData;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class InjectionDataModel extends AbstractInOutData
	implements TableModel,Chart3DModel,ColorProvider,InjectionData
	,Validator,DeviceData,IncOrDecCellDialog.ValueFilter {
	private final String LOG_TAG = InjectionDataModel.class.getSimpleName();
	
	private static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";
	private static final int HUE_FOR_MIN = 255;
	private static final int HUE_FOR_MIN_FIREPLUS = 240;
	private static final int HUE_WIDTH = 300;
	private static final int HUE_WIDTH_FIREPLUS = 240;
	
	private float UNIT_INJECTION_ON_DEVICE = 0.5f;//device stores value * 2
	/**
	 * Device rows hold 32 engine-speed slots but the grid has only 29 columns (0 to 14000 by 500),
	 * so slots 29 to 31 of each device row read as 0 and writes to them are dropped.
	 */
	private int NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE = 32;
	
	/**
	 * Flat row-major store where index = row * 29 + column and internal row 0 is 0% throttle; the
	 * constructor fills all 21 × 29 = 609 cells with 0.
	 */
	private List<Integer> values = new ArrayList<Integer>();

	static final int MIN_INJECTION_FOR_COLOR = -2500;
	static final int MAX_INJECTION_FOR_COLOR = 2500;
	
	static class ModelParams {
		public int minInjection;
		public int maxInjection;
		ModelParams(int min,int max) {
			this.minInjection = min;
			this.maxInjection = max;
		}
	}
	
	static Map<String,ModelParams> models = new HashMap<String,ModelParams>();
	static {
		models.put("0000", new ModelParams(-2500,2500));
		models.put("S000", new ModelParams(0,2500));
		models.put("Y000", new ModelParams(-2500,2500));
		models.put("Y001", new ModelParams(-2500,2500));
		models.put("Y002", new ModelParams(-2500,2500));
		models.put("Y003", new ModelParams(-2500,2500));
		models.put("YW00", new ModelParams(-2500,2500));
		models.put("H000", new ModelParams(-2500,2500));
		models.put("H001", new ModelParams(-2500,2500));
		models.put("H002", new ModelParams(-2500,2500));
		models.put("H004", new ModelParams(-2500,2500));
		models.put("H005", new ModelParams(-2500,2500));
		models.put("H006", new ModelParams(-2500,2500));
		models.put("H007", new ModelParams(-2500,2500));
		models.put("H008", new ModelParams(-2500,2500));
		models.put("HE01", new ModelParams(-7500,2500));
	}
	
	/**
	 * Header block (version, model name, data type, title, comment, saved time) that toBytes
	 * serializes for sending and fromBytes parses after receiving.
	 */
	private DeviceDataProperty dataProperties = new DeviceDataProperty();
	
	private String dataType = "ADJUST";
	
	/**
	 * A HashSet keeps each listener once, and the order in which listeners are told is not
	 * defined.
	 */
	private Set<TableModelListener> tableModelListeners = new HashSet<TableModelListener>();
	
	private Set<Chart3DModelListener> chart3DModelListeners = new HashSet<Chart3DModelListener>();
	
	private Map<Integer,DrawingColor> colorMap;
	
	private BaseApplication application;
	private Context context;
	
	/**
	 * One entry per device engine-speed slot (32), each built with speed 500 * i, so the last
	 * entries go past the 14000 rpm edge of the grid.
	 */
	private DwellData[] dwellDatas;
	
	public InjectionDataModel(Context context,BaseApplication application) {
		super();
		
		colorMap = new TreeMap<Integer,DrawingColor>();
		colorMap.put(-1500,new DrawingColor(0.0f,0.0f,1.0f));
		colorMap.put(-700,new DrawingColor(0.0f,1.0f,0.0f));
		colorMap.put(-450,new DrawingColor(0.5f,1.0f,0.0f));
		colorMap.put(-200,new DrawingColor(1.0f,1.0f,0.0f));
		colorMap.put(200,new DrawingColor(1.0f,1.0f,1.0f));
		colorMap.put(400,new DrawingColor(1.0f,0.703125f,0.0f));
		colorMap.put(600,new DrawingColor(1.0f,0.5f,0.0f));
		colorMap.put(800,new DrawingColor(1.0f,0.33203125f,0.0f));
		colorMap.put(1100,new DrawingColor(1.0f,0.25f,0.25f));
		colorMap.put(1500,new DrawingColor(1.0f,0.0f,0.0f));
		colorMap.put(Integer.MAX_VALUE,new DrawingColor(0.5f,0.0f,0.0f));
		
		this.context = context;
		this.application = application;
		
		// The grid size comes from the fixed axis ranges, and the list must be filled here before
		// any get or set indexes into it.
		for(int r = 0;r < getRowCount();r++) {
			for(int c = 0;c < getColumnCount();c++) {
				values.add(0);
			}
		}
		
		dwellDatas = new DwellData[countOfEngineSpeed()];
		for(int i = 0;i < countOfEngineSpeed();i++) {
			dwellDatas[i] = new DwellData(scaleOfEngineSpeed() * i);
		}
	}

	/**
	 * Turns physical units into grid indexes by integer division, so values between steps fall to
	 * the lower step: throttle 37 at 1200 rpm lands at row 7, column 2.
	 */
	@Override
	public void setInjection(int val,int throttlePosition,int engineSpeed) {
		setValue(val,(throttlePosition - minThrottlePosition()) / scaleOfThrottlePosition()
			,(engineSpeed - minEngineSpeed()) / scaleOfEngineSpeed());
	}

	/**
	 * Uses the same index mapping as setInjection, then reads the stored cell back through its
	 * string form and parses it as an Integer.
	 */
	@Override
	public int getInjecton(int throttlePosition, int engineSpeed) {
		return Integer.valueOf(getValue(
			(throttlePosition - minThrottlePosition()) / scaleOfThrottlePosition()
			,(engineSpeed - minEngineSpeed()) / scaleOfEngineSpeed()
			).toString());
	}

	/**
	 * Splits a device index into slot and row: index 40 gives engine slot 40 % 32 = 8 and throttle
	 * row 40 / 32 = 1, i.e. 4000 rpm at 5%. The stored value is doubled for the device, so 12 goes
	 * out as 24.
	 */
	@Override
	public int getInjectionWithIndex(int index) {
		int e = index % NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE;
		int t = index / NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE;
		if(e >= getColumnCount()) return 0;
		return Integer.valueOf(getValue(t,e).toString()) * (int)(1.0f / UNIT_INJECTION_ON_DEVICE);
	}

	/**
	 * Reverses getInjectionWithIndex: the device value is halved and setValue truncates it, so 7
	 * is stored as 3 and -7 as -3.
	 */
	@Override
	public void setInjectionWithIndex(int val,int index) {
		int e = index % NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE;
		int t = index / NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE;

		if(e < getColumnCount()) {
			setValue(val * UNIT_INJECTION_ON_DEVICE, t, e);
		}
	}

	private int countOfEngineSpeed() {
		return NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE;
	}

	private int countOfThtottlePosision() {
		return (maxThrottlePosition() - minThrottlePosition()) / scaleOfThrottlePosition()
			+ 1;
	}

	/**
	 * Counts device slots, not grid cells: 32 × 21 = 672, including the unused tail of each row.
	 */
	@Override
	public int getCount() {
		return countOfEngineSpeed() * countOfThtottlePosision();
	}

	/**
	 * The limits come from the application, so validate, adjustValue and the chart Y axis all
	 * follow whatever range it reports at that moment.
	 */
	@Override
	public int maxInjection() {
		return application.getMaxInjectionSub();
	}

	@Override
	public int minInjection() {
		return application.getMinInjectionSub();
	}

	@Override
	public int minEngineSpeed() {
		return 0;
	}

	@Override
	public int maxEngineSpeed() {
		return 14000;
	}

	@Override
	public int scaleOfEngineSpeed() {
		return 500;
	}

	@Override
	public int scaleOfThrottlePosition() {
		return 5;
	}

	@Override
	public int minThrottlePosition() {
		return 0;
	}

	@Override
	public int maxThrottlePosition() {
		return 100;
	}

	@Override
	public String getDataType() {
		return dataType;
	}

	/////////////////start implements Chart3DModel///////////////////////
	@Override
	public int getAxisXMax() {
		return maxEngineSpeed();
	}

	@Override
	public int getAxisXMin() {
		return minEngineSpeed();
	}

	@Override
	public int getAxisYMax() {
		return maxInjection();
	}

	@Override
	public int getAxisYMin() {
		return minInjection();
	}

	@Override
	public int getAxisZMax() {
		return maxThrottlePosition();
	}

	@Override
	public int getAxisZMin() {
		return minThrottlePosition();
	}

	@Override
	public int getAxisXScale() {
		return 1000;
	}

	@Override
	public int getAxisYScale() {
		return 500;
	}

	@Override
	public int getAxisZScale() {
		return 20;
	}

	@Override
	public int getAxisXScaleForValue() {
		return scaleOfEngineSpeed();
	}

	@Override
	public int getAxisZScaleForValue() {
		return scaleOfThrottlePosition();
	}

	/**
	 * The chart passes engine speed as x and throttle as z, while getInjecton takes them the other
	 * way round.
	 */
	@Override
	public int getY(int x, int z) {
		return getInjecton(z,x);
	}

	/**
	 * Shows thousands of rpm in two columns, e.g. 3500 becomes " 3".
	 */
	@Override
	public String getAxisXName(int x) {
		return String.format("%1$2d",x/1000);
	}

	@Override
	public String getAxisYName(int y) {
		return String.format("%-4d",y);
	}

	@Override
	public String getAxisZName(int z) {
		return String.format("%1$3d",z);
	}
	
	@Override
	public String getAxisXTitle() {
		return context.getResources().getString(R.string.axis_name_engine_speed);
	}

	@Override
	public String getAxisYTitle() {
		return context.getResources().getString(R.string.axis_name_injection_quantity);
	}

	@Override
	public String getAxisZTitle() {
		return context.getResources().getString(R.string.axis_name_throttle_position);
	}

	@Override
	public void addChart3DModelListener(Chart3DModelListener l) {
		chart3DModelListeners.add(l);
	}

	@Override
	public void removeChart3DModelListener(Chart3DModelListener l) {
		chart3DModelListeners.remove(l);
	}
	
	/**
	 * Builds a fresh event for each listener; table edits never call this, so callers must invoke
	 * it to refresh the chart.
	 */
	@Override
	public void noticeChanged() {
		for(Chart3DModelListener l : chart3DModelListeners) {
			l.chartModelChanged(new Chart3DMOdelEvent(this));
		}
	}		
	
	///////////////////end implements Chart3DModel//////////////////////////////

	@Override
	public Integer getValueWithIndex(int index) {
		return getInjectionWithIndex(index);
	}

	@Override
	public void setValueWithIndex(Integer val, int index) {
		setInjectionWithIndex(val,index);
	}

	/**
	 * Re-serializes the header on every call, so the slice cut by offset and count reflects the
	 * current field values.
	 */
	@Override
	public byte[] getByteValueWithOffset(int offset,int count) {
		dataProperties.toBytes();
		return dataProperties.getBytes(offset, count);
	}
	
	/**
	 * Only copies raw bytes into the buffer; afterReadingFromDevice or afterVerifyingFromDevice
	 * must run afterwards to turn them into fields.
	 */
	@Override
	public void setByteValueWithOffset(byte[] bytes,int offset,int count) {
		dataProperties.setBytes(bytes, offset, count);
	}
	
	@Override
	public Integer getDwellValueWithIndex(int index) {
		return getDwellWithIndex(index);
	}
	
	@Override
	public void setDwellValueWithIndex(Integer val,int index) {
		setDwellWithIndex(val, index);
	}
	
	@Override
	public int getByteDataCount() {
		return dataProperties.length();
	}
	
	/**
	 * Reports no dwell data to the transfer code, as hasDwell does, even though dwellDatas holds
	 * entries.
	 */
	@Override
	public int getDwellCount() {
		return 0;
	}
	
	/**
	 * Stamps the current time as the saved time, so each write carries a new timestamp.
	 */
	@Override
	public void prepareWritingToDevice() {
		dataProperties.version			= getVersion();
		dataProperties.modelName	= getModelName();
		dataProperties.dataType		= getDataType();
		dataProperties.title				= getTitle();
		dataProperties.comment			= getComment();
		dataProperties.savedTime		= nowDateString();
		
		dataProperties.toBytes();
	}
	
	/**
	 * Matches the write path except that the saved time comes from the model instead of now, so
	 * the serialized header equals what the model holds.
	 */
	@Override
	public void prepareVerifyingToDevice() {
		dataProperties.version			= getVersion();
		dataProperties.modelName	= getModelName();
		dataProperties.dataType		= getDataType();
		dataProperties.title				= getTitle();
		dataProperties.comment			= getComment();
		dataProperties.savedTime		= getSavedTime();
		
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
	

	/**
	 * Parses the bytes read back and compares each header field with the model in turn; the first
	 * mismatch is logged and the check returns false.
	 */
	@Override
	public boolean afterVerifyingFromDevice() {
		dataProperties.fromBytes();
		if(!getVersion().equals(dataProperties.version)) {
			Logger.e(LOG_TAG, "Version get = " + getVersion() + " receive = " + dataProperties.version);
			return false;
		}
		if(!getModelName().equals(dataProperties.modelName)) {
			Logger.e(LOG_TAG, "modelName get = " + getModelName() + " receive = " + dataProperties.modelName);
			return false;
		}
		if(!getDataType().equals(dataProperties.dataType)) {
			Logger.e(LOG_TAG, "DataType get = " + getDataType() + " receive = " + dataProperties.dataType);
			return false;
		}
		if(!getTitle().equals(dataProperties.title)) {
			Logger.e(LOG_TAG, "Title get = " + getTitle() + " receive = " + dataProperties.title);
			return false;
		}
		if(!getComment().equals(dataProperties.comment)) {
			Logger.e(LOG_TAG, "Comment get = " + getComment() + " receive = " + dataProperties.comment);
			return false;
		}
		if(!getSavedTime().equals(dataProperties.savedTime)) {
			Logger.e(LOG_TAG, "SavedTime get = " + getSavedTime() + " receive = " + dataProperties.savedTime);
			return false;
		}
		return true;
	}

	@Override
	public String getDeviceSavedTime() {
		return dataProperties.savedTime;
	}

	/**
	 * (14000 - 0) / 500 + 1 = 29 columns; getRowCount gives (100 - 0) / 5 + 1 = 21 rows.
	 */
	@Override
	public int getColumnCount() {
		return (maxEngineSpeed() - minEngineSpeed()) / scaleOfEngineSpeed() + 1;
	}

	@Override
	public int getRowCount() {
		return (maxThrottlePosition() - minThrottlePosition()) / scaleOfThrottlePosition() + 1;
	}

	/**
	 * Table rows run top-down from 100%, so display row 0 maps to internal row 20 and display row
	 * 20 maps to internal row 0.
	 */
	@Override
	public Object getValueAt(int row, int column) {
		return getValue(getRowCount() - row - 1,column);
	}

	@Override
	public void setValueAt(Object value, int row, int column) {
		setValue(value,getRowCount() - row - 1,column);		
	}

	/**
	 * Clamps to the application's injection range, e.g. 3000 becomes 2500 when the maximum is
	 * 2500; text that does not parse is returned unchanged.
	 */
	@Override
	public Object adjustValue(Object value,int rowIndex,int columnIndex) {
		try {
			Integer i = Integer.valueOf(value.toString());
			if(i > maxInjection()) {
				value = maxInjection();
			} else if(i < minInjection()) {
				value = minInjection();
			}
		} catch(Exception ex) {
			
		}
		return value;
	}
	
	@Override
	public Object getColumnName(int column) {
		return "" + (minEngineSpeed() + scaleOfEngineSpeed() * column);
	}

	/**
	 * Display row 0 is labelled 5 × 20 = "100%" and display row 20 is labelled "0%", matching the
	 * flip in getValueAt.
	 */
	@Override
	public Object getRowName(int row) {
		return scaleOfThrottlePosition() * (getRowCount() - row - 1) + "%";
	}
	
	@Override
	public Object getColumnHeaderName() {
		return "TPS";
	}

	@Override
	public Object getRowHeaderName() {
		return "rpm";
	}
	
	@Override
	public boolean hasRowHeader() {
		return true;
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return true;
	}

	@Override
	public void addTableModelListener(TableModelListener l) {
		tableModelListeners.add(l);
	}

	@Override
	public void removeTableModelListener(TableModelListener l) {
		tableModelListeners.remove(l);		
	}
	
	/**
	 * Flat internal index of the cell highlighted as the live operating point, or null when none
	 * is set.
	 */
	private Integer runningPosition;
	
	/**
	 * Flips the display row back to an internal row before comparing flat indexes with
	 * runningPosition.
	 */
	@Override
	public boolean isRunningAt(int row,int column) {
		Logger.v(LOG_TAG,"isRunningAt row/column/runnningPos - "
			+ row + "/" + column 
			+ "/" + runningPosition + "/");
		if(runningPosition != null) {
			int index = indexOf(getRowCount() - row - 1, column);
			Logger.v(LOG_TAG,"isRunningAt row/column/runnningPos/index - "
					+ row + "/" + column 
					+ "/" + runningPosition + "/" + index);
			return index == runningPosition;
		}
		return false;
	}

	/**
	 * Empty text and a lone minus sign pass so a user can still be typing. Anything else must
	 * parse and lie within the injection range, or the range message is returned; null means
	 * valid.
	 */
	@Override
	public String validate(Object value) {
		if(!"".equals(value) && !"-".equals(value)) {
			Integer val = null;
			try {
				if(value instanceof Integer) {			
					val = (Integer)value;
				} else {
					val = Integer.valueOf(value.toString());
				}
			} catch(NumberFormatException ex) {
				
			}
			
			if(val == null || val < minInjection() || val > maxInjection())
				return context.getString(R.string.message_alert_outof_injection
					,minInjection(),maxInjection());
		}
		
		return null;
	}

	/**
	 * Unparsable cells are coloured as 0; the colour range comes from the application and is
	 * passed with the maximum first.
	 */
	@Override
	public Integer colorFor(int row, int column) {
		Object val = getValueAt(row, column);
		Integer i = 0;
		try {
			i = Integer.valueOf(val.toString());
		} catch(Exception ex) {
			
		}
		int min = application.getMinInjectionSubForColor();
		int max = application.getMaxInjectionSubForColor();
		return ColorUtilsFirePlus.valueToARGB(max,min, i
				,HUE_WIDTH_FIREPLUS,HUE_FOR_MIN_FIREPLUS);
	}
	
	/**
	 * Only the sign matters: zero and positive values get a blue highlight, negative values a
	 * red-orange one.
	 */
	@Override
	public Integer activeCellColor(int row,int column) {
		Object val = getValueAt(row, column);
		int v = 0;
		try {
			v = Integer.valueOf(val.toString());
		} catch(NumberFormatException ex) {
			
		}
		if(v >= 0) {
			return Integer.valueOf(Color.argb(0xff,0x00,0x33,0xcc));
		} else {
			return Integer.valueOf(Color.argb(0xff,0xcc,0x33,0x00));	
		}
	}
	
	/**
	 * The helper returns 0 to 255 channels, which are scaled to the 0 to 1 floats DrawingColor
	 * takes.
	 */
	@Override
	public DrawingColor colorForY(int y) {
		int min = application.getMinInjectionSubForColor();
		int max = application.getMaxInjectionSubForColor();
		int[] a = ColorUtilsFirePlus.valueToRGBArray(max
			,min, y
			,HUE_WIDTH_FIREPLUS,HUE_FOR_MIN_FIREPLUS);
		return new DrawingColor(a[0] / 255.0f
			,a[1] / 255.0f
			,a[2] / 255.0f);
	}

	/**
	 * Checks only upper bounds, returning null for cells outside the grid, which getValue turns
	 * into an empty string and setValue ignores. Row 2, column 3 gives 2 × 29 + 3 = 61.
	 */
	private Integer indexOf(int row, int column) {
		if(row >= getRowCount() || column >= getColumnCount()) return null;
		return getColumnCount() * row + column;
	}
	
	public Object getValue(int row, int column) {
		Integer index = indexOf(row, column);
		if(index == null) return "";
		Logger.v(LOG_TAG,"get value  = " + values.get(index) + " at row/column = " + row 
			+ "/" + column + ",index = " + index);
		return values.get(index);
	}

	/**
	 * Parses the value as a float and truncates it, so "12.7" stores 12 and text that does not
	 * parse stores 0; listeners hear after the list is updated.
	 */
	public void setValue(Object value, int row, int column) {
		Integer index = indexOf(row, column);
		if(index == null) return;
		Integer v = 0;
		try {
			v = Float.valueOf(value.toString()).intValue();
		} catch(Exception ex) {
			
		}
		values.set(index, v);
		// Every listener is told about each single-cell write, by its display row.
		for(TableModelListener l : tableModelListeners) {
			l.tableChanged(new TableModelEvent(this, getRowCount() - row - 1, column));
		}
	}

	@Override
	public String toDisplayValue(int intval) {
		return String.valueOf(intval);
	}

	/**
	 * Text that does not parse becomes 0 instead of throwing.
	 */
	@Override
	public int fromDisplayValue(String s) {
		int i = 0;
		try {
			i = Integer.valueOf(s);
		} catch(Exception ex) {
			
		}
		return i;
	}

	@Override
	public int getMaxValue() {
		return maxInjection();
	}

	@Override
	public String getIncOrDecTitle() {
		return "";
	}

	@Override
	public String getIncTitle() {
		return "";
	}

	@Override
	public String getDecTitle() {
		return "";
	}

	@Override
	public String getInputTitle() {
		return "";
	}

	/**
	 * Takes engine speed first, then throttle: 2000 rpm at 10% gives row 2, column 4, index 62.
	 */
	public int indexWithEngnieSpeedAndTPS(int engineSpeed,int throttlePosition) {
		int row = (throttlePosition - minThrottlePosition())
			/ scaleOfThrottlePosition();
		int column = (engineSpeed - minEngineSpeed())
			/ scaleOfEngineSpeed();
		
		return indexOf(row,column);
	}
	
	/**
	 * Speeds past the last column clamp to column 28, so 15000 rpm maps like 14000.
	 */
	public int columnWithEngineSpeed(int engineSpeed) {
		int column = (engineSpeed - minEngineSpeed())
			/ scaleOfEngineSpeed();
		int maxColumn = this.getColumnCount();
		if(column >= maxColumn) column = maxColumn - 1;
		return column;
	}
	
	/**
	 * Does no clamping, so throttle above 100 gives row 21 or more, which indexOf treats as
	 * outside the grid.
	 */
	public int rowWithThrottlePosition(int throttlePosition) {
		int row = (throttlePosition - minThrottlePosition())
			/ scaleOfThrottlePosition();
		return row;
	}
	
	/**
	 * Tracks the live operating point: 37% at 15000 rpm becomes row 7, column 28, index 231.
	 */
	public void setRunningAt(int throttlePosition,int engineSpeed) {
		int column = columnWithEngineSpeed(engineSpeed);
		int row = rowWithThrottlePosition(throttlePosition);
		
		int position = indexOf(row,column);
		
		// Repeating the same cell sends no events, so a steady operating point does not repaint
		// the table.
		if(runningPosition != null && position == runningPosition) {
			//same position
			return;
		}
		// Decodes the previous cell from its flat index before runningPosition is overwritten;
		// when none was set, r and c stay at internal cell 0,0.
		int r = 0,c = 0;
		if(runningPosition != null) {
			r = runningPosition / this.getColumnCount();
			c = runningPosition % this.getColumnCount();
		}
		
		runningPosition = position;
		Logger.v(LOG_TAG,"setRunningAt row/column/index = " 
			+ runningPosition + "/" + row + "/" + column);
		// Sends each listener one event for the new cell and one for the previous cell, so the old
		// highlight is redrawn too.
		for(TableModelListener l : tableModelListeners) {
			l.tableChanged(new TableModelEvent(this,getRowCount() - row - 1,column));
			
			if(runningPosition != null) {
				l.tableChanged(new TableModelEvent(this
					,getRowCount() - r - 1,c));
			}
		}
		
	}
	
	/**
	 * Nulls the marker before listeners hear about the cell, so an isRunningAt call made during
	 * the repaint already returns false.
	 */
	public void clearRunning() {
		if(runningPosition != null) {
			int r = runningPosition / this.getColumnCount();
			int c = runningPosition % this.getColumnCount();
			runningPosition = null;
			for(TableModelListener l : tableModelListeners) {
				l.tableChanged(new TableModelEvent(this,getRowCount() - r - 1,c));
			}
		}
	}
	
	protected String nowDateString() {
		return formatDate(new Date());
	}
	
	/**
	 * Creates a new SimpleDateFormat per call so instances of that non-thread-safe class are never
	 * shared; it uses the default locale and time zone.
	 */
	private String formatDate(Date date) {
		DateFormat format = new SimpleDateFormat(DATE_FORMAT);
		return format.format(date);
	}

	public DwellData[] getDwellDatas() {
		return dwellDatas;
	}
	
	/**
	 * Device slots 29 to 31 have no grid column and read as 0.
	 */
	@Override
	public int getDwellWithIndex(int index) {
		return index >= getColumnCount() ? 0 : dwellDatas[index].percent;
	}

	@Override
	public void setDwellWithIndex(int val,int index) {
		if(index < getColumnCount()) {
			dwellDatas[index].percent = val;
		}
	}
	
	@Override
	public boolean hasDwell() {
		return false;
	}

	/**
	 * Builds the address as start plus 0x2800 in four upper-case hex digits, e.g. start 0x10 gives
	 * "2810".
	 */
	@Override
	public String getEEpromAddress(int start) {
		return to4HexString(start + 0x2800);
	}
	
	/**
	 * The cast to short keeps the low 16 bits, so 0x12345 prints as "2345", and a negative short
	 * is printed as its unsigned 16-bit pattern.
	 */
	protected String to4HexString(int i) {
		short v = (short)i;
		return String.format("%1$04x",v).toUpperCase();
	}
}
