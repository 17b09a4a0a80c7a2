/*
 * Starts AppService when the device finishes booting or when the reload alarm that AppService sets
 * goes off, so the local notification schedule is rebuilt each time; any other action is only
 * logged.
 */
package cn.mivivo.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AppBroadcastReceiver extends BroadcastReceiver
{
    private static final String TAG = "sgf_sdk";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        Log.d(TAG, "receive action " + action);

        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) // 开机启动完成后，要做的事情
        {
            context.startService(new Intent(context, AppService.class));
        }
        else if (action.equals(AppService.RELOAD_LOCAL_PUSH_ACTION))
        {
            context.startService(new Intent(context, AppService.class));
        }
    }
}
