/*
 * Models an ignition adjustment table as a grid of engine-speed columns by throttle-position rows,
 * holding integer tenths and showing them as one-decimal strings. It maps a flat device index (32
 * slots per row) to grid cells, supplies axis ranges, labels and colors for a 3D chart, and scales
 * colors between limits taken from the application. Device transfer runs through one
 * DeviceDataProperty: a prepare method fills the header fields and serializes them before bytes
 * are read out, and after bytes come back, fromBytes is called before the header is copied into
 * the model or compared with it.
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

public class IgnitionSubDataModel extends InjectionDataModel {

	final static int MIN_INJECTION_FOR_COLOR = -300;
	final static int MAX_INJECTION_FOR_COLOR = 300;

	/**
	 * Passed as the hue arguments to ColorUtilsFirePlus by both colorFor and colorForY, so table
	 * cells and chart points use the same color scale.
	 */
	private final static int HUE_FOR_MIN = 240;
	private final static int HUE_WIDTH = 240;

	/**
	 * Rounds to 4 significant digits before getValueAt formats to one decimal place.
	 */
	MathContext _mathContext = new MathContext(4, RoundingMode.HALF_EVEN);;
	DecimalFormat _format = new DecimalFormat("###0.0");
	BigDecimal ten = new BigDecimal("10.0");
	private static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";

	private final String LOG_TAG = "IgnitionSubDataModel";

	private Context context;
	private BaseApplication application;

	/**
	 * Row stride of the flat device index; it equals getColumnCount, which is (15500 - 0) / 500 +
	 * 1 = 32.
	 */
	private int NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE = 32;

	/**
	 * Multiplier between device and model values; at 1 the index accessors pass values through
	 * unchanged, since (int)(1 / 1) is 1.
	 */
	private float UNIT_INJECTION_ON_DEVICE = 1;

	private Integer runningPosition;

	private DeviceDataProperty dataProperties = new DeviceDataProperty();

	private String dataType = "IGNITION ADJUST";

	private Set<TableModelListener> tableModelListeners = new HashSet<TableModelListener>();
	private Set<Chart3DModelListener> chart3DModelListeners = new HashSet<Chart3DModelListener>();

	public IgnitionSubDataModel(Context context, BaseApplication application) {
		super(context, application);
		this.context = context;
		this.application = application;
	}

	private int countOfEngineSpeed() {
		return NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE;
	}

	/**
	 * With the fixed limits, (100 - 0) / 5 + 1 gives 21 throttle rows.
	 */
	private int countOfThtottlePosision() {
		return (maxThrottlePosition() - minThrottlePosition())
				/ scaleOfThrottlePosition() + 1;
	}

	/**
	 * 32 speed slots times 21 rows gives 672 cells.
	 */
	public int getCount() {
		return countOfEngineSpeed() * countOfThtottlePosision();
	}

	public int maxInjection() {
		return application.getMaxIgnitionSub();
	}

	public int minInjection() {
		return application.getMinIgnitionSub();
	}

	public int minEngineSpeed() {
		return 0;
	}

	/**
	 * The top column is one step below 16000, so the last column header reads 15500.
	 */
	public int maxEngineSpeed() {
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

	/**
	 * Throttle position (z) is passed first and engine speed (x) second.
	 */
	public int getY(int x, int z) {
		return getInjecton(z, x);
	}

	/**
	 * Integer division gives whole thousands, for example 15500 shows as "15".
	 */
	public String getAxisXName(int x) {
		return String.format("%1$2d", x / 1000);
	}

	public String getAxisYName(int y) {
		// y is in tenths; e.g. y = 25 shows as "2.5".
		return String.format("%1$-3.1f", y / 10.0f);
	}

	public String getAxisZName(int z) {
		return String.format("%1$3d", z);
	}

	public String getAxisXTitle() {
		return context.getResources().getString(R.string.axis_name_engine_speed);
	}

	public String getAxisYTitle() {
		return context.getResources().getString(R.string.axis_name_ignition_adjust_quantity);
	}

	public String getAxisZTitle() {
		return context.getResources().getString(R.string.axis_name_throttle_position);
	}

	public void addChart3DModelListener(Chart3DModelListener listener) {
		this.chart3DModelListeners.add(listener);
	}

	public void removeChart3DModelListener(Chart3DModelListener listener) {
		this.chart3DModelListeners.remove(listener);

	}

	/**
	 * A new event is made for each listener, in HashSet order; a listener that adds or removes
	 * listeners inside chartModelChanged would make this fail-fast iterator throw
	 * ConcurrentModificationException.
	 */
	public void noticeChanged() {
		Iterator<Chart3DModelListener> iter = this.chart3DModelListeners
				.iterator();
		while (iter.hasNext()) {
			iter.next()
					.chartModelChanged(new Chart3DMOdelEvent(this));

		}
	}

	/**
	 * Splits a flat index into speed slot e and throttle row t, for example index 70 gives e = 6
	 * and t = 2; a slot at or past the column count reads as 0.
	 */
	public int getInjectionWithIndex(int index) {
		int e = index % NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE;
		int t = index / NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE;
		return (e >= getColumnCount() ? 0 : Integer.valueOf(getValue(t, e).toString())*(int)(1/UNIT_INJECTION_ON_DEVICE));
	}


	public Integer getValueWithIndex(int index) {
		return getInjectionWithIndex(index);
	}

	public void setValueWithIndex(Integer val, int index) {
		setInjectionWithIndex(val, index);
	}

	/**
	 * Uses the same split as getInjectionWithIndex; a slot past the column count is ignored
	 * without any error.
	 */
	public void setInjectionWithIndex(int val, int index) {
		int e = index % NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE;
		int t = index / NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE;
		if (e < getColumnCount()) {
			setValue(val * UNIT_INJECTION_ON_DEVICE, t, e);
		}
	}

	/**
	 * Serializing first makes the returned slice reflect the header fields as they stand now.
	 */
	public byte[] getByteValueWithOffset(int offset, int count) {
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

	/**
	 * Stamps the current time as the saved time, so each write carries a new timestamp.
	 */
	public void prepareWritingToDevice() {
		dataProperties.version = getVersion();
		dataProperties.modelName = getModelName();
		dataProperties.dataType = getDataType();
		dataProperties.title = getTitle();
		dataProperties.comment = getComment();
		dataProperties.savedTime = nowDateString();
		dataProperties.toBytes();
	}

	/**
	 * Reuses the stored saved time instead of the current time, so the serialized header can match
	 * what was written before.
	 */
	public void prepareVerifyingToDevice() {
		dataProperties.version = getVersion();
		dataProperties.modelName = getModelName();
		dataProperties.dataType = getDataType();
		dataProperties.title = getTitle();
		dataProperties.comment = getComment();
		dataProperties.savedTime = getSavedTime();
		dataProperties.toBytes();
	}

	/**
	 * fromBytes has to run before the getters on dataProperties hold the received values.
	 */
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
	 * Compares version, model name, data type, title, comment and saved time in that order, logs
	 * the first mismatch and returns false; it returns true only when all six match.
	 */
	public boolean afterVerifyingFromDevice() {
		dataProperties.fromBytes();

		if (!getVersion().equals(dataProperties.version)) {
			Logger.e(LOG_TAG, "Version get = " + getVersion() + " receive = "
					+ dataProperties.version);
		} else {
			if (!getModelName().equals(dataProperties.modelName)) {
				Logger.e(LOG_TAG,
						"modelName get = " + getModelName() + " receive = "
								+ dataProperties.modelName);
			} else {
				if (!getDataType().equals(dataProperties.dataType)) {
					Logger.e(LOG_TAG,
							"DataType get = " + getDataType()
									+ " receive = " + dataProperties.dataType);
				} else {
					if (!getTitle().equals(dataProperties.title)) {
						Logger.e(LOG_TAG,
								"Title get = " + getTitle() + " receive = "
										+ dataProperties.title);
					} else {
						if (!getComment().equals(dataProperties.comment)) {
							Logger.e(LOG_TAG,
									"Comment get = " + getComment()
											+ " receive = "
											+ dataProperties.comment);
						} else {
							if (!getSavedTime()
									.equals(dataProperties.savedTime)) {
								Logger.e(LOG_TAG,
										"SavedTime get = " + getSavedTime()
												+ " receive = "
												+ dataProperties.savedTime);
							} else {
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}

	public String getDeviceSavedTime() {
		return dataProperties.savedTime;
	}


	@Override
	public int getColumnCount() {
		return (maxEngineSpeed() - minEngineSpeed()) / scaleOfEngineSpeed() + 1;
	}

	@Override
	public int getRowCount() {
		return (maxThrottlePosition() - minThrottlePosition())
		/ scaleOfThrottlePosition() + 1;
	}


	/**
	 * Scales the input to tenths and clamps it, for example "40.0" becomes 400, and with a maximum
	 * of 300 the result is the Integer 30; text that cannot be parsed is returned unchanged.
	 */
	public Object adjustValue(Object value, int rowIndex, int columnIndex) {
		try {
			int i = (int) (Float.valueOf(value.toString()) * 10);
			if (i > maxInjection()) {
				value = maxInjection() / 10;
			} else if (i < minInjection()) {
				value = minInjection() / 10;
			}
		} catch (Exception e) {
		}
		return value;
	}

	@Override
	public Object getColumnName(int column) {
		return (minEngineSpeed() + scaleOfEngineSpeed() * column) + "";
	}

	public Object getRowName(int row) {
		// Labels run top-down, so row 0 shows "100%" (5 × (21 − 0 − 1)) and row 20 shows "0%".
		return ((scaleOfThrottlePosition() * (getRowCount() - row - 1)) + "%");
	}

	public Object getColumnHeaderName() {
		return "TPS";
	}

	public Object getRowHeaderName() {
		return "rpm";
	}

	@Override
	public Object getValueAt(int row, int column) {
		// rows are displayed top-down while stored bottom-up; values are kept in tenths
		Integer val = (Integer) getValue(getRowCount() - row - 1, column);
		float v = val.floatValue() / 10;
		// For example, a stored 25 becomes 2.5f, which is formatted as "2.5".
		BigDecimal decimal = new BigDecimal(v, _mathContext);
		return _format.format(decimal);
	}

	public void setValueAt(Object value, int row, int column) {
		// The cast truncates toward zero, so "-1.25" becomes -12.5 and is stored as -12.
		int v = (int) (Float.valueOf(value.toString()) * 10);
		setValue(v, getRowCount() - row - 1, column);
	}

	@Override
	public String toDisplayValue(int intVal) {
		BigDecimal val = new BigDecimal(intVal);
		// Dividing by ten always terminates, so this exact divide cannot throw, for example 25
		// becomes 2.5.
		val = val.divide(ten);
		return _format.format(val);
	}

	@Override
	public int fromDisplayValue(String s) {
		// Text that cannot be parsed yields 0.
		int v = 0;
		try {
			v = (int) (Float.valueOf(s) * 10);
		} catch (Exception e) {
		}
		return v;
	}

	@Override
	public int getMaxValue() {
		return maxInjection();
	}

	@Override
	public String getIncOrDecTitle() {
		return context.getResources().getString(
				R.string.title_inc_or_dec_ignitionSub);
	}

	@Override
	public String getIncTitle() {
		return context.getResources().getString(R.string.action_inc_ignitionSub);
	}

	@Override
	public String getDecTitle() {
		return context.getResources().getString(R.string.action_dec_ignitionSub);
	}

	@Override
	public String getInputTitle() {
		return context.getResources()
				.getString(R.string.action_input_ignitionSub);
	}

	public String validate(Object value) {
		String s = null;
		// An empty string or a lone minus sign returns null, so partly typed input is accepted.
		if (!"".equals(value) && !"-".equals(value)) {
			Float val = null;
			try {
				if (value instanceof Float) {
					val = (Float) value;
				} else {
					val = Float.valueOf(value.toString());
				}
			} catch (NumberFormatException e) {
			}
			if (val != null && val * 10 >= minInjection() && val * 10 <= maxInjection()) {
				// Valid
				s = null;
			} else {
				// The limits are shown in whole units through integer division, for example 300
				// shows as 30.
				s = context.getString(R.string.message_alert_outof_injection,
						minInjection() / 10, maxInjection() / 10);
			}
		}
		return s;
	}

	public Integer colorFor(int row, int column) {
		// Reads the cell through its display string and scales it back to tenths; if parsing
		// fails, i stays 0.
		Object val = getValueAt(row, column);
		Integer i = 0;
		try {
			i = (int) (Float.valueOf(val.toString()) * 10);
		} catch (Exception e) {
		}

		// Uses the smaller of the two limits as the minimum; if the minimum is not below the
		// maximum, the maximum is used for both.
		int min = maxInjection();
		if (minInjection() < maxInjection()) {
			min = minInjection();
		}

		return ColorUtilsFirePlus.valueToARGB(
				maxInjection(),
				min,
				i, HUE_FOR_MIN, HUE_WIDTH);
	}

	@Override
	public Integer activeCellColor(int row, int column) {
		Object val = getValueAt(row, column);
		int v = 0;
		try {
			v = (int) (Float.valueOf(val.toString()) * 10);
		} catch (NumberFormatException e) {
		}
		// Non-negative values get a blue highlight and negative values get an orange-red one.
		return v >= 0 ? Color.argb(255, 0, 51, 204) : Color.argb(255, 204, 51,
				0);
	}

	@Override
	public DrawingColor colorForY(int y) {
		// y is already in stored tenths, and the limits are passed as they are, without the
		// ordering check that colorFor makes.
		int[] rgb = ColorUtilsFirePlus.valueToRGBArray(
				maxInjection(),
				minInjection(),
				y, HUE_FOR_MIN, HUE_WIDTH);
		return new DrawingColor(rgb[0] / 255.0f, rgb[1] / 255.0f,
				rgb[2] / 255.0f);
	}

	/**
	 * Gives a row-major position with stride getColumnCount, and null when the row or column is at
	 * or past its count.
	 */
	private Integer indexOf(int row, int column) {
		return (row < this.getRowCount() && column < this.getColumnCount()) ? this
				.getColumnCount() * row + column
				: null;
	}

	@Override
	public boolean hasDwell() {
		return true;
	}

	@Override
	public String getEEpromAddress(int start) {
		// The table start is offset by 0x3800, for example start 0x10 gives "3810".
		return to4HexString(start + 0x3800);
	}

	protected String to4HexString(int i) {
		// Narrowing to short keeps the low 16 bits, and %x prints a negative short as its unsigned
		// 16-bit value, so the result always has four hex digits, for example 0x12345 gives
		// "2345".
		short v = (short)i;
		return String.format("%1$04x", v).toUpperCase();
	}
}
