// Stand-in for the SFOnline sign-in and billing SDK: no sign-in or billing service is reached.
// Login signs in one local user of this device (a fresh token each time) when a network is up,
// pay answers unpaid unless a test has called setPaid(true), and every call is logged under the
// tag "SFOnline".
package com.snowfish.cn.ganga.helper;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Log;

import java.util.UUID;

public class SFOnlineHelper
{
	private static final String TAG = "SFOnline";
	private static SFOnlineLoginListener sLoginListener;
	private static boolean sPaid = false;

	/** Only a test's own call sets the billing answer; it starts unpaid. */
	public static void setPaid(boolean paid)
	{
		sPaid = paid;
	}

	public static void onCreate(Activity activity)
	{
		Log.i(TAG, "onCreate");
	}

	public static void onRestart(Activity activity)
	{
		Log.i(TAG, "onRestart");
	}

	public static void onResume(Activity activity)
	{
		Log.i(TAG, "onResume");
	}

	public static void onPause(Activity activity)
	{
		Log.i(TAG, "onPause");
	}

	public static void onStop(Activity activity)
	{
		Log.i(TAG, "onStop");
	}

	public static void onDestroy(Activity activity)
	{
		Log.i(TAG, "onDestroy");
	}

	public static void setLoginListener(Activity activity, SFOnlineLoginListener listener)
	{
		sLoginListener = listener;
	}

	/**
	 * The listener hears the result before login returns, and no sign-in service is reached; the
	 * SFOnline SDK signs in through the channel and answers later.
	 */
	public static void login(Activity activity, String customParams)
	{
		Log.i(TAG, "login " + customParams);
		NetworkInfo network = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();

		if (network == null || !network.isConnected())
		{
			sLoginListener.onLoginFailed("no network", customParams);
			return;
		}

		String channelId = null;

		try
		{
			channelId = activity.getPackageManager()
					.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData
					.getString("com.snowfish.channelid");
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.e(TAG, e.toString());
		}

		String deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		SFOnlineUser user = new SFOnlineUser(activity.getPackageName(), channelId, channelId + "_" + deviceId,
				"player_" + deviceId, UUID.randomUUID().toString());

		sLoginListener.onLoginSuccess(user, customParams);
	}

	public static void logout(Activity activity, String customParams)
	{
		Log.i(TAG, "logout " + customParams);
		sLoginListener.onLogout(customParams);
	}

	/**
	 * Answers at once, with no payment screen and no charge, and only logs price and callBackUrl;
	 * the SFOnline SDK takes payment through the channel and notifies callBackUrl from its server.
	 */
	public static void pay(Context context, int price, String itemName, int count, String callBackInfo,
			String callBackUrl, SFOnlinePayResultListener listener)
	{
		Log.i(TAG, "pay " + price + " " + itemName + " " + count + " " + callBackInfo + " " + callBackUrl);

		if (sPaid)
		{
			listener.onOderNo(UUID.randomUUID().toString());
			listener.onSuccess(itemName);
		}
		else
		{
			listener.onFailed("unpaid");
		}
	}

	public static void setData(Context context, String key, String value)
	{
		Log.i(TAG, "setData " + key + " " + value);
	}

	public static void setRoleData(Context context, String roleId, String roleName, String roleLevel,
			String zoneId, String zoneName)
	{
		Log.i(TAG, "setRoleData " + roleId + " " + roleName + " " + roleLevel + " " + zoneId + " " + zoneName);
	}
}
