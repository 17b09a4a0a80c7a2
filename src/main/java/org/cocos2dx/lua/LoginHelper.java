/*
 * Keeps the channel user and the back end's login verdict in one lazily made singleton, next to
 * helpers for main-thread work, toasts and a blocking GET.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.snowfish.cn.ganga.helper.SFOnlineUser;

import java.io.IOException;

/** Holds the signed-in channel user and whether the back end has accepted the login. */
public class LoginHelper
{
	private static LoginHelper sInstance;

	/**
	 * volatile, so a write made on one thread is seen by reads on any other without locking.
	 */
	private volatile SFOnlineUser mOnlineUser;
	private volatile boolean mLogin = false;
	private boolean mDebug = false;

	/**
	 * synchronized so that two first callers can't each create their own instance.
	 */
	public static synchronized LoginHelper instance()
	{
		if (sInstance == null)
			sInstance = new LoginHelper();

		return sInstance;
	}

	public SFOnlineUser getOnlineUser()
	{
		return mOnlineUser;
	}

	public void setOnlineUser(SFOnlineUser user)
	{
		mOnlineUser = user;
	}

	public boolean isLogin()
	{
		return mLogin;
	}

	public void setLogin(boolean login)
	{
		mLogin = login;
	}

	/** When true, a login is taken without asking the back end. */
	public boolean isDebug()
	{
		return mDebug;
	}

	/** A Handler on the main thread. */
	public Handler getHandler(Context context)
	{
		// A new Handler on every call; whatever is posted to it runs on the context's main looper,
		// whichever thread posts it.
		return new Handler(context.getMainLooper());
	}

	/** Shows a toast on the UI thread; may be called from any thread. */
	public static void showMessage(final String msg, final Activity activity)
	{
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Blocks the calling thread for the whole request; an IOException from UrlRequest, timeouts
	 * included, passes straight through.
	 */
	public static String executeHttpGet(String url) throws IOException
	{
		return UrlRequest.request(url);
	}
}
