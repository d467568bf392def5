/*
 * Working replacement for the crash-report library com.githang.androidcrash, which no registry
 * serves: catches Java crashes and reads native (logcat) and Lua crash logs for the reporter.
 */
package com.githang.androidcrash.log;

import android.content.Context;
import android.util.Log;

import com.githang.androidcrash.reporter.CrashReporter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashCatcher implements Thread.UncaughtExceptionHandler {
	private static final CrashCatcher instance = new CrashCatcher();
	private Context context;
	private CrashReporter reporter;

	public static CrashCatcher getInstance() {
		return instance;
	}

	public void init(Context context, CrashReporter reporter) {
		this.context = context;
		this.reporter = reporter;
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	/** Writes the thread and stack trace to crash.log in the app's files, reports it, then closes the app. */
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		StringWriter text = new StringWriter();
		PrintWriter writer = new PrintWriter(text);
		writer.println("Thread: " + thread.getName());
		ex.printStackTrace(writer);
		writer.flush();
		File file = new File(context.getFilesDir(), "crash.log");
		try (FileWriter out = new FileWriter(file)) {
			out.write(text.toString());
		} catch (IOException e) {
			Log.e("CrashCatcher", "crash log not written", e);
			file = null;
		}
		reporter.sendReport("Java crash log", text.toString(), file);
		reporter.closeApp(thread, ex);
	}

	/** Reports the output of "logcat -d" as the native crash log. */
	public void readFromLogcat() {
		StringBuilder log = new StringBuilder();
		try {
			java.lang.Process process = Runtime.getRuntime().exec(new String[] {"logcat", "-d"});
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				log.append(line).append('\n');
			}
			process.waitFor();
		} catch (IOException | InterruptedException e) {
			log.append(e);
		}
		reporter.sendReport("Native crash log", log.toString(), null);
	}

	public void readFromLuaLog(String info) {
		reporter.sendReport("Lua crash log", info, null);
	}
}
