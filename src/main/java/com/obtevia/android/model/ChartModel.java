package com.obtevia.android.model;

/**
 * Data of a line chart: points by index, and the scale lines of both axes.
 */
public interface ChartModel {
	public int getXScaleCount();

	public int getYScaleCount();

	public int getX(int index);

	public int getYWithIndex(int index);

	public int getYWithX(int index);

	public void setYWithX(int y, int index);

	public Object getXScaleTitle(int index);

	public Object getYScaleTitle(int index);
}
