// Stand-in for the Cocos2d-x Lua bridge: there is no Lua engine here, so each call that Lua
// would hear is logged under the tag "Lua" as "name value".
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxLuaJavaBridge
{
	/**
	 * Only logs; Cocos2d-x calls the Lua global function.
	 */
	public static void callLuaGlobalFunctionWithString(String luaFunctionName, String value)
	{
		Log.i("Lua", luaFunctionName + " " + value);
	}
}
