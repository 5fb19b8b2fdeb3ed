package com.obtevia.android.widget.table;

/**
 * Turns a cell's current value and an operand into the cell's new value.
 */
public interface CellValueConverter {
	public Object convert(Object currentValue, Object with);
}
