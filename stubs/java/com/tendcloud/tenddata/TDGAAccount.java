// Stand-in for the TalkingData account: it holds the account's facts and logs each one it is
// given under the tag "TalkingData".
package com.tendcloud.tenddata;

import android.util.Log;

public class TDGAAccount
{
	public enum AccountType
	{
		ANONYMOUS, REGISTERED, SINA_WEIBO, QQ, QQ_WEIBO, ND91, TYPE1
	}

	private final String mAccountId;
	private AccountType mAccountType = AccountType.ANONYMOUS;
	private String mAccountName;
	private int mLevel;

	private TDGAAccount(String accountId)
	{
		mAccountId = accountId;
	}

	/**
	 * Returns a new object each call and sends nothing; TalkingData keeps one current account and
	 * reports it.
	 */
	public static TDGAAccount setAccount(String accountId)
	{
		Log.i(TalkingDataGA.TAG, "account " + accountId);
		return new TDGAAccount(accountId);
	}

	public void setAccountType(AccountType type)
	{
		mAccountType = type;
		Log.i(TalkingDataGA.TAG, "account " + mAccountId + " type " + mAccountType);
	}

	public void setAccountName(String name)
	{
		mAccountName = name;
		Log.i(TalkingDataGA.TAG, "account " + mAccountId + " name " + mAccountName);
	}

	public void setLevel(int level)
	{
		mLevel = level;
		Log.i(TalkingDataGA.TAG, "account " + mAccountId + " level " + mLevel);
	}
}
