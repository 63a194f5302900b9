package com.bralaria.qm;

import android.util.Log;

public class MiLog {
	
	/**
	 * Nothing in this class sets this to true, so every method below logs nothing. Tags would be
	 * prefixed with "MILog:".
	 */
	private static boolean loggingEnabled=false;
	
	/**
	 * Has no effect; logging stays disabled.
	 */
	public static void enableLogging(boolean enable) {
	}

	/**
	 * Logs an info message.
	 */
	public static void i(String tag, String msg) {
		if (loggingEnabled)
			Log.i("MILog:"+tag, msg);
	}
	
	/**
	 * Logs an error message.
	 */
	public static void e(String tag, String msg) {
		if (loggingEnabled)
			Log.e("MILog:"+tag, msg);
	}

	/**
	 * Logs a warn message.
	 */
	public static void w(String tag, String msg) {
		if (loggingEnabled)
			Log.w("MILog:"+tag, msg);
	}

	/**
	 * Logs a debug message.
	 */
	public static void d(String tag, String msg) {
		if (loggingEnabled)
			Log.d("MILog:"+tag, msg);
	}

	/**
	 * Logs a verbose message.
	 */
	public static void v(String tag, String msg) {
		if (loggingEnabled)
			Log.v("MILog:"+tag, msg);
	}
}
