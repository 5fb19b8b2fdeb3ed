package com.obtevia.android.opengl;

/**
 * Gives the colour a chart draws at a Y value.
 */
public interface ColorProvider {
	public DrawingColor colorForY(int y);
}
