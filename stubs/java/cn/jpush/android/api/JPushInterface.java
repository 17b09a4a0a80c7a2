// Stand-in for the JPush push SDK: there is no push server here. init hands out a registration id
// and a device id, kept in the app's preferences; the pending local notifications are kept by id,
// and each change is logged under the tag "JPush" with the ids still pending.
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import cn.jpush.android.data.JPushLocalNotification;

import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class JPushInterface
{
	private static final String TAG = "JPush";
	private static final Map<Long, JPushLocalNotification> sLocalNotifications = new TreeMap<Long, JPushLocalNotification>();

	private static SharedPreferences prefs(Context context)
	{
		return context.getSharedPreferences("jpush", Context.MODE_PRIVATE);
	}

	/**
	 * Makes both ids on the first call and keeps them in preferences, so they are set before init
	 * returns; the JPush SDK gets the registration id from its push server, and it stays empty
	 * until registration succeeds.
	 */
	public static void init(Context context)
	{
		SharedPreferences prefs = prefs(context);

		if (!prefs.contains("registration_id"))
			prefs.edit().putString("registration_id", UUID.randomUUID().toString().replace("-", ""))
					.putString("udid", UUID.randomUUID().toString()).commit();
		Log.i(TAG, "init " + getRegistrationID(context));
	}

	public static String getRegistrationID(Context context)
	{
		return prefs(context).getString("registration_id", "");
	}

	public static String getUdid(Context context)
	{
		return prefs(context).getString("udid", "");
	}

	public static void onResume(Context context)
	{
		Log.i(TAG, "onResume");
	}

	public static void onPause(Context context)
	{
		Log.i(TAG, "onPause");
	}

	public static synchronized void clearLocalNotifications(Context context)
	{
		sLocalNotifications.clear();
		Log.i(TAG, "clear, pending " + sLocalNotifications.keySet());
	}

	public static synchronized void removeLocalNotification(Context context, long notificationId)
	{
		sLocalNotifications.remove(notificationId);
		Log.i(TAG, "remove " + notificationId + ", pending " + sLocalNotifications.keySet());
	}

	/**
	 * Only keeps and logs the notification, which is never shown; the JPush SDK schedules it to
	 * appear at its broadcast time.
	 */
	public static synchronized void addLocalNotification(Context context, JPushLocalNotification notification)
	{
		sLocalNotifications.put(notification.getNotificationId(), notification);
		Log.i(TAG, "add " + notification + ", pending " + sLocalNotifications.keySet());
	}
}
