/*
 * Random ints from 0 to maxValue inclusive, optionally zero-padded.
 */
package com.obtevia.android.util;

import java.util.Random;

public class RandomUtil {
	public static int intValue(int maxValue){
		  Random rnd = new Random();
	      return rnd.nextInt(maxValue+1);
	}
	
	public static String stringValue(int maxValue, int figure){
		int v = intValue(maxValue);
		// 7 with figure 3 gives 007.
		return String.format("%1$0" + figure + "d", v);
	}
}
