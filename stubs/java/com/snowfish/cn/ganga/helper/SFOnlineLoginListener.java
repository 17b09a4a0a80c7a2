// Stand-in for the SFOnline sign-in SDK's login listener.
package com.snowfish.cn.ganga.helper;

public interface SFOnlineLoginListener
{
	void onLoginSuccess(SFOnlineUser user, Object customParams);

	void onLoginFailed(String reason, Object customParams);

	void onLogout(Object customParams);
}
