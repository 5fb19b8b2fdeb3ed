package com.obtevia.android.event;

import java.util.EventObject;

/**
 * Tells a 3D chart that its model's data changed.
 */
public class Chart3DMOdelEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	public Chart3DMOdelEvent(Object source) {
		super(source);
	}
}
