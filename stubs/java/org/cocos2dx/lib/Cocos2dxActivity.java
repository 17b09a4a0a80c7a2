// Stand-in for the Cocos2d-x engine's activity: it only lays out the game view and runs GL-thread
// tasks on the UI thread; the engine itself is not part of this project.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity
{
	private Cocos2dxGLSurfaceView mGLSurfaceView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		FrameLayout frameLayout = new FrameLayout(this);
		mGLSurfaceView = new Cocos2dxGLSurfaceView(this);
		frameLayout.addView(mGLSurfaceView);
		setContentView(frameLayout);
	}

	public Cocos2dxGLSurfaceView getGLSurfaceView()
	{
		return mGLSurfaceView;
	}

	/**
	 * Runs the task on the UI thread; Cocos2d-x queues it on the GL render thread.
	 */
	public void runOnGLThread(Runnable runnable)
	{
		runOnUiThread(runnable);
	}
}
