/*
 * Launcher activity that starts AppActivity as soon as it is created. It also holds static
 * references to a game activity and a crash activity, set through its package-level setters.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class StartActivity extends Activity
{
	private static Activity crashActivity;
	private static Activity gameActivity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		startGame();
	}
	
	void startGame()
	{
		Intent i = new Intent(this, AppActivity.class);
		startActivity(i);
	}
	
	static void setGameActivity(Activity act)
	{
		gameActivity = act;
	}
	
	static void setCrashActivity(Activity act)
	{
		crashActivity = act;
	}
	
	
	static void crashGame()
	{
	}
	static void closeGame()
	{
	}	
}
