/*
 * Static helpers reading display density, rotation and platform version from Android.
 */
package com.obtevia.android.util;

import android.content.Context;
import android.os.Build;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

public class DeviceUtils{
	public static float getDisplayDensity(Context context){
		return context.getResources().getDisplayMetrics().density;
	}
	
	public static int dpiToPx(int dpi, Context context){
		// Adding 0.5 before truncating rounds to nearest: 3 at density 1.5 gives 4.5 + 0.5, which
		// is 5.
		return (int) (dpi * getDisplayDensity(context) + 0.5f);
	}

	public static int pxTpDpi(int px, Context context){
		// Truncates: 15 px at density 2 gives 7.
		return (int) (px  / getDisplayDensity(context));
	}

	public static String getOSVersion(){
	    return Build.VERSION.RELEASE;
	}
	
	public static int getAPILevel(){
		return Build.VERSION.SDK_INT;
	}
	
	public static boolean isLegacyAPI(){
		return getAPILevel() <= 10;
	}
	
	/**
	 * API level 15 (Android 4.0.3 and 4.0.4) has the scaling bug
	 */
	public static boolean hasScalingBug(){
		return getAPILevel() == 15;
	}
	
	public static boolean isScreenReverse(Context context){
		Display display = ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int rotation = display.getRotation();
		// Only 180 and 270 degree rotations return true.
		switch (rotation)
		{
		    case Surface.ROTATION_180:
		    case Surface.ROTATION_270:
		        return true;

		    default:
		        return false;
		}
	}
	
}
