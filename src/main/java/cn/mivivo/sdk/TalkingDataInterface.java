/*
 * Forwards the statistics hooks to the TalkingData game analytics SDK. Every call is ignored until
 * init has run. The account setters work on the account object that set_account_id stores, so
 * set_account_id must come before set_account_type, set_user_level and set_user_name.
 */
package cn.mivivo.sdk;

import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TDGAVirtualCurrency;
import com.tendcloud.tenddata.TalkingDataGA;

import org.cocos2dx.lib.Cocos2dxActivity;

public class TalkingDataInterface extends StatInterface
{
    private TDGAAccount mTdgaAccount = null;
    /**
     * Set by the first init and never cleared, so later init calls do nothing.
     */
    private boolean mInitialized = false;

    public TalkingDataInterface(Cocos2dxActivity activity)
    {
        super(activity);
    }

    public void onResume()
    {
        if (mInitialized)
        {
            TalkingDataGA.onResume(mActivity);
        }
    }

    public void onPause()
    {
        if (mInitialized)
        {
            TalkingDataGA.onPause(mActivity);
        }
    }

    public void init(String channel, String mainChannel)
    {
        if (mInitialized == false)
        {
            mInitialized = true;
            TalkingDataGA.init(mActivity, channel, mainChannel);
        }
    }

    @Override
    public void set_account_id(String account_id)
    {
        if (mInitialized)
        {
            // Keeps the returned account for the other setters; a second call replaces it.
            mTdgaAccount = TDGAAccount.setAccount(account_id);
        }
    }

    @Override
    public void set_account_type(int account_type)
    {
        if (mInitialized)
        {
            // Codes map 0 to ANONYMOUS, 1 REGISTERED, 2 SINA_WEIBO, 3 QQ, 4 QQ_WEIBO, 5 ND91 and
            // 11 TYPE1; any other code, such as 6, stays ANONYMOUS.
            TDGAAccount.AccountType at = TDGAAccount.AccountType.ANONYMOUS;
            if (account_type == 0)
            {
                at = TDGAAccount.AccountType.ANONYMOUS;
            }
            else if (account_type == 1)
            {
                at = TDGAAccount.AccountType.REGISTERED;
            }
            else if (account_type == 2)
            {
                at = TDGAAccount.AccountType.SINA_WEIBO;
            }
            else if (account_type == 3)
            {
                at = TDGAAccount.AccountType.QQ;
            }
            else if (account_type == 4)
            {
                at = TDGAAccount.AccountType.QQ_WEIBO;
            }
            else if (account_type == 5)
            {
                at = TDGAAccount.AccountType.ND91;
            }
            else if (account_type == 11)
            {
                at = TDGAAccount.AccountType.TYPE1;
            }

            mTdgaAccount.setAccountType(at);
        }
    }

    @Override
    public void set_user_level(int level)
    {
        if (mInitialized)
        {
            mTdgaAccount.setLevel(level);
        }
    }

    @Override
    public void set_user_name(String user_name)
    {
        if (mInitialized)
        {
            mTdgaAccount.setAccountName(user_name);
        }
    }

    @Override
    public void pay_statistics(String transaction_id, String payment_type, int money, String currency, int pay_item_count, String channel)
    {
        if (mInitialized)
        {
            // Reports the charge request and its success back to back, so each call records a
            // completed payment under transaction_id.
            TDGAVirtualCurrency.onChargeRequest(transaction_id, payment_type, money, currency, pay_item_count, channel);
            TDGAVirtualCurrency.onChargeSuccess(transaction_id);
        }
    }
}
