/*
 * Serves as a static bridge between a Cocos2d-x game and Android: game script calls these static
 * methods, and results go back through Cocos2dxLuaJavaBridge global functions, usually posted to
 * the GL thread. All methods share static state (activity, surface view, impl, role and order
 * data, recorder, player, web view, download view), so init must run first. Store and account
 * calls are forwarded to SdkInterfaceImpl, and statistics calls go to StatInterface on the UI
 * thread. The OBB expansion file is handled in steps: check the installed version, download
 * through DownloadTask, then unzip on a worker thread. Worker threads report progress as Messages
 * to MsgHandler, which updates the download view on the thread that created it.
 */
package cn.mivivo.sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.tencent.bugly.crashreport.CrashReport;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class SdkInterface
{
	/**
	 * Values for the flags argument of open_web_view; only FLAG_OPEN_URL_IN_CURRENT_BROWER changes
	 * behaviour, by keeping link navigation inside the WebView.
	 */
	private static final int FLAG_OPEN_URL_IN_NEW_BROWER = 1;
	private static final int FLAG_OPEN_URL_IN_CURRENT_BROWER = 2;

	/**
	 * Backgrounds are drawables named download_bg_1 to download_bg_3, and mDownloadBgIndex cycles
	 * through 1..MAX_DOWNLOAD_BG_INDEX.
	 */
	private static final int MAX_DOWNLOAD_BG_INDEX = 3;

	/**
	 * Message codes read by MsgHandler; for both progress codes, arg1 is the current count and
	 * arg2 the total.
	 */
	public static final int MSG_TYPE_DOWNLOAD_PROGRESS = 1;
	public static final int MSG_TYPE_DOWNLOAD_ERROR = 2;
	public static final int MSG_TYPE_UNZIP_PROGRESS = 3;
	public static final int MSG_TYPE_UNZIP_ERROR = 4;
	public static final int MSG_TYPE_CHANGE_BG = 5;

	private static String TAG = "sgf_sdk";
	protected static Cocos2dxActivity mActivity;
	private static Cocos2dxGLSurfaceView mGlSurfaceView;
	private static WebView m_webView;
	private static View mDownloadView;
	private static MediaRecorder mRecorder;
	private static MediaPlayer mPlayer;
	private static AudioManager mAudioManager;
	private static SdkInterfaceImpl mImpl;
	private static StatInterface mStatIf;
	/**
	 * Starts as a random UUID from init and is replaced only through set_new_order_id.
	 */
	private static String mOrderId;
	private static int mServerId = 0;
	private static int mZoneId = 0;
	private static String mZoneName;
	private static String mRoleId;
	private static String mRoleName;
	private static String mRoleGuildName;
	/**
	 * Starts at 1 so that the first set_role_level above 1 counts as a level-up.
	 */
	private static int mRoleLevel = 1;
	private static int mRoleVip;
	private static int mRoleBalance;
	private static int mRoleRegTime;
	private static int mRechargeType = 0;
	private static MsgHandler mMsgHandler;
	private static FrameLayout mRootView;
	private static DownloadTask mDownloadTask;

	/**
	 * Stored in milliseconds; set_max_record_duration takes seconds.
	 */
	private static int mMaxRecordDuration = 10 * 1000; // 10 seconds
	private static int mRecordOutputFormat = MediaRecorder.OutputFormat.AMR_NB;
	private static int mAudioEncoder = MediaRecorder.AudioEncoder.AMR_NB;
	private static boolean mEnableJPush = true;
	private static int mDownloadBgIndex = 1;


	public static void init(Cocos2dxActivity activity, Cocos2dxGLSurfaceView glSurfaceView, SdkInterfaceImpl impl)
	{
		// Equivalent to init with JPush enabled.
		SdkInterface.init(activity, glSurfaceView, impl, true);
	}

	public static void init(Cocos2dxActivity activity, Cocos2dxGLSurfaceView glSurfaceView, SdkInterfaceImpl impl,
			boolean enableJPush)
	{
		mActivity = activity;
		mGlSurfaceView = glSurfaceView;
		mImpl = impl;
		// Gives get_new_order_id a value before the game sets one.
		mOrderId = UUID.randomUUID().toString();
		mAudioManager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
		mStatIf = new TalkingDataInterface(mActivity);
		mEnableJPush = enableJPush;

		// When disabled, the JPush getters return empty strings and the lifecycle hooks skip
		// JPush.
		if(mEnableJPush)
			JPushInterface.init(mActivity);

		// The no-argument Handler binds to the calling thread's Looper, so init must run on the UI
		// thread for MsgHandler to touch views safely.
		mMsgHandler = new MsgHandler();
	}

	public static void init_crash_report(String appid, boolean isDebug, String channelId, String version)
	{
		Context context = mActivity.getApplicationContext();
		CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context);
		strategy.setAppChannel(channelId);
		strategy.setAppVersion(version);
		// Delays crash reports by 5000 ms after startup.
		strategy.setAppReportDelay(5 * 1000);

		CrashReport.initCrashReport(context, appid, isDebug, strategy);
	}

	public static boolean is_debuggable()
	{
		// Reads the debuggable bit from the installed application's flags rather than from build
		// configuration.
		return (mActivity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static boolean is_wifi_connected()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) mActivity
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connectivityManager != null)
		{
			NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

			if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
				return true;
		}

		// Also false when the service is missing or there is no active network, for example in
		// airplane mode.
		return false;
	}

	public static boolean is_obb_supported()
	{
		return mImpl.is_obb_supported();
	}

	public static void start_record_audio(String filename)
	{
		// Releasing any previous recorder first means only one recording exists at a time.
		stop_record_audio();

		mRecorder = new MediaRecorder();
		mRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener()
		{

			@Override
			public void onError(MediaRecorder mr, int what, int extra)
			{
				Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("platform_sdk_audio_callback", "record_error");
			}

		});

		// The current music volume is saved so it can be restored after the recorder is set up.
		int maxLevel = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int currentLevel = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		try
		{
			// Music volume is raised to maximum only while the recorder is configured, then
			// restored on both the success and failure paths.
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxLevel, 0);
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(mRecordOutputFormat);
			// A recording stops on its own after mMaxRecordDuration milliseconds, 10000 by
			// default.
			mRecorder.setMaxDuration(mMaxRecordDuration);
			mRecorder.setOutputFile(filename);
			mRecorder.setAudioEncoder(mAudioEncoder);
			mRecorder.prepare();
			mRecorder.start();

			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentLevel, 0);
		}
		catch (IOException e)
		{
			Log.e("sgf", "start_record_audio failed");
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentLevel, 0);
			mRecorder.release();
			mRecorder = null;
			Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("platform_sdk_audio_callback", "record_error");
		}
	}

	public static void stop_record_audio()
	{
		if (mRecorder == null)
			return;

		String result = "record_complete";
		try
		{
			// MediaRecorder.stop throws RuntimeException when no valid audio was captured, which
			// is reported to the script as record_error instead of record_complete.
			mRecorder.stop();
		}
		catch (RuntimeException e) // nothing was recorded
		{
			result = "record_error";
		}
		mRecorder.release();
		mRecorder = null;
		final String callback = result;
		// The result goes to the game script on the GL thread, after the recorder has already been
		// released.
		mActivity.runOnGLThread(new Runnable()
		{

			@Override
			public void run()
			{
				Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("platform_sdk_audio_callback", callback);
			}
		});
	}

	public static void start_play_audio(String filename)
	{
		// Any earlier player is released first, so starting a new clip silently cuts off the old
		// one without a completion callback.
		stop_play_audio();

		mPlayer = new MediaPlayer();
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				mActivity.runOnGLThread(new Runnable()
				{

					@Override
					public void run()
					{
						Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("platform_sdk_audio_callback",
								"play_complete");
					}
				});
			}

		});
		mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
		{
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra)
			{

				mActivity.runOnGLThread(new Runnable()
				{

					@Override
					public void run()
					{
						Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("platform_sdk_audio_callback",
								"play_error");
					}
				});

				// Returning false tells MediaPlayer the error was not handled, so the completion
				// listener also fires and the script may receive play_error followed by
				// play_complete.
				return false;
			}

		});

		try
		{
			mPlayer.setDataSource(filename);
			mPlayer.prepare();
			mPlayer.start();
		}
		catch (IOException e)
		{
			Log.e("sgf", "start_play_audio failed");
			Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("platform_sdk_audio_callback", "play_error");
		}
	}

	public static void stop_play_audio()
	{
		if (mPlayer == null)
			return;

		mPlayer.release();
		mPlayer = null;
	}

	public static void set_max_record_duration(int n)
	{
		// Converts seconds to milliseconds: 15 becomes 15000.
		mMaxRecordDuration = n * 1000;
	}

	public static void set_recorder_output_format(int fmt)
	{
		mRecordOutputFormat = fmt;
	}

	public static void set_audio_encoder(int encode)
	{
		mAudioEncoder = encode;
	}

	public static void query_anti_addiction_state(String uin)
	{
		mImpl.query_anti_addiction_state(uin);
	}

	public static String get_gamepad_state()
	{
		return mImpl.get_gamepad_state();
	}

	public static String get_jpush_registration_id()
	{
		// Returns an empty string when JPush was disabled at init.
		return mEnableJPush ? JPushInterface.getRegistrationID(mActivity) : "";
	}

	public static String get_device_id()
	{
		return mEnableJPush ? JPushInterface.getUdid(mActivity) : "";
	}

	public static int getDrawableIdByKey(String key)
	{
		// getIdentifier returns 0 when no resource of that name and type exists in the app
		// package.
		return mActivity.getResources().getIdentifier(key, "drawable", mActivity.getPackageName());
	}

	public static int getLayoutIdByKey(String key)
	{
		return mActivity.getResources().getIdentifier(key, "layout", mActivity.getPackageName());
	}

	public static int getIdByKey(String key)
	{
		return mActivity.getResources().getIdentifier(key, "id", mActivity.getPackageName());
	}

	public static String getStringByKey(String key)
	{
		Resources res = mActivity.getResources();

		// An unknown key yields identifier 0, and getString then throws
		// Resources.NotFoundException.
		return res.getString(res.getIdentifier(key, "string", mActivity.getPackageName()));
	}

	/**
	 * Counts entries in one full pass so unzipFile has a denominator for progress; any read error
	 * gives 0, which unzipFile treats as failure.
	 */
	private static int getZipFilesEntryNum(String filename)
	{
		int count = 0;

		try
		{
			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(filename)));

			while (zis.getNextEntry() != null)
				count++;

			zis.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			count = 0;
		}

		return count;
	}

	private static void refreshImageView(int imgIdx)
	{
		// Looks up views on mDownloadView, so this must only run while the download view is shown.
		final ImageView iv = mDownloadView.findViewById(getIdByKey("imageView"));
		final int resId = getDrawableIdByKey("download_bg_" + mDownloadBgIndex);

		iv.setImageResource(resId);
	}

	/**
	 * Runs on the Looper of the thread that created it in init and handles all view updates for
	 * the download and unzip flow, since worker threads cannot touch views.
	 */
	static class MsgHandler extends Handler
	{
		public void handleMessage(Message msg)
		{
			if (msg.what == MSG_TYPE_DOWNLOAD_PROGRESS)
			{
				// Multiplying by 100L in long avoids int overflow for large byte counts: 512000 of
				// 1024000 bytes gives 50%, shown as "500KB/1000KB (50%)"; arg2 must be nonzero.
				int progress = (int) (msg.arg1 * 100L / msg.arg2);
				final int kbcur = msg.arg1 / 1024;
				final int kbtotal = msg.arg2 / 1024;
				final TextView tv = mDownloadView.findViewById(getIdByKey("ttfProgress"));
				final ProgressBar pb = mDownloadView.findViewById(getIdByKey("progressBar"));

				tv.setText(kbcur + "KB/" + kbtotal + "KB (" + progress + "%)");
				pb.setProgress(progress);

				// Completion means the counts match and are positive; an empty total of 0/0 never
				// counts as complete.
				if (msg.arg1 == msg.arg2 && msg.arg1 > 0) // download complete.
				{
					File f_tmp = new File(getDownloadTmpFilePath());
					File f = new File(getObbFilePath());

					// The finished temporary file is renamed to the real OBB name before
					// extraction, so a partial download is never mistaken for a complete OBB.
					f_tmp.renameTo(f);

					tv.setText(getStringByKey("obb_download_complete"));

					final TextView ttfDesc = mDownloadView.findViewById(getIdByKey("ttfDesc"));

					ttfDesc.setText(getStringByKey("obb_extra_content"));
					// The same progress bar is reused for the unzip phase.
					pb.setProgress(0);
					doUnzipObb(f);
				}
			}
			else if (msg.what == MSG_TYPE_DOWNLOAD_ERROR)
			{
				// arg1 holds the byte offset to resume from, which the retry passes back to
				// startDownloadTask.
				final int curValue = msg.arg1;

				// dialog
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				// The dialog is not cancelable, so the only way forward is retrying the download.
				builder.setTitle(getStringByKey("obb_retry_download")).setIcon(android.R.drawable.ic_dialog_info)
						.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener()
						{

							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								startDownloadTask(curValue);
							}

						}).show();

			}
			else if (msg.what == MSG_TYPE_UNZIP_PROGRESS)
			{
				int progress = (int) (msg.arg1 * 100L / msg.arg2);
				final TextView tv = mDownloadView.findViewById(getIdByKey("ttfProgress"));
				final ProgressBar pb = mDownloadView.findViewById(getIdByKey("progressBar"));

				tv.setText(progress + "%");
				pb.setProgress(progress);

				// Like download completion, this fires only when the last entry's k equals n; if
				// any entry failed, k never reaches n and this branch never runs.
				if (msg.arg1 == msg.arg2 && msg.arg1 > 0) // unzip complete.
				{
					removeDownloadProgressView();

					SharedPreferences settings = mActivity.getPreferences(Context.MODE_PRIVATE);

					SharedPreferences.Editor editor = settings.edit();

					// Records the app version code whose OBB has been extracted, so
					// real_check_and_extrac_obb_files skips all work for this version afterwards.
					editor.putInt("installed_obb_ver", getVersionCode(mActivity));
					editor.commit();

					mActivity.runOnGLThread(new Runnable()
					{

						@Override
						public void run()
						{
							Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("platform_sdk_set_obb_extract_done",
									"");
						}
					});

					// A non-empty CDN means the OBB can be downloaded again, so the local copy is
					// scheduled for deletion when the process exits.
					if (!"".equals(mImpl.get_obb_download_cdn()))
					{
						File obb = new File(getObbFilePath());
						obb.deleteOnExit();
					}
				}
			}
			else if (msg.what == MSG_TYPE_UNZIP_ERROR)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setTitle(getStringByKey("obb_extra_error")).setIcon(android.R.drawable.ic_dialog_info)
						.setPositiveButton("OK", new DialogInterface.OnClickListener()
						{

							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// An unzip failure ends the app, because the game cannot run
								// without the extracted content.
								mActivity.finish();
								System.exit(0);
							}

						}).show();
			}
			else if (msg.what == MSG_TYPE_CHANGE_BG)
			{
				// Timer messages can arrive after the view is removed; this check ignores them.
				if (mDownloadView != null)
				{
					mDownloadBgIndex++;

					// Wraps forward: index 3 advances to 1.
					if (mDownloadBgIndex > MAX_DOWNLOAD_BG_INDEX)
						mDownloadBgIndex = 1;

					refreshImageView(mDownloadBgIndex);
				}
			}
		}
	}

	public static String get_device_os()
	{
		return "Android " + android.os.Build.VERSION.RELEASE;
	}

	public static String get_device_model()
	{
		return android.os.Build.MODEL;
	}

	public static String get_new_order_id()
	{
		return mOrderId;
	}

	public static String get_role_id()
	{
		return mRoleId;
	}

	public static int get_server_id()
	{
		return mServerId;
	}

	public static int get_zone_id()
	{
		return mZoneId;
	}

	public static String get_zone_name()
	{
		return mZoneName;
	}

	public static String get_role_name()
	{
		return mRoleName;
	}

	public static String get_role_guild_name()
	{
		return mRoleGuildName;
	}

	public static int get_role_level()
	{
		return mRoleLevel;
	}

	public static int get_role_vip()
	{
		return mRoleVip;
	}

	public static int get_role_balance()
	{
		return mRoleBalance;
	}

	public static int get_role_reg_time()
	{
		return mRoleRegTime;
	}

	public static int get_recharge_type()
	{
		return mRechargeType;
	}

	public static String get_package_name()
	{
		return mActivity.getPackageName();
	}

	public static int get_version_code()
	{
		return getVersionCode(mActivity);
	}

	public static void set_new_order_id(String orderId)
	{
		mOrderId = orderId;
	}

	public static void set_server_id(int id)
	{
		mServerId = id;
	}

	public static void set_zone_id(int id)
	{
		mZoneId = id;
	}

	public static void set_zone_name(String name)
	{
		mZoneName = name;
	}

	public static void set_role_id(String id)
	{
		mRoleId = id;
	}

	public static void set_role_name(String name)
	{
		mRoleName = name;
	}

	public static void set_role_guild_name(String name)
	{
		mRoleGuildName = name;
	}

	public static void set_role_level(int level)
	{
		int oldRoleLevel = mRoleLevel;

		mRoleLevel = level;

		// Notifies the SDK only on a real increase from a valid level: 1 to 5 notifies, 5 to 5 or
		// 5 to 3 does not, and an earlier value of 0 suppresses the notification.
		if (level > oldRoleLevel && oldRoleLevel >= 1)
			mImpl.sdk_notifyRoleLevelUp();
	}

	public static void set_role_vip(int vip)
	{
		mRoleVip = vip;
	}

	public static void set_role_balance(int balance)
	{
		mRoleBalance = balance;
	}

	public static void set_role_reg_time(int time)
	{
		mRoleRegTime = time;
	}

	public static void set_recharge_type(int type)
	{
		mRechargeType = type;
	}

	public static void open_url(final String url)
	{
		// Hands the URL to whichever app handles ACTION_VIEW, usually the external browser.
		mActivity.runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

				mActivity.startActivity(i);
			}

		});
	}

	public static void close_web_view()
	{
		mActivity.runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				removeWebViewImpl();
			}
		});
	}

	public static void open_web_view(final int x, final int y, final int width, final int height,
			final int flags, final String url)
	{
		mActivity.runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				openWebViewImpl(x, y, width, height, flags, url);
			}

		});
	}

	/**
	 * Must run on the UI thread; any existing WebView is removed first, so at most one is shown.
	 */
	public static void openWebViewImpl(int x, int y, int width, int height, int flags, String url)
	{
		removeWebViewImpl();
		m_webView = new WebView(mActivity);
		m_webView.getSettings().setJavaScriptEnabled(true);
		m_webView.loadUrl(url);
		m_webView.requestFocus();
		// With this flag, link taps load inside the same WebView and URLs containing "tel:" are
		// ignored; otherwise no client is set, and WebView passes links to an external app.
		if (flags == FLAG_OPEN_URL_IN_CURRENT_BROWER)
		{
			m_webView.setWebViewClient(new WebViewClient()
			{

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url)
				{
					if (url.indexOf("tel:") < 0)
					{
						view.loadUrl(url);
					}
					return true;
				}
			});
		}

		mRootView = mActivity.getWindow().getDecorView().findViewById(android.R.id.content);
		mRootView.addView(m_webView);

		// addView without explicit params gives the child default FrameLayout.LayoutParams, which
		// is why this cast holds; the view is then positioned by margins from the top-left.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) m_webView.getLayoutParams();

		params.leftMargin = x;
		params.topMargin = y;
		params.width = width;
		params.height = height;
		params.gravity = Gravity.TOP;

		m_webView.setLayoutParams(params);
	}

	public static void removeWebViewImpl()
	{
		if (m_webView != null && mRootView != null)
		{
			mRootView.removeView(m_webView);

			// Focus goes back to the first content child and the GL surface so game input works
			// again after the overlay is gone.
			View contentView = mRootView.getChildAt(0);

			if (contentView != null)
				contentView.requestFocus();

			mGlSurfaceView.requestFocus();
			// Destroyed after detaching, and cleared so onBackPressed and later calls see no
			// WebView.
			m_webView.destroy();
			m_webView = null;
		}
	}

	/**
	 * The sdk_* methods below forward directly to SdkInterfaceImpl, whose behaviour depends on the
	 * SDK implementation passed to init.
	 */
	public static void sdk_init()
	{
		mImpl.sdk_init();
	}

	public static void sdk_enterGame()
	{
		mImpl.sdk_enterGame();
	}

	public static void sdk_enterRegister()
	{
		mImpl.sdk_enterRegister();
	}

	public static void sdk_enterUserCenter()
	{
		mImpl.sdk_enterUserCenter();
	}

	public static void sdk_enterRechargeCenter()
	{
		mImpl.sdk_enterRechargeCenter();
	}

	public static void sdk_enterRechargeCenter(int money)
	{
		mImpl.sdk_enterRechargeCenter(money);
	}

	public static void sdk_enterRechargeCenter(int rechargeType, String productId)
	{
		mImpl.sdk_enterRechargeCenter(rechargeType, productId);
	}

	public static void sdk_exitGame()
	{
		mImpl.sdk_exitGame();
	}

	public static void sdk_notifyRoleCreated()
	{
		mImpl.sdk_notifyRoleCreated();
	}

	public static void sdk_sendEnterGameStatics()
	{
		mImpl.sdk_sendEnterGameStatics();
	}

	/**
	 * Lifecycle events go to the impl, the statistics interface and, if enabled, JPush, in that
	 * order.
	 */
	public static void onPause()
	{
		mImpl.onPause();
		mStatIf.onPause();

		if (mEnableJPush)
			JPushInterface.onPause(mActivity);
	}

	public static void onResume()
	{
		mImpl.onResume();
		mStatIf.onResume();

		if (mEnableJPush)
			JPushInterface.onResume(mActivity);
	}

	public static void onRestart()
	{
		mImpl.onRestart();
	}

	public static void onStop()
	{
		mImpl.onStop();
	}

	public static void onDestroy()
	{
		mImpl.onDestroy();
	}

	public static void onBackPressed()
	{
		// While a WebView is open, Back only steps back through its history; it neither closes the
		// view nor reaches the impl.
		if (m_webView != null)
		{
			if (m_webView.canGoBack())
				m_webView.goBack();
		}
		else
		{
			mImpl.onBackPressed();
		}
	}

	public static void call_custom_function(String name, String value)
	{
		mImpl.call_custom_function(name, value);
	}

	public static void sdk_vivo_enterRechargeCenter(String productId, String productName, String productDesc)
	{
		mImpl.sdk_vivo_enterRechargeCenter(productId, productName, productDesc);
	}

	public static void sdk_tdg_setAccountType(int type)
	{
		// Statistics calls run on the UI thread whatever thread the game calls from.
		mActivity.runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				mStatIf.set_account_type(type);
			}

		});

	}

	public static void sdk_tdg_setAccount(String accountId, String userName)
	{
		mActivity.runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				mStatIf.set_account_id(accountId);
				mStatIf.set_user_name(userName);
			}

		});

	}

	public static void sdk_tdg_setLevel(int level)
	{
		mActivity.runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				mStatIf.set_user_level(level);
			}

		});
	}

	public static void sdk_tdg_init(String openid, String zone)
	{
		mActivity.runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				mStatIf.init(openid, zone);
			}

		});
	}

	public static void sdk_tdg_pay_statistics(String orderId, String payment, int price, String currencyType,
			int virtualCurrencyAmount, String paymentType)
	{
		mActivity.runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				mStatIf.pay_statistics(orderId, payment, price, currencyType, virtualCurrencyAmount, paymentType);
			}

		});
	}

	public static void testJavaCrash()
	{
		CrashReport.testJavaCrash();
	}

	public static void testNativeCrash()
	{
		CrashReport.testNativeCrash();
	}

	public static void set_crash_report_userid(String uid)
	{
		CrashReport.setUserId(uid);
	}

	public static void sdk_showWelcome()
	{
		mImpl.sdk_showWelcome();
	}

	public static void reload_push_conf()
	{
		mActivity.runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				// An explicit broadcast to AppBroadcastReceiver with the reload action, so only
				// that receiver gets it.
				Intent reloadIntent = new Intent(mActivity, AppBroadcastReceiver.class);

				reloadIntent.setAction(AppService.RELOAD_LOCAL_PUSH_ACTION);
				mActivity.sendBroadcast(reloadIntent);
			}
		});
	}

	public static void register_real_name()
	{
		mImpl.register_real_name();
	}

	/** @return app version code **/
	private static int getVersionCode(Context ctx)
	{
		// Stays 0 if the package lookup fails.
		int version = 0;
		PackageManager packageManager = ctx.getPackageManager();

		try
		{
			PackageInfo pi = packageManager.getPackageInfo(ctx.getPackageName(), 0);

			version = pi.versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		return version;
	}

	private static String getObbFileName()
	{
		int version = getVersionCode(mActivity);
		String packageName = mActivity.getPackageName();

		// The version code and package name form the standard OBB name: version 12 and package a.b
		// give main.12.a.b.obb.
		return String.format("main.%d.%s.obb", version, packageName);
	}

	private static String getObbFilePath()
	{
		String packageName = mActivity.getPackageName();
		String obbFileName = getObbFileName();
		String root = Environment.getExternalStorageDirectory().toString();
		// Gives for example <external storage>/Android/obb/a.b/main.12.a.b.obb.
		String path = String.format("%s/Android/obb/%s/%s", root, packageName, obbFileName);

		return path;
	}

	private static String getDownloadTmpFilePath()
	{
		// Downloads go to this .tmp path and are renamed only after the last byte arrives.
		return getObbFilePath() + ".tmp";
	}

	public static void check_and_extrac_obb_files()
	{
		// When OBB is not supported, nothing is sent to the script, including
		// platform_sdk_set_obb_extract_done.
		if (is_obb_supported())
		{
			mActivity.runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					real_check_and_extrac_obb_files();
				}

			});
		}
	}

	/**
	 * Runs on the UI thread and picks one path: extract an existing OBB, download it, show a fatal
	 * dialog, or report done when this version is already extracted.
	 */
	private static void real_check_and_extrac_obb_files()
	{
		SharedPreferences settings = mActivity.getPreferences(Context.MODE_PRIVATE);
		int savedVersion = settings.getInt("installed_obb_ver", 0);

		if (savedVersion != getVersionCode(mActivity))
		{
			File obb = new File(getObbFilePath());
			String state = Environment.getExternalStorageState();

			if (state.equals(Environment.MEDIA_MOUNTED))
			{
				if (obb.exists()) // obb present but not yet extracted.
				{
					showDownloadProgressView();

					final TextView ttfDesc = mDownloadView.findViewById(getIdByKey("ttfDesc"));

					ttfDesc.setText(getStringByKey("obb_extra_content"));
					doUnzipObb(obb);
				}
				else if (!"".equals(mImpl.get_obb_download_cdn()))
				{
					showDownloadProgressView();

					File f_tmp = new File(getDownloadTmpFilePath());

					// A leftover temporary file resumes the download from its length; 300000 bytes
					// on disk restarts at offset 300000.
					if (f_tmp.exists())
						startDownloadTask((int) f_tmp.length());
					else
						startDownloadTask(0);
				}
				else // download is not supported.
				{
					showObbMissDlg();
				}
			}
			else
			{
				showObbMissDlg();
			}
		}
		else
		{
			mActivity.runOnGLThread(new Runnable()
			{

				@Override
				public void run()
				{
					Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("platform_sdk_set_obb_extract_done", "");
				}
			});

		}
	}

	private static void startDownloadTask(int start)
	{
		// The OBB directory is created before the download thread writes its temporary file there.
		File f = new File(getObbFilePath());
		File parent = f.getParentFile();

		if (!parent.exists())
			parent.mkdirs();
		
		if(mDownloadTask!=null){
			try {
				// Waits for any earlier download thread to finish, so two tasks never write the
				// same temporary file at once.
				mDownloadTask.join();
			} catch (Exception e) {
				Log.d(TAG, "Exception:"+e.getMessage());
			}
			
		}

		// The URL is the CDN prefix followed by the OBB file name, and progress and error messages
		// go to mMsgHandler.
		mDownloadTask = new DownloadTask(mImpl.get_obb_download_cdn() + getObbFileName(), start,
				getDownloadTmpFilePath(), mMsgHandler);
		mDownloadTask.start();
	}

	private static void showDownloadProgressView()
	{
		// Inflates the layout named download and overlays it on the activity's content view.
		mDownloadView = LayoutInflater.from(mActivity).inflate(getLayoutIdByKey("download"), null);

		mRootView = mActivity.getWindow().getDecorView().findViewById(android.R.id.content);
		mRootView.addView(mDownloadView);

		final ImageView iv = mDownloadView.findViewById(getIdByKey("imageView"));

		iv.setOnTouchListener(new View.OnTouchListener()
		{
			float startX = 0;

			public boolean onTouch(View v, MotionEvent event)
			{
				switch (event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					startX = event.getX();
					break;
				case MotionEvent.ACTION_UP:
					float endX = event.getX();

					// A rightward swipe shows the next background; any other release, including a
					// tap with no movement, shows the previous one, wrapping 1 back to 3.
					if (endX - startX > 0)
					{
						mDownloadBgIndex++;

						if (mDownloadBgIndex > MAX_DOWNLOAD_BG_INDEX)
							mDownloadBgIndex = 1;
					}
					else
					{
						mDownloadBgIndex--;

						if (mDownloadBgIndex <= 0)
							mDownloadBgIndex = MAX_DOWNLOAD_BG_INDEX;

					}

					refreshImageView(mDownloadBgIndex);
					break;
				default:
					break;
				}
				return true;
			}
		});

		// Posts a background change every 10 seconds; the loop checks mDownloadView after each
		// sleep and ends soon after the view is removed.
		new Thread()
		{
			public void run()
			{
				while (mDownloadView != null)
				{
					try
					{
						sleep(10 * 1000);
						mMsgHandler.sendEmptyMessage(MSG_TYPE_CHANGE_BG);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	private static void removeDownloadProgressView()
	{
		if (mDownloadView != null && mRootView != null)
		{
			mRootView.removeView(mDownloadView);

			View contentView = mRootView.getChildAt(0);

			if (contentView != null)
				contentView.requestFocus();

			mGlSurfaceView.requestFocus();
			// Clearing the field stops the background-change thread and makes later CHANGE_BG
			// messages no-ops.
			mDownloadView = null;
		}

	}

	private static void showObbMissDlg()
	{
		// Used whenever the OBB is unavailable; its only button finishes the activity and exits
		// the process.
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(getStringByKey("obb_miss")).setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						mActivity.finish();
						System.exit(0);
					}

				}).show();
	}

	private static void doUnzipObb(File obb)
	{
		if (obb.isFile())
		{
			final String zf = obb.getAbsolutePath();

			// Extraction runs on its own thread so the UI stays responsive, and results come back
			// through mMsgHandler.
			new Thread()
			{
				public void run()
				{
					unzipFile(zf);
				}
			}.start();
		}
		else
		{
			showObbMissDlg();
		}
	}

	/**
	 * Resolves the entry against baseDir and throws IOException when the canonical path falls
	 * outside it: "a/b.png" passes, "../x" is rejected.
	 */
	private static File getEntryFile(String baseDir, String entryName) throws IOException
	{
		String basePath = new File(baseDir).getCanonicalPath();
		// Plain concatenation, so baseDir must end with a separator, as the /upd/ location does.
		File f = new File(baseDir + entryName);
		String path = f.getCanonicalPath();

		if (!path.equals(basePath) && !path.startsWith(basePath + File.separator))
			throw new IOException("zip entry outside of target dir: " + entryName);

		return f;
	}

	private static void unzipFile(String zipFile)
	{
		// A zero count, from an empty or unreadable archive, is reported as an unzip error before
		// anything is written.
		int n = getZipFilesEntryNum(zipFile);

		if (n == 0)
		{
			mMsgHandler.sendEmptyMessage(MSG_TYPE_UNZIP_ERROR);
			return;
		}

		// Everything is extracted under the app's private files directory in upd.
		String xLocation = mActivity.getFilesDir() + "/upd/";
		int k = 0;

		Log.d(TAG, "start unzip");

		try
		{
			FileInputStream fin = new FileInputStream(zipFile);
			BufferedInputStream bis = new BufferedInputStream(fin);
			ZipInputStream zin = new ZipInputStream(bis);
			ZipEntry ze = null;

			while ((ze = zin.getNextEntry()) != null)
			{
				// Per-entry failures, including a rejected path, send UNZIP_ERROR but the loop
				// continues; the failed entry is not counted in k.
				try
				{
					byte[] buffer = new byte[4096];
					String fname = ze.getName();

					if (!ze.isDirectory())
					{
						BufferedOutputStream fout;
						Log.d(TAG, "entry=" + ze + " is file");
						File f = getEntryFile(xLocation, fname);
						File parent = new File(f.getParent());

						if (!parent.exists())
						{
							parent.mkdirs();
						}

						fout = new BufferedOutputStream(new FileOutputStream(f), 4096);
						int len;

						// ZipInputStream.read returns -1 at the end of the current entry, so this
						// copies exactly one entry.
						while ((len = zin.read(buffer, 0, 4096)) != -1)
							fout.write(buffer, 0, len);

						fout.flush();
						fout.close();
					}
					else
					{
						Log.d(TAG, "entry=" + ze + " is dir");
						File f = getEntryFile(xLocation, fname);

						if (!f.exists())
						{
							if (!f.mkdirs())
								Log.d(TAG, "create dir fail. " + f);
						}
					}

					k++;

					// One message per entry: with n = 200, each entry moves the bar by 0.5%, and
					// the 200th triggers completion.
					Message msg = new Message();

					msg.arg1 = k;
					msg.arg2 = n;
					msg.what = MSG_TYPE_UNZIP_PROGRESS;
					mMsgHandler.sendMessage(msg);
				}
				catch (Exception e)
				{
					Log.d(TAG, "unzip exception 1=>" + e.toString());
					e.printStackTrace();
					mMsgHandler.sendEmptyMessage(MSG_TYPE_UNZIP_ERROR);
				}
			}

			zin.close();
		}
		catch (Exception e)
		{
			// Failures opening or reading the archive itself end extraction and show the fatal
			// dialog.
			Log.d(TAG, "unzip exception 2=>" + e.toString());
			e.printStackTrace();
			mMsgHandler.sendEmptyMessage(MSG_TYPE_UNZIP_ERROR);
		}
	}
}
