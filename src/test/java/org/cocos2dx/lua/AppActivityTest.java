/*
 * Checks that lifecycle callbacks reach SdkInterface in order and that the package name and
 * version code come through it.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;

import cn.mivivo.sdk.SdkInterface;

import java.util.Arrays;

import org.junit.Test;

public class AppActivityTest extends AppTestCase
{
	@Test
	public void startSetsUpTheSdkAndHandsOnTheLifecycle()
	{
		assertEquals("org.cocos2dx.lua", SdkInterface.get_package_name());
		assertEquals(3, SdkInterface.get_version_code());

		// setup() has already logged one onResume, and start adds nothing under SFOnline because
		// AppActivity does not override onStart.
		controller.pause().stop().restart().start().resume().pause().stop().destroy();

		assertEquals(Arrays.asList("onResume", "onPause", "onStop", "onRestart", "onResume", "onPause", "onStop",
				"onDestroy"), logs("SFOnline"));
		assertEquals(Arrays.asList("onResume", "onPause", "onResume", "onPause"), logs("JPush").subList(1, 5));
	}
}
