package com.obtevia.android.event;

import java.util.EventObject;

/**
 * Tells a table view which cell of its model changed; the row is a display row.
 */
public class TableModelEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	private final int row;
	private final int column;

	public TableModelEvent(Object source, int row, int column) {
		super(source);
		this.row = row;
		this.column = column;
	}

	public int getRow() {
		return row;
	}

	public int getColumn() {
		return column;
	}
}
