/*
 * Default platform hooks for a Cocos2d-x activity. Every method here does nothing or returns a
 * fixed default (an empty string or false), except onBackPressed, which asks the user before
 * quitting.
 */
package cn.mivivo.sdk;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.cocos2dx.lib.Cocos2dxActivity;

public class SdkInterfaceImpl
{
	/**
	 * Activity that hosts the exit dialog and is finished when the user confirms.
	 */
	protected Cocos2dxActivity mActivity = null;
	
	public SdkInterfaceImpl(Cocos2dxActivity activity)
	{
		mActivity = activity;
	}
	
	public void sdk_init()
	{
	}
	
	public void sdk_enterGame()
	{
	}

    public void sdk_showWelcome()
    {
    }

	public void sdk_exitGame()
	{
	}
	
	public void sdk_enterRegister()
	{
	}
	
	public void sdk_enterRechargeCenter()
	{
	}

	public void sdk_enterRechargeCenter(int money)
	{
	}

	public void sdk_enterRechargeCenter(int money, String info)
	{
	}
    
    public void sdk_notifyRoleCreated()
    {
    }
    
    public void sdk_notifyRoleLevelUp()
    {
    }

	public void sdk_sendEnterGameStatics()
	{
	}
    
    public void sdk_enterUserCenter()
    {
    }
    
    public String get_gamepad_state()
    {
        return "";
    }
    
    public void register_real_name()
    {
    }

    public void query_anti_addiction_state(String user_id)
    {
    }

    public void call_custom_function(String function_name, String ext_info)
    {
    }

    public boolean is_obb_supported()
    {
    	return false;
    }

    public String get_obb_download_cdn()
    {
    	return "";
    }

    public void sdk_vivo_enterRechargeCenter(String product_name, String product_desc, String extra)
    {
    }

	public void onResume()
	{
	}
	
	public void onPause()
	{
	}
	
	public void onRestart()
	{
	}
	
	public void onStop()
	{
	}
	
	public void onDestroy()
	{
	}
	
	/**
	 * Shows a confirmation dialog whose texts come from SdkInterface.getStringByKey; cancelling
	 * only closes it.
	 */
	public void onBackPressed()
	{
		new AlertDialog.Builder(mActivity).setTitle(SdkInterface.getStringByKey("confirm_exit")).setIcon(android.R.drawable.ic_dialog_info).setPositiveButton(SdkInterface.getStringByKey("confirm_yes"), new DialogInterface.OnClickListener()
		{
        	public void onClick(DialogInterface dialog, int which)
			{
        		// Finishes the activity and runs SdkInterface's destroy and exit steps. It then
        		// ends the process with System.exit(0), so these calls must come before it or they
        		// would never run.
        		mActivity.finish();
        		SdkInterface.onDestroy();
        		SdkInterface.sdk_exitGame();
        	    System.exit(0);
			}
		}).setNegativeButton(SdkInterface.getStringByKey("confirm_cancel"), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
			}
		}).show();
	}
}
