/*
 * Crash screen that hands itself to StartActivity and then leaves the dialog to LogTask; AppTest
 * shows the dialog closes once the task has run.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;

import org.cocos2dx.scr888ma.R;

/**
 * Opened after a native crash: shows a progress dialog while LogTask sends the logcat output.
 */
public class CrashHandlerActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		StartActivity.setCrashActivity(this);
		// Indeterminate and not cancelable (the true, false arguments), so the user cannot dismiss
		// it while the log is sent.
		ProgressDialog dialog = ProgressDialog.show(this, null, getString(R.string.getting_log), true, false);
		new LogTask(this, dialog).execute();
	}
}
