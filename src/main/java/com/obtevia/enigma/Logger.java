/*
 * Wraps android.util.Log behind two static switches. Verbose, debug, info and warn calls write
 * only when sDebugFlg is set, and error calls only when sErrorFlg is set. Both start false, so
 * nothing is logged until they are turned on. Overloads without a tag use a fixed default tag.
 */
package com.obtevia.enigma;

import android.util.Log;

public class Logger {

	private static final String TAG = "MyApplication";

	public static boolean sDebugFlg = false;

	/**
	 * Independent of sDebugFlg, so errors can be logged while debug output stays off.
	 */
	public static boolean sErrorFlg = false;

	public static final void v(String pMessage) {
		if (sDebugFlg) {
			Log.v(TAG, pMessage);
		}
	}
	
	public static final void v(String pTag, String pMessage) {
		if (sDebugFlg) {
			Log.v(pTag, pMessage);
		}
	}
	
	public static final void d(String pMessage) {
		if (sDebugFlg) {
			Log.d(TAG, pMessage);
		}
	}
	
	public static final void d(String pTag, String pMessage) {
		if (sDebugFlg) {
			Log.d(pTag, pMessage);
		}
	}

	public static final void i(String pMessage) {
		if (sDebugFlg) {
			Log.i(TAG, pMessage);
		}
	}
	
	public static final void i(String pTag, String pMessage) {
		if (sDebugFlg) {
			Log.i(pTag, pMessage);
		}
	}
	
	public static final void w(String pMessage) {
		if (sDebugFlg) {
			Log.w(TAG, pMessage);
		}
	}
	
	public static final void w(String pTag, String pMessage) {
		if (sDebugFlg) {
			Log.w(pTag, pMessage);
		}
	}
	
	public static final void e(String pMessage) {
		if (sErrorFlg) {
			Log.e(TAG, pMessage);
		}
	}
	
	public static final void e(String pTag, String pMessage) {
		if (sErrorFlg) {
			Log.e(pTag, pMessage);
		}
	}
	
	public static final void e(String pTag, String pMessage, Throwable pTr) {
		if (sErrorFlg) {
			Log.e(pTag, pMessage, pTr);
		}
	}
}
