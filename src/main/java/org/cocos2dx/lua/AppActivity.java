/*
 * The cocos2d-x game activity, which registers itself with StartActivity right after the engine's
 * own onCreate has run.
 */
package org.cocos2dx.lua;

import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game activity that StartActivity starts.
 */
public class AppActivity extends Cocos2dxActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		StartActivity.setGameActivity(this);
	}
}
