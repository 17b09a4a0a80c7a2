/*
 * Tests the channel flow against the local back end through the JVM proxy: sdk_init fetches the
 * platform, sdk_enterGame logs in through SFOnline and login.php, and then come logout, recharge
 * and role reporting. Results are read from the Lua log, toasts, LoginHelper and the SFOnline log,
 * and replies arrive on network threads, hence waitFor.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import cn.mivivo.sdk.SdkInterface;

import com.snowfish.cn.ganga.helper.SFOnlineHelper;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class ChannelTest extends AppTestCase
{
	/**
	 * Prefix of the Lua line sent after a successful login; the rest is four fields joined by ^.
	 */
	private static final String LOGIN_CALLBACK = "platform_sdk_enterGameSuccessCallback ";

	private void setChannelId(String id)
	{
		// Rewrites com.snowfish.channelid in the app's own meta-data, which sdk_init and
		// sdk_enterGame read on each call.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData
				.putString("com.snowfish.channelid", id);
	}

	private void login() throws Exception
	{
		SdkInterface.sdk_init();
		SdkInterface.sdk_enterGame();
		// Login finishes off the main thread, so the looper is pumped until the callback line
		// shows up.
		waitFor(() -> logs("Lua").stream().anyMatch(m -> m.startsWith(LOGIN_CALLBACK)));
	}

	@Test
	public void initTakesTheChannelFromTheBackEndOrTheDefault()
	{
		// The manifest's channel id is known to the back end and yields yijie; "unknown" is not,
		// so the hongyou default is set instead.
		SdkInterface.sdk_init();
		setChannelId("unknown");
		SdkInterface.sdk_init();

		assertEquals(Arrays.asList("platform_sdk_set_platform yijie^yijie-001",
				"platform_sdk_set_platform hongyou^hongyou-001"), logs("Lua"));
	}

	@Test
	public void loginCheckedByTheBackEndTellsLua() throws Exception
	{
		login();

		String[] fields = logs("Lua").get(1).substring(LOGIN_CALLBACK.length()).split("\\^");
		assertEquals(4, fields.length);
		assertEquals(LoginHelper.instance().getOnlineUser().getChannelUserId(), fields[0]);
		assertTrue(fields[0].startsWith("yijie-1001_"));
		assertEquals(LoginHelper.instance().getOnlineUser().getToken(), fields[2]);
		assertTrue(LoginHelper.instance().isLogin());
	}

	@Test
	public void loginRefusedLeavesTheUserLoggedOut() throws Exception
	{
		SdkInterface.sdk_init();
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network, sdk_enterGame fails at once: the toast is already there, without
		// waiting.
		shadowOf(cm).setActiveNetworkInfo(null);
		SdkInterface.sdk_enterGame();
		assertEquals("登陆失败", ShadowToast.getTextOfLatestToast());

		shadowOf(cm).setActiveNetworkInfo(network);
		// With an empty channel id the login is refused; the verdict arrives asynchronously as a
		// toast, and Lua has heard only the platform line.
		setChannelId("");
		SdkInterface.sdk_enterGame();
		waitFor(() -> "未登录".equals(ShadowToast.getTextOfLatestToast()));

		assertFalse(LoginHelper.instance().isLogin());
		assertEquals(1, logs("Lua").size());
	}

	@Test
	public void logoutResetsTheGameAfter200ms() throws Exception
	{
		login();
		// Logout clears the user and the flag at once, but ResetGame reaches Lua only after 200 ms
		// of looper time: 199 ms is not enough, one more millisecond is.
		SdkInterface.sdk_exitGame();

		assertNull(LoginHelper.instance().getOnlineUser());
		assertFalse(LoginHelper.instance().isLogin());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(199));
		assertFalse(logs("Lua").contains("ResetGame "));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertTrue(logs("Lua").contains("ResetGame "));
	}

	@Test
	public void rechargeNeedsALoginAndPaysMoneyTimes100() throws Exception
	{
		SdkInterface.sdk_init();
		// Forces the logged-out state, so recharge stops at a toast and nothing is paid.
		LoginHelper.instance().setLogin(false);
		SdkInterface.sdk_enterRechargeCenter(25);
		assertEquals("用户未登陆", ShadowToast.getTextOfLatestToast());

		login();
		SdkInterface.set_server_id(7);
		SdkInterface.set_recharge_type(2);
		SdkInterface.set_role_id("r9");
		SdkInterface.sdk_enterRechargeCenter(25);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("充值失败：unpaid", ShadowToast.getTextOfLatestToast());

		// setPaid(true) lets the next pay succeed; it is reset right away, so later calls see an
		// unpaid result again.
		SFOnlineHelper.setPaid(true);
		SdkInterface.sdk_enterRechargeCenter(10);
		SFOnlineHelper.setPaid(false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("充值成功：2000元宝", ShadowToast.getTextOfLatestToast());

		List<String> pays = logs("SFOnline").stream().filter(m -> m.startsWith("pay")).toList();
		// The amount sent is yuan times 100 (25 gives 2500, 10 gives 1000), each amount has its
		// own item name, and yijie_7_2_r9 joins the platform, the server id, the recharge type and
		// the role id with underscores.
		assertEquals(Arrays.asList(
				"pay 2500 1000元宝月度礼包 1 yijie_7_2_r9 http://intf.example/yijie_hongyou/recharge.php",
				"pay 1000 2000元宝 1 yijie_7_2_r9 http://intf.example/yijie_hongyou/recharge.php"), pays);
	}

	@Test
	public void roleDataIsReportedAsJsonFromTheGetters() throws Exception
	{
		SdkInterface.set_role_level(1);
		SdkInterface.set_role_id("r1");
		SdkInterface.set_role_name("Hero");
		SdkInterface.set_server_id(3);
		SdkInterface.set_zone_name("S3");
		// Clears the log so that only the calls below are counted.
		ShadowLog.clear();

		// Raising the level to 2 reports one levelUp, with numbers sent as strings; going back to
		// 1 reports nothing, which is why there are four lines in all.
		SdkInterface.set_role_level(2);
		SdkInterface.set_role_level(1);
		SdkInterface.sdk_notifyRoleCreated();
		SdkInterface.sdk_sendEnterGameStatics();

		List<String> sent = logs("SFOnline");
		assertEquals(4, sent.size());
		assertTrue(sent.get(0).startsWith("setData levelUp {"));
		JSONObject levelUp = new JSONObject(sent.get(0).substring("setData levelUp ".length()));
		assertEquals("2", levelUp.getString("roleLevel"));
		assertEquals("r1", levelUp.getString("roleId"));
		assertEquals("3", levelUp.getString("zoneId"));
		// notifyRoleCreated sends createrole JSON with its fields in this order, then setRoleData
		// with the id, name, level, server id and zone name.
		assertTrue(sent.get(1).startsWith("setData createrole {\"roleId\":\"r1\",\"roleName\":\"Hero\",\"roleLevel\":\"1\""));
		assertEquals("setRoleData r1 Hero 1 3 S3", sent.get(2));
		assertTrue(sent.get(3).startsWith("setData enterServer {"));
	}
}
