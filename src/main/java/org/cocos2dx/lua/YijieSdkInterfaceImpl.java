/*
 * Adapts the game's platform-neutral SDK calls to the SFOnlineHelper login and payment API and
 * relays the results to Lua through Cocos2dxLuaJavaBridge. sdk_init registers the activity and
 * login listener with SFOnlineHelper on the UI thread, looks up the channel string over HTTP and
 * hands it to Lua on the GL thread. A successful SDK login starts LoginCheck, which checks the
 * session with a server in the background, sets the login flag on the shared static LoginHelper
 * and calls the Lua success callback. SdkPay refuses to charge until that flag is set. Role events
 * send a JSON snapshot through setData, and activity lifecycle calls are forwarded one-to-one.
 */
package org.cocos2dx.lua;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import cn.mivivo.sdk.SdkInterface;
import cn.mivivo.sdk.SdkInterfaceImpl;

import com.snowfish.cn.ganga.helper.SFOnlineHelper;
import com.snowfish.cn.ganga.helper.SFOnlineLoginListener;
import com.snowfish.cn.ganga.helper.SFOnlinePayResultListener;
import com.snowfish.cn.ganga.helper.SFOnlineUser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class YijieSdkInterfaceImpl extends SdkInterfaceImpl
{
	private static String TAG = "sgf_sdk";

	/**
	 * Channel string, replaced by getChannel during sdk_init. It prefixes both the Lua platform
	 * callback and the payment attach string, so a payment made before sdk_init returns carries
	 * the default.
	 */
	private String mPF = "hongyou";

	public YijieSdkInterfaceImpl(AppActivity ac)
	{
		super(ac);
	}
	
	/**
	 * Snapshots the current role from the SdkInterface getters. Level and server id are turned
	 * into strings by concatenation. roleLevelMTime is Unix seconds, so 1700000000123 ms becomes
	 * "1700000000". If a put throws, the partly filled object is still sent under the given
	 * action.
	 */
	private void uploadData(final String action){
		JSONObject jsonObj = new JSONObject();
		try {  
			jsonObj.put("roleId", SdkInterface.get_role_id());
			jsonObj.put("roleName", SdkInterface.get_role_name());
			jsonObj.put("roleLevel", "" + SdkInterface.get_role_level());
			jsonObj.put("zoneId", "" + SdkInterface.get_server_id());
			jsonObj.put("zoneName", SdkInterface.get_zone_name());
			jsonObj.put("balance", SdkInterface.get_role_balance());
			jsonObj.put("vip", SdkInterface.get_role_vip());
			jsonObj.put("partyName", SdkInterface.get_role_guild_name());
			jsonObj.put("roleCTime", SdkInterface.get_role_reg_time());
			String S_TIME = Long.toString(System.currentTimeMillis()/1000);
			jsonObj.put("roleLevelMTime", S_TIME);
			
		}  catch (JSONException e) {
			e.printStackTrace();
		}
		String dataStr = jsonObj.toString();
		SFOnlineHelper.setData(mActivity, action, dataStr);  
	}


	/**
	 * Reads the channel id from the manifest meta-data and asks the server for the matching
	 * channel. The HTTP request blocks the calling thread. Any network or JSON failure is logged,
	 * and the default string is returned.
	 */
	private String getChannel(){
		ApplicationInfo applicationInfo = null;
		try {
			applicationInfo = mActivity.getPackageManager()
			.getApplicationInfo(mActivity.getPackageName(),
			PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		String id = applicationInfo.metaData.getString("com.snowfish.channelid");
		String channel = "hongyou";

		try {
			String url = "http://intf.example/yijie_hongyou/getchannel.php" + "?id=" + id;
			JSONObject jsonObj = new JSONObject(UrlRequest.request(url));
			int ret = 0;
			if(jsonObj.has("ret")){
				ret = jsonObj.getInt("ret");
			}
			// A missing "ret" counts as 0, so {"channel":"x"} yields "x". {"ret":1} keeps the
			// default, and so does a ret of 0 without "channel".
			if(ret == 0){
				channel = jsonObj.has("channel") ? jsonObj.getString("channel") : "hongyou";
			}
		}catch (Exception e) {
			Log.i(TAG, "get channel id fail with msg " + e.getMessage());
		}

		return channel;
	}
 
	/**
	 * Registers the SDK login callbacks, then caches the LoginHelper singleton in the static
	 * helper. The callbacks null-check helper because of this order.
	 */
	private void setLoginListener(){
		SFOnlineHelper.setLoginListener(mActivity, new SFOnlineLoginListener() {
			@Override
			public void onLoginSuccess(SFOnlineUser user, Object jUserInfo) {
				if(helper != null){
					Log.i(TAG, "setOnlineUser");
					helper.setOnlineUser(user);
				}
				Log.i(TAG, "setLoginListener onLoginSuccess");
				Toast.makeText(mActivity, "登陆成功", Toast.LENGTH_LONG).show();
				
				// LoginCheck is started on a new thread so the SDK callback returns at once.
				new Thread(new Runnable() {
					public void run() {
						LoginCheck(user);
					}
				}).start();
			}
			@Override
			public void onLoginFailed(String desc, Object jInfo) {
				Log.i(TAG, "setLoginListener onLoginFailed "+desc);
				Toast.makeText(mActivity, "登陆失败", Toast.LENGTH_LONG).show();
			}

			@Override
			public void onLogout(Object jlogoutInfo) {
				Log.i(TAG, "setLoginListener onLoginSuccess");
				Toast.makeText(mActivity, "已成功登出", Toast.LENGTH_LONG).show();
				// Logout, whether started by the SDK or by sdk_exitGame, resets the game through
				// the Lua global ResetGame. As with every Lua call in this class, it runs on the
				// GL thread.
				mActivity.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						Log.e(TAG, "reset game");
						Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("ResetGame", "");
					}
				});
			}
		});
		helper = LoginHelper.instance();
	}

	@Override
	public void sdk_init()
	{
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() 
			{
				Log.i(TAG, "sdk_init");
				SFOnlineHelper.onCreate(mActivity);
				setLoginListener();
			}
		});
		// getChannel runs on the caller's thread after the SDK init has only been posted, so the
		// two may finish in either order. The Lua callback string has the form
		// channel^channel-001, e.g. "abc" gives "abc^abc-001".
		mPF = getChannel();
		Log.i(TAG, "get platform: " + mPF);
		final String callbackStr = mPF+"^"+mPF+"-001";
		mActivity.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("platform_sdk_set_platform", callbackStr);
			}
		});
	}
	
	@Override
	public void onRestart()
	{
		SFOnlineHelper.onRestart(mActivity);
	}


	@Override
	public void onResume()
	{
		SFOnlineHelper.onResume(mActivity);
	}
	
	@Override
	public void onPause()
	{
	        SFOnlineHelper.onPause(mActivity);
	}
	@Override
	public void onDestroy()
	{
		SFOnlineHelper.onDestroy(mActivity);
	}

	@Override
	public void onStop()
	{
		SFOnlineHelper.onStop(mActivity);
	}

	@Override
	public void sdk_notifyRoleLevelUp()
	{
		Log.i(TAG, "sdk_notifyRoleLevelUp " + SdkInterface.get_role_level());
		uploadData("levelUp");
	}
	@Override
	public void sdk_notifyRoleCreated()
	{
		Log.i(TAG, "sdk_notifyRoleCreated " + SdkInterface.get_role_level());
		uploadData("createrole");
	}

	@Override
	public void sdk_sendEnterGameStatics()
	{
		// Sends the basic role identity to the SDK before the fuller enterServer snapshot goes out
		// through uploadData.
		SFOnlineHelper.setRoleData(mActivity,  
		SdkInterface.get_role_id(),  
		SdkInterface.get_role_name(),  
		"" + SdkInterface.get_role_level(),  
		"" + SdkInterface.get_server_id(),  
		SdkInterface.get_zone_name());
		Log.i(TAG, "sdk_sendEnterGameStatics " + SdkInterface.get_role_level());
		uploadData("enterServer");
	}

	@Override
	public void sdk_showWelcome() // 显示一个欢迎运营商的界面
	{

	}
	
	@Override
	public void sdk_enterGame() // 进入游戏
	{
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() 
			{
				Log.i(TAG, "sdk_enterGame");
				SFOnlineHelper.login(mActivity, "Login");
			}
		});
	}

	@Override
	public void sdk_exitGame() // 结束游戏
	{
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.i(TAG, "sdk_exitGame");
				if (helper != null){
					helper.setOnlineUser(null);
					helper.setLogin(false);
					// Local login state is cleared first. The SDK logout follows 200 ms later on
					// the helper's handler, and its onLogout callback then resets the game.
					helper.getHandler(mActivity).postDelayed(new Runnable() {
			            @Override
			            public void run() {
							Log.e(TAG, "logout in postAtTime");
			            	SFOnlineHelper.logout(mActivity, "Logout");
			            }
					}, 200);
				}
			}
		});
	}
	@Override
	public void sdk_enterRechargeCenter() // 充值中心
	{
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				SdkPay(0);
			}
		});
	}
	
	@Override
	public void sdk_enterUserCenter() // 用户中心
	{
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				
			}
		});
	}
	
	@Override
	public void sdk_enterRechargeCenter(final int money) // 充值中心
	{
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				SdkPay(money);
			}
		});
	}
	@Override
	public void sdk_enterRegister() // 注册请求
	{
		mActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				
			}
		});
	}

	/**
	 * The amount passed to pay is money*100, and the title count is money*200; for example, 6
	 * gives 600 and "1200…". A value of 25 gets a fixed title instead. The attach string is
	 * channel_server_rechargeType_roleId, e.g. "abc_3_1_9001", and is sent along with the order.
	 */
	private void SdkPay(final int money)
	{
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.i(TAG, "SdkPay");
				HashMap<String, String> params = new HashMap<String, String>();
				String title = money*200 + "元宝";
				if(money == 25)
				{
					title = "1000元宝月度礼包";
				}

				String attach = String.format("%s_%d_%d_%s", mPF, SdkInterface.get_server_id(), SdkInterface.get_recharge_type(), SdkInterface.get_role_id());
				// 判断是否已经登录
				if(!LoginHelper.instance().isLogin()){
					Toast.makeText(mActivity, "用户未登陆", Toast.LENGTH_SHORT).show();
				}else{
					SFOnlineHelper.pay(mActivity, money*100, title, 1, attach, "http://intf.example/yijie_hongyou/recharge.php",  new SFOnlinePayResultListener() {
						
						@Override
						public void onFailed(String msg) {
							LoginHelper.showMessage("充值失败："+msg, mActivity);
						}
						
						@Override
						public void onOderNo(String no) {
							LoginHelper.showMessage("订单号:"+no, mActivity);
						}
						
						@Override
						public void onSuccess(String msg) {
							LoginHelper.showMessage("充值成功："+msg, mActivity);
						}
					});			
				}
			}
		});
	}
	
	/**
	 * Returns null and shows a message when there is no helper or online user, and callers treat
	 * null as "skip the request". Otherwise it builds the query from the product code and channel
	 * id, plus the URL-encoded channel user id and token.
	 */
	private String createLoginURL() throws UnsupportedEncodingException{
		String loginStr = null;
		if (helper == null || helper.getOnlineUser() == null) {
			LoginHelper.showMessage("未登录", mActivity);
		} else {
			SFOnlineUser user = helper.getOnlineUser();
			loginStr = "?app=" + user.getProductCode()+"&sdk="+user.getChannelId()+"&uin="+URLEncoder.encode(user.getChannelUserId(), "utf-8")+"&sess="+
					URLEncoder.encode(user.getToken(), "utf-8");
		}
		return loginStr;
	}
	
	/**
	 * In debug mode the user is marked logged in without any server check.
	 */
	public void LoginCheck(final SFOnlineUser user){
		if(helper == null){
			Log.e(TAG, "Error, helper为null");
			return;
		}
		if(helper.isDebug()){
			helper.setLogin(true);
			return;
		}
		Log.e(TAG, "LoginCheck user:" + user.toString());
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String loginQuery = createLoginURL();
					String url = loginQuery == null ? null : "http://intf.example/yijie_hongyou/login.php" + loginQuery;
					Log.e(TAG, "request url: http://intf.example/yijie_hongyou/login.php");
					if (url != null) {
						String result =  LoginHelper.executeHttpGet(url);
						Log.e(TAG, "LoginCheck result:" + result);
						// Only a body equal to "SUCCESS", ignoring case, counts as verified. Any
						// other body, including null, clears the login flag.
						if(result != null && result.equalsIgnoreCase("SUCCESS")) {
							if (helper != null){
								helper.setLogin(true);
							}
							LoginHelper.showMessage("已验证成功登录", mActivity);
							
							String timestamp = Long.toString(System.currentTimeMillis()/1000);
							// The Lua callback receives channelUserId^userName^token^unixSeconds,
							// which is built only after the flag is set so that payment is already
							// allowed when Lua reacts.
							final String callbackStr = user.getChannelUserId()+"^"+user.getUserName()+"^"+user.getToken()+"^"+timestamp;
							
							Log.e(TAG, user.getChannelId());
							Log.e(TAG, user.getChannelUserId());
							// 登陆成功通知
							mActivity.runOnGLThread(new Runnable() {
								@Override
								public void run() {
									Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("platform_sdk_enterGameSuccessCallback", callbackStr);
								}
							});
						}
						else {
							if (helper != null){
								helper.setLogin(false);
							}
							LoginHelper.showMessage("未登录", mActivity);
						}
					}
				} catch (Exception e) {
					// A failure here is only logged, and the login flag keeps its previous value.
					Log.e(TAG, "LoginCheck ERROR:"+e.toString());
				}
			}
		}).start();
	}
	/**
	 * Static, so it is shared by all instances and by the listener callbacks. It stays null until
	 * setLoginListener has run on the UI thread.
	 */
	static LoginHelper helper = null;
}
