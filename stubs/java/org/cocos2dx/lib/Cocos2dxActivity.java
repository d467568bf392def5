/*
 * Stand-in for the cocos2d-x engine's game activity, which is not here: no native library and no
 * GL view. Once created it is the activity that Cocos2dxHelper.getActivity() returns.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Cocos2dxHelper.activity = this;
	}
}
