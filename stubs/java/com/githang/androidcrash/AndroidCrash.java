/*
 * Working replacement for the crash-report library com.githang.androidcrash, which no registry
 * serves: only the members that this app calls.
 */
package com.githang.androidcrash;

import android.content.Context;

import com.githang.androidcrash.log.CrashCatcher;
import com.githang.androidcrash.reporter.CrashReporter;

public class AndroidCrash {
	private static final AndroidCrash instance = new AndroidCrash();
	private CrashReporter reporter;

	public static AndroidCrash getInstance() {
		return instance;
	}

	public AndroidCrash setCrashReporter(CrashReporter reporter) {
		this.reporter = reporter;
		return this;
	}

	/** Makes CrashCatcher, with the reporter set, the handler of every uncaught exception. */
	public void init(Context context) {
		CrashCatcher.getInstance().init(context, reporter);
	}
}
