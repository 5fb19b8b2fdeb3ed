/*
 * Exposes an array of PumpPercentData to a chart, with one x point per element: engine speed on x
 * and percent on y. The y scale runs from 0 to 100 in five ticks, and edits write straight into
 * the shared array.
 */
package com.obtevia.enigma.model;

import com.obtevia.android.model.ChartModel;
import com.obtevia.enigma.entity.PumpPercentData;

public class PumpPercentModel implements ChartModel{
	private PumpPercentData[] datas;
	public PumpPercentModel(PumpPercentData[] arg) {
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
		return datas[x_idx].engineSpeed;
	}
	
	@Override
	public int getYWithIndex(int y_idx) {
		// Five ticks at 0, 25, 50, 75 and 100, matching getYMax.
		return y_idx * 25;
	}

	@Override
	public int getYWithX(int x_idx) {
		return datas[x_idx].percent;
	}

	@Override
	public void setYWithX(int y, int x_idx) {
		// Stored without clamping.
		datas[x_idx].percent = y;
	}

	@Override
	public Object getXScaleTitle(int x_idx) {
		// Integer division by 1000, so 15750 shows as "15".
		return "" +datas[x_idx].engineSpeed/1000;
	}

	@Override
	public Object getYScaleTitle(int y_idx) {
		return "" + getYWithIndex(y_idx);
	}

	public static int getYMax() {
		return 100;
	}
}
