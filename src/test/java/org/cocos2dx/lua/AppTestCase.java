/*
 * Base for the Robolectric tests: it starts one HTTP server per JVM and, before each test, a fresh
 * resumed AppActivity. Subclasses read what happened from ShadowLog by tag, and they use waitFor
 * to pump the main looper until replies posted from network threads have arrived.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.mivivo.backend.Backend;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Starts the back-end stand-in once, and AppActivity through create, start and resume before each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase
{
	/**
	 * Static and null-checked, so one server serves every test class in the JVM; it is never
	 * stopped, and Backend.start also points the HTTP proxy properties at it.
	 */
	private static HttpServer sBackend;

	protected ActivityController<AppActivity> controller;
	protected AppActivity activity;

	@BeforeClass
	public static void startBackend() throws Exception
	{
		if (sBackend == null)
			sBackend = Backend.start();
	}

	@Before
	public void startActivity()
	{
		// setup() runs create, start, postCreate, resume and visible, so SdkInterface has been
		// initialised and has logged one onResume before any test runs.
		controller = Robolectric.buildActivity(AppActivity.class).setup();
		activity = controller.get();
	}

	/** The messages logged under a tag, in order; for the tag "Lua", what Lua heard as "name value". */
	protected static List<String> logs(String tag)
	{
		List<String> messages = new ArrayList<String>();

		// Logs persist across calls, so a tag's list holds everything since ShadowLog was last
		// cleared, setup's entries included.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			messages.add(item.msg);
		return messages;
	}

	/** Runs the main looper until the condition holds, for work that comes back from other threads. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// Ten-second deadline; fail throws, so the loop ends instead of spinning forever.
		long end = System.currentTimeMillis() + 10 * 1000;

		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				fail("timed out");
			// The sleep lets other threads run, and idle then runs what they posted, since
			// Robolectric's main looper runs nothing unless told to.
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
