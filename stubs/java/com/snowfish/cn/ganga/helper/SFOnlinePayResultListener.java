// Stand-in for the SFOnline billing SDK's payment listener.
package com.snowfish.cn.ganga.helper;

public interface SFOnlinePayResultListener
{
	void onFailed(String msg);

	void onOderNo(String orderNo);

	void onSuccess(String msg);
}
