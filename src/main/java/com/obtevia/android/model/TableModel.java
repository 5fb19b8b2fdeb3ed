/*
 * Supplies a table view with its size, its cell values, its row and column names and headers,
 * which cells may be edited, and the colours to draw cells in. It also holds the listeners that
 * are told when a cell changes.
 */
package com.obtevia.android.model;

import com.obtevia.android.event.TableModelListener;

/**
 * Data of a table view. Rows are display rows.
 */
public interface TableModel {
	public int getRowCount();

	public int getColumnCount();

	public Object getValueAt(int row, int column);

	public void setValueAt(Object value, int row, int column);

	public Object adjustValue(Object value, int row, int column);

	public Object getColumnName(int column);

	public Object getRowName(int row);

	public Object getColumnHeaderName();

	public Object getRowHeaderName();

	public boolean hasRowHeader();

	public boolean isCellEditable(int row, int column);

	public void addTableModelListener(TableModelListener l);

	public void removeTableModelListener(TableModelListener l);

	public boolean isRunningAt(int row, int column);

	public Integer colorFor(int row, int column);

	public Integer activeCellColor(int row, int column);
}
