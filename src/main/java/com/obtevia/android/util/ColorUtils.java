/*
 * Converts HSV to RGB, and maps a value in a range to a hue at full saturation and brightness.
 * valueToHue starts at minValueHueAt for the minimum and lowers the hue across the range by up to
 * hueWidth. HSVToRGBArray turns that hue into channels from 0 to 255, and the ARGB methods pack
 * them as opaque colors.
 */
package com.obtevia.android.util;

import android.graphics.Color;

public class ColorUtils {
	public static int[] HSVToRGBArray (int hsvHue, int hsvSation, int hsvValue){
		  int H = hsvHue; //色相(0～360)
		  int S = hsvSation;   //  彩度(0～255)
		  int V = hsvValue;   //  明度(0～255)

		  int[] rgbArray = new int[3];
		  // Each 60-degree sector picks the channel order; hue 360 wraps to sector 0, the same as
		  // 0.
		  int i = ((int)Math.floor(H/60f)) %6;
		  float f = (float)H/60-(float)Math.floor((float)H/60);
		  int p = Math.round(V*(1-S/255f));
		  int q = Math.round(V*(1-S/255f*f));
		  // Hue 120 at S and V 255 gives sector 2 with f, p and t all 0, so the result is (0, 255,
		  // 0).
		  int t = Math.round(V*(1-S/255f*(1-f)));

		  switch (i) {
		    case 0:
		      rgbArray[0]=V;
		      rgbArray[1]=t;
		      rgbArray[2]=p;
		      break;
		    case 1:
		      rgbArray[0]=q;
		      rgbArray[1]=V;
		      rgbArray[2]=p;
		      break;
		    case 2:
		      rgbArray[0]=p;
		      rgbArray[1]=V;
		      rgbArray[2]=t;
		      break;
		    case 3:
		      rgbArray[0]=p;
		      rgbArray[1]=q;
		      rgbArray[2]=V;
		      break;
		    case 4:
		      rgbArray[0]=t;
		      rgbArray[1]=p;
		      rgbArray[2]=V;
		      break;
		    case 5:
		      rgbArray[0]=V;
		      rgbArray[1]=p;
		      rgbArray[2]=q;
		      break;
		  }
		  return rgbArray;
	}

	public static int HSVToARGB(int hue, int saturation, int value){
		int[] rgbarray = HSVToRGBArray(hue, saturation, value);
		return Color.argb(255, rgbarray[0], rgbarray[1], rgbarray[2]);
	}

	/**
	 * 値に応じた色相の ARGB を返す
	 * @param maxValue
	 * @param minValue
	 * @param targetValue
	 * @param hueWidth
	 * @param minValueHueAt
	 * @return
	 */
	public static int valueToARGB(int maxValue, int minValue, int targetValue, int hueWidth, int minValueHueAt){
		int hue = valueToHue(maxValue, minValue, targetValue, hueWidth, minValueHueAt);
		int[] rgbarray = HSVToRGBArray(hue, 255, 255);
		return Color.argb(255, rgbarray[0], rgbarray[1], rgbarray[2]);
	}
	
	public static int[] valueToRGBArray(int maxValue, int minValue, int targetValue, int hueWidth, int minValueHueAt){
		int hue = valueToHue(maxValue, minValue, targetValue, hueWidth, minValueHueAt);
		return HSVToRGBArray(hue, 255, 255);
	}
	
	/**
	 * 値に応じた hue 値を返す（0 未満は 0）
	 * @param maxValue
	 * @param minValue
	 * @param targetValue
	 * @param hueWidth
	 * @param minValueHueAt
	 * @return
	 */
	private static int valueToHue(int maxValue, int minValue, int targetValue, int hueWidth, int minValueHueAt){
		// With range 0 to 100, hueWidth 240 and start 240, target 50 gives 240 - 50 / (100 / 240)
		// = 120; only the low end is clamped.
		int targetHue = minValueHueAt - (int) ((float)(targetValue - minValue) / ((float)(maxValue - minValue) / (float) hueWidth));
		if(targetHue < 0) targetHue = 0;
		return targetHue;
	}
}
