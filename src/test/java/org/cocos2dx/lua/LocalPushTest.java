/*
 * Tests local notifications: the game writes notification.conf and calls reload_push_conf, and a
 * receiver starts AppService. The service takes the soonest time over all entries, hands it to
 * JPush as the one pending notification, and sets an RTC_WAKEUP alarm 5 s later that reloads
 * again.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import cn.mivivo.sdk.AppService;
import cn.mivivo.sdk.SdkInterface;

import java.io.FileOutputStream;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/** The service's clock is fixed at 10:00 on 2026-12-15 (cn.mivivo.sdk is instrumented for that). */
@Config(instrumentedPackages = "cn.mivivo.sdk")
public class LocalPushTest extends AppTestCase
{
	/**
	 * Month 11 is December because GregorianCalendar counts months from 0; it uses the default
	 * time zone, as do the expected times in pending.
	 */
	private static final long NOW = new GregorianCalendar(2026, 11, 15, 10, 0).getTimeInMillis();

	/** Writes notification.conf (none when null), reloads as the game does and runs the started service. */
	private ShadowAlarmManager reload(String notifications) throws Exception
	{
		if (notifications != null)
		{
			try (FileOutputStream out = activity.openFileOutput("notification.conf", Context.MODE_PRIVATE))
			{
				// Entries are wrapped in a notifications root; with null nothing is written and
				// whatever file exists is read.
				out.write(("<notifications>" + notifications + "</notifications>").getBytes("UTF-8"));
			}
		}
		// Must come before the reload, because the service reads the time only when it runs.
		SystemClock.setCurrentTimeMillis(NOW);
		SdkInterface.reload_push_conf();
		runStartedService();
		return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
	}

	/** Runs the service that the receiver started, as Android would. */
	private void runStartedService()
	{
		// Idle delivers the broadcast; Robolectric records the service start but does not run it,
		// so the test builds AppService from that intent and calls onStartCommand itself.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals(AppService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(AppService.class, started).create().startCommand(0, 1);
	}

	private static String entry(String title, String schedule)
	{
		// Only the title and schedule vary; a schedule is a comma-separated list of H:MM times.
		return "<notification ticker_text=\"t\" content_title=\"" + title + "\" content_text=\"c\" schedule=\"" + schedule
				+ "\"/>";
	}

	/** The time of the one notification left pending, checked to be the given day at H:MM. */
	private static long pending(String expected, int day, int hour, int minute)
	{
		// The last JPush line must read "add <expected> … time=<ms>, … pending [<id>]", where id
		// is the first character of expected, so exactly one notification is left; the time is
		// parsed between "time=" and the line's first comma.
		List<String> changes = logs("JPush");
		String last = changes.get(changes.size() - 1);
		assertTrue(last, last.startsWith("add " + expected) && last.endsWith(", pending [" + expected.charAt(0) + "]"));
		long time = Long.parseLong(last.substring(last.indexOf("time=") + 5, last.indexOf(',')));
		assertEquals(new GregorianCalendar(2026, 11, day, hour, minute).getTimeInMillis(), time);
		return time;
	}

	@Test
	public void reloadSchedulesTheNextTimeAndAnAlarm5sAfter() throws Exception
	{
		// At 10:00, 9:30 has passed, so 21:00 today is taken; there is exactly one alarm, 5000 ms
		// after it.
		ShadowAlarmManager alarms = reload(entry("T1", "9:30, 21:00"));

		long time = pending("1 builder=0 title=T1 content=c", 15, 21, 0);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(time + 5000, alarm.getTriggerAtMs());
		assertEquals(AppService.RELOAD_LOCAL_PUSH_ACTION, shadowOf(alarm.operation).getSavedIntent().getAction());
		assertNull(alarms.getNextScheduledAlarm());
	}

	@Test
	public void theEarliestEntryWins() throws Exception
	{
		// T1 is due at 22:00 today, T2 at 12:00 (9:00 has passed) and T3 at 8:00 tomorrow; T2 is
		// soonest, with id 2, matching its place in the file.
		reload(entry("T1", "22:00") + entry("T2", "9:00, 12:00, 23:00") + entry("T3", "8:00"));

		pending("2 builder=0 title=T2", 15, 12, 0);
	}

	@Test
	public void whenTodaysTimesHavePassedOrAreNowTomorrowsFirstIsTaken() throws Exception
	{
		// 9:45 has passed and 10:00 equals now, which also counts as passed, so tomorrow is used
		// and its first listed time, 9:45, is taken, even though 8:30 comes earlier in the day.
		reload(entry("T1", "9:45, 10:00, 8:30"));

		pending("1 builder=0 title=T1", 16, 9, 45);
	}

	@Test
	public void bootWithoutAConfOrWithoutATimeSchedulesNothing() throws Exception
	{
		// A boot broadcast with no conf starts the service, which schedules nothing; a schedule
		// holding no H:MM time adds nothing and sets no alarm either.
		activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(activity.getPackageName()));
		runStartedService();
		ShadowAlarmManager alarms = reload(entry("T1", "at noon"));

		assertFalse(logs("JPush").stream().anyMatch(m -> m.startsWith("add")));
		assertNull(alarms.getNextScheduledAlarm());
	}
}
