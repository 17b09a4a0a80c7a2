// Stand-in for the JPush SDK's local notification: it holds what the app sets and prints it.
package cn.jpush.android.data;

public class JPushLocalNotification
{
	private long mNotificationId;
	private long mBuilderId;
	private String mTitle;
	private String mContent;
	private long mBroadcastTime;

	public long getNotificationId()
	{
		return mNotificationId;
	}

	public void setNotificationId(long id)
	{
		mNotificationId = id;
	}

	public void setBuilderId(long id)
	{
		mBuilderId = id;
	}

	public void setTitle(String title)
	{
		mTitle = title;
	}

	public void setContent(String content)
	{
		mContent = content;
	}

	public void setBroadcastTime(long time)
	{
		mBroadcastTime = time;
	}

	@Override
	public String toString()
	{
		return mNotificationId + " builder=" + mBuilderId + " title=" + mTitle + " content=" + mContent
				+ " time=" + mBroadcastTime;
	}
}
