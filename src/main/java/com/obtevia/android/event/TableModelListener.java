/*
 * Lets an object hear which cell of a table model changed.
 */
package com.obtevia.android.event;

public interface TableModelListener {
	public void tableChanged(TableModelEvent e);
}
