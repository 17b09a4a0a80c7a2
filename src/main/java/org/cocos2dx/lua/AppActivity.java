/*
 * Connects the game activity to SdkInterface: onCreate hands it the activity, the GL surface view
 * and a YijieSdkInterfaceImpl, and every later lifecycle callback runs the framework's own
 * handling first, then the matching SdkInterface call.
 */
package org.cocos2dx.lua;

import android.os.Bundle;

import cn.mivivo.sdk.SdkInterface;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		SdkInterface.init(this, getGLSurfaceView(), new YijieSdkInterfaceImpl(this));
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		SdkInterface.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		SdkInterface.onPause();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		SdkInterface.onRestart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		SdkInterface.onStop();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		SdkInterface.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		// super is never called, so back alone never finishes the activity; BridgeTest expects
		// either a web view step back or an exit prompt.
		SdkInterface.onBackPressed();
	}
}
