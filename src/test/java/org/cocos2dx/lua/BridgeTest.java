/*
 * Drives the static SdkInterface bridge as Lua would and checks its effects through Robolectric
 * shadows and the logs written under each SDK's tag: statistics, crash reports, device and network
 * facts, audio recording and playback, the in-game web view, the back-key prompt, and hooks this
 * channel leaves empty. Calls back into Lua show up as "name value" lines under the tag Lua.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import cn.jpush.android.api.JPushInterface;
import cn.mivivo.sdk.SdkInterface;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class BridgeTest extends AppTestCase
{
	@Test
	public void statsAreIgnoredBeforeInitThenReported()
	{
		// Before sdk_tdg_init these calls are dropped, not queued: o0 never appears, even after
		// init.
		SdkInterface.sdk_tdg_setAccount("a1", "n1");
		SdkInterface.sdk_tdg_pay_statistics("o0", "p", 6, "CNY", 60, "alipay");
		assertTrue(logs("TalkingData").isEmpty());

		SdkInterface.sdk_tdg_init("openid", "zone");
		SdkInterface.sdk_tdg_setAccount("a1", "n1");
		// One log line per type, in order: 0 to 5 each give their own name, 11 gives TYPE1 and 6
		// gives ANONYMOUS again.
		for (int type : new int[] { 0, 1, 2, 3, 4, 5, 11, 6 })
			SdkInterface.sdk_tdg_setAccountType(type);
		SdkInterface.sdk_tdg_setLevel(9);
		SdkInterface.sdk_tdg_pay_statistics("o1", "p", 6, "CNY", 60, "alipay");

		// setAccount with a name logs two lines, the bare account and then the name; one
		// pay_statistics call logs both a charge request and a charge success, with amounts
		// printed as doubles (6 becomes 6.0).
		assertEquals(Arrays.asList("init openid zone", "account a1", "account a1 name n1", "account a1 type ANONYMOUS",
				"account a1 type REGISTERED", "account a1 type SINA_WEIBO", "account a1 type QQ",
				"account a1 type QQ_WEIBO", "account a1 type ND91", "account a1 type TYPE1", "account a1 type ANONYMOUS",
				"account a1 level 9", "charge request o1 p 6.0 CNY 60.0 alipay", "charge success o1 p 6.0 CNY 60.0 alipay"),
				logs("TalkingData"));
	}

	@Test
	public void crashReportGoesThroughBugly()
	{
		SdkInterface.init_crash_report("app-id", true, "yijie", "1.0.3");
		SdkInterface.set_crash_report_userid("u1");
		try
		{
			SdkInterface.testJavaCrash();
			// fail throws AssertionError, an Error and not a RuntimeException, so the catch below
			// does not swallow it.
			fail("no crash");
		}
		catch (RuntimeException e)
		{
			// The message must name Bugly, which shows that the crash went through it.
			assertTrue(e.toString(), e.getMessage().contains("Bugly"));
		}
		// Bugly has no native library on this host: the call reaches it and returns.
		SdkInterface.testNativeCrash();
	}

	@Test
	public void deviceFactsComeFromTheDeviceAndThePushStandIn()
	{
		ApplicationInfo info = activity.getApplicationInfo();
		// The flag is flipped on the live ApplicationInfo, so is_debuggable has to read it on
		// every call rather than keep its first answer.
		info.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		assertTrue(SdkInterface.is_debuggable());
		info.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
		assertFalse(SdkInterface.is_debuggable());

		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// WIFI counts as wifi and MOBILE does not; with no active network the answer is false, not
		// an exception.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(SdkInterface.is_wifi_connected());
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		assertFalse(SdkInterface.is_wifi_connected());
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(SdkInterface.is_wifi_connected());

		assertEquals("Android 15", SdkInterface.get_device_os());
		assertEquals(android.os.Build.MODEL, SdkInterface.get_device_model());
		// A fresh order id is 36 characters long; set_new_order_id then fixes what get returns.
		assertEquals(36, SdkInterface.get_new_order_id().length());
		SdkInterface.set_new_order_id("order-1");
		assertEquals("order-1", SdkInterface.get_new_order_id());

		assertEquals(JPushInterface.getRegistrationID(activity), SdkInterface.get_jpush_registration_id());
		assertEquals(32, SdkInterface.get_jpush_registration_id().length());
		assertEquals(JPushInterface.getUdid(activity), SdkInterface.get_device_id());
		assertFalse(SdkInterface.get_device_id().isEmpty());
		// Re-init with false as the fourth argument; afterwards both JPush-derived ids come back
		// as empty strings, not null.
		SdkInterface.init(activity, activity.getGLSurfaceView(), new YijieSdkInterfaceImpl(activity), false);
		assertEquals("", SdkInterface.get_jpush_registration_id());
		assertEquals("", SdkInterface.get_device_id());
	}

	@Test
	public void recordingTakesTheSettingsAndTellsLua()
	{
		// Given in seconds: the recorder below reports 5000 ms.
		SdkInterface.set_max_record_duration(5);
		SdkInterface.set_recorder_output_format(MediaRecorder.OutputFormat.AMR_WB);
		SdkInterface.set_audio_encoder(MediaRecorder.AudioEncoder.AMR_WB);
		SdkInterface.start_record_audio(activity.getFilesDir() + "/a.amr");
		// mRecorder is a private static field read by reflection; the second start replaces it,
		// and the first recorder ends up released.
		MediaRecorder first = ReflectionHelpers.getStaticField(SdkInterface.class, "mRecorder");
		assertEquals(5000, shadowOf(first).getMaxDuration());
		assertEquals(MediaRecorder.OutputFormat.AMR_WB, shadowOf(first).getOutputFormat());
		assertEquals(MediaRecorder.AudioEncoder.AMR_WB, shadowOf(first).getAudioEncoder());

		SdkInterface.start_record_audio(activity.getFilesDir() + "/b.amr");
		MediaRecorder second = ReflectionHelpers.getStaticField(SdkInterface.class, "mRecorder");
		// Lua hears record_complete when the second start ends the first recording, then
		// record_error from this listener, then record_complete again from stop_record_audio.
		shadowOf(second).getErrorListener().onError(second, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
		SdkInterface.stop_record_audio();
		// Runs the work queued on the main looper before the Lua log is read.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(first).getState());
		assertEquals(Arrays.asList("platform_sdk_audio_callback record_complete",
				"platform_sdk_audio_callback record_error", "platform_sdk_audio_callback record_complete"),
				logs("Lua"));
	}

	@Test
	public void playingTellsLuaOfTheEndOrAnError()
	{
		String ok = activity.getFilesDir() + "/ok.amr";
		String bad = activity.getFilesDir() + "/bad.amr";
		// ok plays for 1000 ms; bad plays for 1000 ms but has an error scheduled at 500 ms.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ok), new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.MediaInfo badInfo = new ShadowMediaPlayer.MediaInfo(1000, 0);
		badInfo.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(bad), badInfo);

		SdkInterface.start_play_audio(ok);
		// 1100 ms passes the 1000 ms end of ok, giving play_complete; the 600 ms below passes
		// bad's error at 500 ms, giving play_error.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		SdkInterface.start_play_audio(bad);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		SdkInterface.stop_play_audio();

		// Only the first two lines are checked; anything stop_play_audio adds afterwards is left
		// open.
		assertEquals(Arrays.asList("platform_sdk_audio_callback play_complete", "platform_sdk_audio_callback play_error"),
				logs("Lua").subList(0, 2));
	}

	@Test
	public void webViewOpensKeepsLinksGoesBackAndCloses()
	{
		// open_url leaves the app through an ACTION_VIEW intent instead of using the in-game web
		// view.
		SdkInterface.open_url("http://example.com/a");
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://example.com/a", view.getDataString());

		SdkInterface.open_web_view(10, 20, 300, 200, 2, "http://example.com/b");
		ViewGroup content = activity.findViewById(android.R.id.content);
		// Child 0 is the game's view; the web view is added as child 1, with x and y as left and
		// top margins and the next two arguments as its size.
		WebView webView = (WebView) content.getChildAt(1);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) webView.getLayoutParams();
		assertEquals(Arrays.asList(10, 20, 300, 200), Arrays.asList(params.leftMargin, params.topMargin, params.width,
				params.height));
		assertEquals("http://example.com/b", shadowOf(webView).getLastLoadedUrl());

		// http links load inside the same web view; the tel: link is not loaded there, so the last
		// URL stays the same.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://example.com/c");
		assertEquals("http://example.com/c", shadowOf(webView).getLastLoadedUrl());
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "tel:10086");
		assertEquals("http://example.com/c", shadowOf(webView).getLastLoadedUrl());

		shadowOf(webView).setCanGoBack(true);
		// With history to go back to, back steps the web view back once and no exit dialog
		// appears.
		activity.onBackPressed();
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Closing removes the web view, so only the game view is left, and focus returns to the GL
		// surface view.
		SdkInterface.close_web_view();
		assertEquals(1, content.getChildCount());
		assertTrue(activity.getGLSurfaceView().hasFocus());
	}

	@Test
	public void backWithoutAWebViewAsksBeforeExit()
	{
		// With no web view, back opens a confirm dialog; its title and button labels are checked
		// as exact strings.
		activity.onBackPressed();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();

		assertEquals("确定要退出游戏吗？", shadowOf(dialog).getTitle().toString());
		assertEquals("确定", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// The negative button only dismisses the dialog, so the activity keeps running.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("取消", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void hooksThisChannelLeavesEmptyReachTheImplAndDoNothing()
	{
		// Each of these calls reaches YijieSdkInterfaceImpl and does nothing: there is no Lua
		// callback and no SFOnline call beyond setup's onResume.
		SdkInterface.sdk_enterRegister();
		SdkInterface.sdk_enterUserCenter();
		SdkInterface.sdk_showWelcome();
		SdkInterface.register_real_name();
		SdkInterface.query_anti_addiction_state("u1");
		SdkInterface.call_custom_function("name", "value");
		SdkInterface.sdk_vivo_enterRechargeCenter("p1", "name", "desc");
		SdkInterface.sdk_enterRechargeCenter(1, "p1");
		shadowOf(Looper.getMainLooper()).idle();

		// Default answers are an empty gamepad state and no OBB support; ObbTest overrides the
		// latter in a subclass.
		assertEquals("", SdkInterface.get_gamepad_state());
		assertFalse(SdkInterface.is_obb_supported());
		assertTrue(logs("Lua").isEmpty());
		assertEquals(Arrays.asList("onResume"), logs("SFOnline"));
	}
}
