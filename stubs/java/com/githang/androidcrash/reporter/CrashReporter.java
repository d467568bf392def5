/*
 * Working replacement for the crash-report library com.githang.androidcrash, which no registry
 * serves: what every reporter does.
 */
package com.githang.androidcrash.reporter;

import android.content.Context;
import android.os.Process;

public abstract class CrashReporter {
	protected final Context context;

	public CrashReporter(Context context) {
		this.context = context;
	}

	/** Sends one crash log; file, when not null, is attached. */
	public abstract void sendReport(String title, String body, java.io.File file);

	/** Called after a Java crash has been reported: ends the app's process. */
	public void closeApp(Thread thread, Throwable ex) {
		Process.killProcess(Process.myPid());
	}
}
