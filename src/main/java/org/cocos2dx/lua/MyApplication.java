/*
 * Sets up crash reporting when the app starts and provides static hooks for native and Lua
 * crashes. onCreate installs an email reporter through AndroidCrash. onNativeCrashed opens
 * CrashHandlerActivity from the current game activity, at most once per process, and onLuaCrashed
 * passes the Lua error text to the crash catcher.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.githang.androidcrash.AndroidCrash;
import com.githang.androidcrash.log.CrashCatcher;
import com.githang.androidcrash.reporter.httpreporter.CrashHttpReporter;
import com.githang.androidcrash.reporter.mailreporter.CrashEmailReporter;

import org.cocos2dx.lib.Cocos2dxHelper;

public class MyApplication extends Application
{
	/**
	 * Guards onNativeCrashed so the crash screen is launched only once, even if the hook fires
	 * again.
	 */
	private static boolean mbDump = false;
	private static boolean mbEmail = false;
	@Override
    public void onCreate() {
        super.onCreate();
        initEmailReporter();//以邮件传
    }

    
    private void initEmailReporter() {
    	Log.d("SendUtil", "SendUtil initEmailReporter");
        final CrashEmailReporter reporter = new CrashEmailReporter(this);
        reporter.setReceiver("receiver@mail.example");        // 收件人的邮箱
        reporter.setSender("sender@mail.example");
        reporter.setSendPassword("YOUR_SMTP_PASSWORD");             // 授权码
        reporter.setSMTPHost("smtp.qq.com");
        reporter.setPort("465");
        // Installs the reporter and initializes the crash library with this application; because
        // it runs from onCreate, it is in place before any activity is created.
        AndroidCrash.getInstance().setCrashReporter(reporter).init(this);
        
    }
    
    public static void onNativeCrashed() {
    	if( !mbDump )
    	{
    		mbDump = true;
    		Log.d("crash", "onNativeCrashed begin");
			// Add a fake exception but keep in mind that the native trace below is where the crash occurred
			new RuntimeException("crashed here (native trace should follow after the Java trace)").printStackTrace();

			// The crash screen is started from the engine's current activity, which is then
			// finished.
			Activity activity = Cocos2dxHelper.getActivity();
				
			Intent i = new Intent(activity, CrashHandlerActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(i);
			activity.finish();
			Log.d("crash", "onNativeCrashed end");
    	}
    }
    
    public static void onLuaCrashed(String info) {
    	CrashCatcher.getInstance().readFromLuaLog(info);
    }


	/**
	 * Alternative setup that uploads the crash log file to an HTTP endpoint, with form parameter
	 * names for the file, recipient, subject and message.
	 */
	private void initHttpReporter() {

		final CrashHttpReporter reporter = new CrashHttpReporter(this) {
			// closeApp is overridden with an empty body, so this reporter does nothing at that
			// point.
			@Override
			public void closeApp(Thread thread, Throwable ex) {
			}
		};
		
		reporter.setUrl("http://192.168.0.142:7090/")
				.setFileParam("AndroidCrash.log")
				.setToParam("to")
				.setTo("where@mail.example")
				.setTitleParam("subject")
				.setBodyParam("message");

		reporter.setCallback(new CrashHttpReporter.HttpReportCallback() {
			@Override
			public boolean isSuccess(int code, String body) {
				// A report counts as sent only when the response body ends with "ok"; the status
				// code is ignored.
				return body.endsWith("ok");
			}
		});

		AndroidCrash.getInstance()
				.setCrashReporter(reporter)
				.init(this);

	}
}
