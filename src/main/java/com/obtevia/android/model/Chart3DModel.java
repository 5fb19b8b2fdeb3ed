package com.obtevia.android.model;

import com.obtevia.android.event.Chart3DModelListener;

/**
 * Data of a 3D chart: Y values over an X by Z grid, with the axes' ranges, scales and labels.
 */
public interface Chart3DModel {
	public int getAxisXMin();

	public int getAxisXMax();

	public int getAxisXScale();

	public int getAxisXScaleForValue();

	public int getAxisYMin();

	public int getAxisYMax();

	public int getAxisYScale();

	public int getAxisZMin();

	public int getAxisZMax();

	public int getAxisZScale();

	public int getAxisZScaleForValue();

	public int getY(int x, int z);

	public String getAxisXName(int x);

	public String getAxisYName(int y);

	public String getAxisZName(int z);

	public String getAxisXTitle();

	public String getAxisYTitle();

	public String getAxisZTitle();

	public void addChart3DModelListener(Chart3DModelListener l);

	public void removeChart3DModelListener(Chart3DModelListener l);

	public void noticeChanged();
}
