/*
 * Maps a value in a range to an opaque, fully saturated color by lowering the hue from
 * minValueHueAt across hueWidth, then converting HSV to RGB channels from 0 to 255. The ARGB
 * methods pack the channels with alpha 255.
 */
package com.obtevia.android.util;

import android.graphics.Color;

public class ColorUtilsFirePlus {
	public static int[] HSVToRGBArray (int hsvHue, int hsvSation, int hsvValue){
		  int H = hsvHue; //色相(0～360)
		  int S = hsvSation;   //  彩度(0～255)
		  int V = hsvValue;   //  明度(0～255)

		  int[] rgbArray = new int[3];
		  // 60-degree sector of the hue circle; 360 wraps to sector 0.
		  int i = ((int)Math.floor(H/60f)) %6;
		  float f = (float)H/60-(float)Math.floor((float)H/60);
		  // p is the lowest channel, q falls and t rises within a sector; hue 60 at full S and V
		  // gives sector 1, f 0, and (255, 255, 0).
		  int p = Math.round(V*(1-S/255f));
		  int q = Math.round(V*(1-S/255f*f));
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
	
	private static int valueToHue(int maxValue, int minValue, int targetValue, int hueWidth, int minValueHueAt){
		// The fraction of the range times hueWidth; range 0 to 100, width 240, start 240, target
		// 25 gives 240 - 60 = 180.
		int targetHue = minValueHueAt - (int) ((float)(targetValue - minValue)
				/ (float)(maxValue - minValue)
				* (float) hueWidth);
		// Values past the top of the range clamp to hue 0.
		if(targetHue < 0) targetHue = 0;
		return targetHue;
	}
}
