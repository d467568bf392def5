/*
 * Stand-in for the cocos2d-x engine's helper: only the game activity that Cocos2dxActivity hands it.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxHelper {
	static Activity activity;

	public static Activity getActivity() {
		return activity;
	}
}
