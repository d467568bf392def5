/*
 * Reads the crash catcher's logcat output on a background thread and dismisses the given progress
 * dialog once that finishes. On cancel, the process is destroyed if one has been set.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.githang.androidcrash.log.CrashCatcher;

class LogTask extends AsyncTask<Void, Void, Void> {
	Activity activity;
	ProgressDialog progress;
	Process process;
	String logText;

	LogTask(Activity activity, ProgressDialog progress) {
		this.activity = activity;
		this.progress = progress;
	}

	@Override
	protected void onPreExecute() {
		Log.i("crash", "onPreExecute() called");

	}

	@Override
	protected Void doInBackground(Void... params)
	{
		Log.e("crash", "doInBackground begin");
		CrashCatcher.getInstance().readFromLogcat();
		Log.e("crash", "doInBackground end");
		
		return null;
	}

	@Override
	protected void onCancelled() {
		Log.e("crash", "onCancelled");
		if (process != null) {
			process.destroy();
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		Log.e("crash", "onPostExecute");
		// Runs on the UI thread after doInBackground returns, so the dialog stays up for the whole
		// log read.
		progress.dismiss();
		Log.e("crash", "onPostExecute over");
	}
}
