/*
 * Static console logger writing to standard error; error always prints, and the other levels print
 * only when enabled is true.
 */
package com.wd.jni;

public class logger {
	/**
	 * Set by JniMgr.setDebug and copied into ConnectorMgr.disconnecting.
	 */
	public static boolean enabled = false;

	public static void debug(String paramString) {
		if (enabled) {
			System.err.println(paramString);
		}
	}

	public static void error(String paramString) {
		System.err.println(paramString);
	}

	public static void info(String paramString) {
		if (enabled) {
			System.err.println(paramString);
		}
	}

	public static void trace(String paramString) {
		if (enabled) {
			System.err.println(paramString);
		}
	}

	public static void warn(String paramString) {
		if (enabled) {
			System.err.println(paramString);
		}
	}
}
