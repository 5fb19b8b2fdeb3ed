/*
 * Lets an object hear when a 3D chart model's data changes.
 */
package com.obtevia.android.event;

public interface Chart3DModelListener {
	public void chartModelChanged(Chart3DMOdelEvent e);
}
