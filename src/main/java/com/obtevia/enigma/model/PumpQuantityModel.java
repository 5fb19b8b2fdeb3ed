/*
 * Exposes an array of PumpQuantityData to a chart, with throttle position on x and quantity on y.
 * The y scale runs from 0 to 2000 in five ticks, and values above 2000 are clamped on both read
 * and write.
 */
package com.obtevia.enigma.model;

import com.obtevia.android.model.ChartModel;
import com.obtevia.enigma.entity.PumpQuantityData;

public class PumpQuantityModel implements ChartModel{
	private PumpQuantityData[] datas;
	public PumpQuantityModel(PumpQuantityData[] arg) {
			datas = arg;
	}
	@Override
	public int getXScaleCount() {
		return datas.length;
	}

	@Override
	public int getYScaleCount() {
		return 5;
	}

	@Override
	public int getX(int x_idx) {
		return datas[x_idx].throttlePosition;
	}
	
	@Override
	public int getYWithIndex(int y_idx) {
		// Ticks at 0, 500, 1000, 1500 and 2000.
		return y_idx * 500;
	}

	@Override
	public int getYWithX(int x_idx) {
		return (datas[x_idx].quantity > getYMax()) ? getYMax() : datas[x_idx].quantity;
	}

	@Override
	public void setYWithX(int y, int x_idx) {
		// Only the upper bound is enforced: 2500 is stored as 2000, and negative values pass
		// unchanged.
		datas[x_idx].quantity = (y > getYMax()) ? getYMax() : y;
	}

	@Override
	public Object getXScaleTitle(int x_idx) {
		return "" +datas[x_idx].throttlePosition;
	}

	@Override
	public Object getYScaleTitle(int y_idx) {
		return "" + getYWithIndex(y_idx);
	}

	public static int getYMax() {
		return 2000;
	}
}
