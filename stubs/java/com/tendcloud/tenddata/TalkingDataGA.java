// Stand-in for the TalkingData game statistics SDK: there is no statistics server here, so each
// report is logged under the tag "TalkingData".
package com.tendcloud.tenddata;

import android.content.Context;
import android.util.Log;

public class TalkingDataGA
{
	static final String TAG = "TalkingData";

	/**
	 * Logs only; TalkingData starts sending statistics from here.
	 */
	public static void init(Context context, String appId, String channelId)
	{
		Log.i(TAG, "init " + appId + " " + channelId);
	}

	public static void onResume(Context context)
	{
		Log.i(TAG, "onResume");
	}

	public static void onPause(Context context)
	{
		Log.i(TAG, "onPause");
	}
}
