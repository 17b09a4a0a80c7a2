/*
 * Schedules one local push notification at a time from a notification.conf file in the app's
 * private storage. setAlarm reads the file through init_push_config and asks
 * caculateNextNotificationTime for each entry's next time. It then hands the earliest time to
 * JPush and sets a wake-up alarm five seconds after it. That alarm's broadcast reaches
 * AppBroadcastReceiver, which restarts this service, and the restart schedules the following
 * notification. The chain stops once no entry yields a time, until the next boot or service start.
 */
package cn.mivivo.sdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.util.Xml;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.data.JPushLocalNotification;

import java.io.FileInputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class AppService extends Service
{
    private static final String TAG = "sgf_sdk";
    /**
     * Action of the reload alarm set in setAlarm and matched in AppBroadcastReceiver.
     */
    public final static String RELOAD_LOCAL_PUSH_ACTION = "cn.mivivo.sdk.action.RELOAD_LOCAL_PUSH_ACTION";
    /**
     * The four attribute names read from each notification element, reused as keys in the JSON
     * objects built from them.
     */
    public final static String STR_TICKER_TEXT = "ticker_text";
    public final static String STR_CONTENT_TITLE = "content_title";
    public final static String STR_CONTENT_TEXT = "content_text";
    public final static String STR_SCHEDULE = "schedule";

    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.d(TAG, "onCreate");
        // The first startService runs onCreate and then onStartCommand, so setAlarm runs twice;
        // the clear at its start and the reused PendingIntent replace what the first run set.
        setAlarm();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.d(TAG, "onStartCommand");
        // Each start, including every reload alarm passed on by AppBroadcastReceiver, recomputes
        // the schedule from the file.
        setAlarm();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns an absolute epoch time in ms for the entry's next moment. It returns -1 when the
     * schedule holds no H:M time or anything throws, as getString does when the schedule key is
     * missing.
     */
    private long caculateNextNotificationTime(JSONObject jsonLocalPush) // 计算下个通知时间，相对于当前时间
    {
        long nextPushTime = -1;
        try
        {
            String schedule = jsonLocalPush.getString(STR_SCHEDULE);

            JSONArray specialTimeList = new JSONArray();
            // Each match is one or two digits, a colon, then one or two digits, and whatever
            // separates them is ignored, so "8:30, 20:00" gives two times and text with no colon
            // gives none.
            Pattern p = Pattern.compile("([0-9]){1,2}:([0-9]){1,2}");
            Matcher m = p.matcher(schedule);
            while(m.find())
            {
                String time = schedule.substring(m.start(), m.end());
                // A match holds exactly one colon, so the digits before it are the hour and the
                // digits after it the minute.
                int idx = time.indexOf(":");
                int hour = Integer.parseInt(time.substring(0, idx));
                int minute = Integer.parseInt(time.substring(idx + 1));

                JSONObject specialTime = new JSONObject();
                specialTime.put("hour", hour);
                specialTime.put("minute", minute);
                specialTimeList.put(specialTime);
            }

            // With no times found, nextPushTime stays -1 and is returned as is.
            if (specialTimeList.length() != 0)
            {
                boolean bFindNextTime = false;

                long curTime = System.currentTimeMillis(); // ms
                
                GregorianCalendar curGC = new GregorianCalendar();
                curGC.setTimeInMillis(curTime);

                // Times are tried in the order written and the first one still after now wins,
                // which is not necessarily the earliest; for "8:30 20:00" at 12:00 this returns
                // today's 20:00.
                for (int i = 0; i < specialTimeList.length(); ++i)
                {
                    JSONObject jsonObj = specialTimeList.getJSONObject(i);

                    GregorianCalendar gc = new GregorianCalendar();
                    // Today's date at the configured hour and minute, on the minute.
                    gc.set(curGC.get(Calendar.YEAR), curGC.get(Calendar.MONTH), curGC.get(Calendar.DAY_OF_MONTH), jsonObj.getInt("hour"), jsonObj.getInt("minute"), 0);
                    // set() leaves the current milliseconds from the new calendar, so clearing
                    // them makes the result fall exactly on the minute.
                    gc.set(Calendar.MILLISECOND, 0);
                    
                    nextPushTime = gc.getTimeInMillis(); // ms
                    // Strictly later, so a time equal to now counts as already past.
                    if (curTime < nextPushTime)
                    {
                        bFindNextTime = true;
                        break;
                    }
                }

                if (!bFindNextTime) // 如果今天的时间都过了，计算第二天的第一个时间
                {
                    // Uses the first listed time, not the earliest: at 21:15 with "8:30 20:00",
                    // today's 8:30 plus 86,400,000 ms gives tomorrow's 8:30.
                    JSONObject jsonObj = specialTimeList.getJSONObject(0);

                    GregorianCalendar gc = new GregorianCalendar();
                    gc.set(curGC.get(Calendar.YEAR), curGC.get(Calendar.MONTH), curGC.get(Calendar.DAY_OF_MONTH), jsonObj.getInt("hour"), jsonObj.getInt("minute"), 0);
                    gc.set(Calendar.MILLISECOND, 0);
                    nextPushTime = gc.getTimeInMillis() + 86400 * 1000; // ms
                }

                Log.d(TAG, "caculateNextNotificationTime=" + nextPushTime);
            }
        }
        catch (Exception e)
        {
            nextPushTime = -1;
        }
        
        return nextPushTime;
    }

    /**
     * Parses notification.conf into a JSONArray of objects with the four attributes plus an id. It
     * returns null when the file can't be opened or parsing throws, and an empty array when the
     * file has no notification element; other elements are skipped.
     */
    private JSONArray init_push_config()
    {
        JSONArray localPush = new JSONArray();
        XmlPullParser parser = Xml.newPullParser();
        FileInputStream is = null;
        try
        {
            is = openFileInput("notification.conf");
        }
        catch(Exception e)
        {
        }

        if (is != null)
        {
            try
            {
                parser.setInput(is, "UTF-8");
                
                // Ids count from 1 in element order, so they stay stable while the file is
                // unchanged; setAlarm uses them as JPush notification ids.
                int idx = 1;

                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT)
                {
                    switch (eventType)
                    {
                        case XmlPullParser.START_TAG:
                            if (parser.getName().equals("notification"))
                            {
                                JSONObject jsonObj = new JSONObject();
                                // A missing attribute comes back null, and JSONObject.put with a
                                // null value drops the key, so it is read back with optString.
                                String ticker_text = parser.getAttributeValue(null, STR_TICKER_TEXT);
                                String content_title = parser.getAttributeValue(null, STR_CONTENT_TITLE);
                                String content_text = parser.getAttributeValue(null, STR_CONTENT_TEXT);
                                String schedule = parser.getAttributeValue(null, STR_SCHEDULE);
                                jsonObj.put(STR_TICKER_TEXT, ticker_text);
                                jsonObj.put(STR_CONTENT_TITLE, content_title);
                                jsonObj.put(STR_CONTENT_TEXT, content_text);
                                jsonObj.put(STR_SCHEDULE, schedule);
                                
                                jsonObj.put("id", idx++);
                                localPush.put(jsonObj);

                                Log.d(TAG, "parse notification " + ticker_text + "," + schedule);
                            }
                            break;
                    }
                    eventType = parser.next();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // A parse error drops the entries read so far, so setAlarm schedules nothing.
                localPush = null;
            }

            try
            {
                // Reached after both success and failure of parsing; errors on close are ignored.
                is.close();
            }
            catch (Exception e)
            {
            }
        }
        else
        {
            localPush = null;
        }

        return localPush;
    }

    /**
     * Replaces scheduled local notifications with the single earliest one across all entries and
     * arms the reload alarm. It does nothing when the config is null, and an exception stops it
     * wherever it is.
     */
    private void setAlarm()
    {
        JSONArray jsonPushConfig = init_push_config();
        if (jsonPushConfig != null)
        {
            try
            {
                // Clearing first removes notifications from an earlier run, so only the one chosen
                // below remains.
                JPushInterface.clearLocalNotifications(this);
                int index = -1;
                long nextPushTime = -1;
                for (int i = 0; i < jsonPushConfig.length(); ++i)
                {
                    JSONObject jsonObj = jsonPushConfig.getJSONObject(i);
                    long tmp = caculateNextNotificationTime(jsonObj);
                    if (tmp != -1)
                    {
                        // Keeps the minimum over entries and skips -1; the comparison is strict,
                        // so on a tie the earlier entry wins.
                        if (nextPushTime == -1 || tmp < nextPushTime)
                        {
                            nextPushTime = tmp;
                            index = i;
                        }
                    }
                }

                // With no usable time, nothing is added and no reload alarm is set.
                if (index == -1)
                {
                    Log.d(TAG, "no configuration found");
                }
                else
                {
                    JSONObject jsonObj = jsonPushConfig.getJSONObject(index);

                    JPushInterface.removeLocalNotification(this, jsonObj.getInt("id"));
        
                    JPushLocalNotification ln = new JPushLocalNotification();
                    ln.setNotificationId(jsonObj.getInt("id"));
                    ln.setBuilderId(0);
                    // optString returns an empty string for an attribute that was missing from the
                    // file.
                    ln.setTitle(jsonObj.optString(AppService.STR_CONTENT_TITLE));
                    ln.setContent(jsonObj.optString(AppService.STR_CONTENT_TEXT));
                    ln.setBroadcastTime(nextPushTime);
                    JPushInterface.addLocalNotification(this, ln);
        
                    Log.d(TAG, "set alarm at " + nextPushTime + ", " + AppService.STR_TICKER_TEXT + "=" + jsonObj.optString(AppService.STR_TICKER_TEXT));

                    Intent alarmIntent = new Intent(this, AppBroadcastReceiver.class);
                    AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
                    alarmIntent.setAction(RELOAD_LOCAL_PUSH_ACTION);
                    // Request code 0 with the same intent each time, plus FLAG_UPDATE_CURRENT,
                    // gives the same PendingIntent, so this alarm replaces any earlier reload
                    // alarm.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    // RTC_WAKEUP fires at wall-clock time even while the device sleeps. 1 * 5 *
                    // 1000 is 5,000 ms, so the reload runs just after the notification and the
                    // next calculation treats that time as past.
                    alarmManager.set(AlarmManager.RTC_WAKEUP, nextPushTime + 1 * 5 * 1000, pendingIntent);
                }
            }
            catch (Exception e)
            {
            }
        }
    }
}
