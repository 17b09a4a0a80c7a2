/*
 * Statistics hooks that all do nothing here. The constructor only stores the activity, which
 * TalkingDataInterface passes to its TalkingData calls.
 */
package cn.mivivo.sdk;

import org.cocos2dx.lib.Cocos2dxActivity;

public class StatInterface
{
    protected Cocos2dxActivity mActivity = null;

    public StatInterface(Cocos2dxActivity activity)
    {
        mActivity = activity;
    }

    public void onResume()
    {
    }

    public void onPause()
    {
    }

    public void init(String channel, String mainChannel)
    {
    }

    public void set_account_id(String account_id)
    {
    }

    public void set_account_type(int account_type)
    {
    }

    public void set_user_level(int level)
    {
    }
    
    public void set_user_name(String user_name)
    {
    }
    
    public void pay_statistics(String transaction_id, String payment_type, int money, String currency, int pay_item_count, String channel)
    {
    }
}
