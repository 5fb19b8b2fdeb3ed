/*
 * Supplies fixed peak-meter settings: a 0 to 100 range in steps of 1, with scale text every 20.
 */
package com.obtevia.enigma.model;

import com.obtevia.android.opengl.PeakMeter;
import com.obtevia.enigma.io.InjectionData;

public class ThrottlePositionMeterParams implements PeakMeter.Params{
	private InjectionData injectionData;
	
	@Override
	public int getMaxValue() {
		return 100;
	}

	@Override
	public int getMinValue() {
		return 0;
	}

	@Override
	public int getScale() {
		return 1;
	}

	@Override
	public int scaleTextInterval() {
		return 20;
	}

	@Override
	public String getScaleText(int idx) {
		// The label is the index itself as text.
		return "" + idx;
	}
}
