package com.cm.contentmanager.android.api.util;

import android.util.Log;

import com.cm.contentmanager.android.api.internal.config.Configuration;

import java.util.Arrays;

/**
 * Logging for the whole SDK. The level is Configuration.LOG_LEVEL, and each line starts with the
 * class and method that wrote it, so that the "Entering" and "Exiting" lines can be told apart.
 */
public final class Logger {
	
	private static final String TAG = "ContentManager";
	/**
	 * Ordered from the fewest lines to the most; a level not listed logs errors only.
	 */
	private static final int LEVEL = Arrays.asList("ERROR", "WARN", "INFO", "DEBUG", "VERBOSE").indexOf(Configuration.LOG_LEVEL);
	
	private Logger() {
	}
	
	public static boolean isLogEnabled() {
		// 2 is INFO, so INFO, DEBUG and VERBOSE all enable the same lines; there is no finer
		// split.
		return LEVEL >= 2;
	}
	
	public static boolean isWarnEnabled() {
		// 1 is WARN.
		return LEVEL >= 1;
	}
	
	public static void log(String pMessage) {
		if (isLogEnabled()) Log.i(TAG, getCaller() + pMessage);
	}
	
	public static void flog(String pFormat, Object... pArgs) {
		// String.format runs only when logging is on, so its arguments are not formatted
		// otherwise.
		if (isLogEnabled()) Log.i(TAG, getCaller() + String.format(pFormat, pArgs));
	}
	
	public static void warn(String pMessage) {
		if (isWarnEnabled()) Log.w(TAG, getCaller() + pMessage);
	}
	
	public static void error(String pMessage) {
		Log.e(TAG, getCaller() + pMessage);
	}
	
	public static void error(String pMessage, Throwable pThrowable) {
		Log.e(TAG, getCaller() + pMessage, pThrowable);
	}
	
	/**
	 * Element 0 is this method and element 1 the Logger method, so element 2 is the code that logs.
	 */
	private static String getCaller() {
		// Every public method must call getCaller directly; another helper in between would shift
		// the index and name the wrong caller.
		StackTraceElement lCaller = new Throwable().getStackTrace()[2];
		return lCaller.getClassName() + "." + lCaller.getMethodName() + ": ";
	}
}
