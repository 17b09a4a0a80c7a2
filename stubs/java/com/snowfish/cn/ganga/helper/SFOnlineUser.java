// Stand-in for the SFOnline sign-in SDK's user: the ids of one signed-in user.
package com.snowfish.cn.ganga.helper;

public class SFOnlineUser
{
	private final String mProductCode;
	private final String mChannelId;
	private final String mChannelUserId;
	private final String mUserName;
	private final String mToken;

	SFOnlineUser(String productCode, String channelId, String channelUserId, String userName, String token)
	{
		mProductCode = productCode;
		mChannelId = channelId;
		mChannelUserId = channelUserId;
		mUserName = userName;
		mToken = token;
	}

	public String getProductCode()
	{
		return mProductCode;
	}

	public String getChannelId()
	{
		return mChannelId;
	}

	public String getChannelUserId()
	{
		return mChannelUserId;
	}

	public String getUserName()
	{
		return mUserName;
	}

	/**
	 * Here a random UUID that no server can check; the SDK's token comes from the channel's
	 * sign-in.
	 */
	public String getToken()
	{
		return mToken;
	}

	@Override
	public String toString()
	{
		return mProductCode + "/" + mChannelId + "/" + mChannelUserId + "/" + mUserName;
	}
}
