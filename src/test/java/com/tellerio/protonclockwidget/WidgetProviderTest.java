/*
 * Sends provider broadcasts straight to the WidgetProvider subclasses, then reads back the shared
 * PROVIDERS count and the alarms held by the AlarmManager shadow. The tests check that enabling a
 * size counts it and schedules one repeating RTC alarm every 60 s aimed at UpdateService, and that
 * UPDATE starts that service. Disabling keeps the alarm until the last size goes, boot resets the
 * count and package replacement schedules the alarm again.
 */
package com.tellerio.protonclockwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class WidgetProviderTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private void send(String action, Class<?> provider) {
		// PACKAGE actions get a package: URI naming this app and widget actions no data; every
		// intent carries id 1, which these tests never bind.
		app.sendBroadcast(new Intent(action).setComponent(new ComponentName(app, provider))
				.setData(action.startsWith("android.intent.action.PACKAGE") ? Uri.parse("package:" + app.getPackageName()) : null)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { 1 }));
		// Runs the receiver before the caller asserts anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int providers() {
		// -1 means the count was never written.
		return app.getSharedPreferences(WidgetProvider.PREFS, Context.MODE_PRIVATE).getInt(WidgetProvider.PROVIDERS, -1);
	}

	private List<ScheduledAlarm> alarms() {
		ShadowAlarmManager alarmManager = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		return alarmManager.getScheduledAlarms();
	}

	@Test
	public void placingAWidgetCountsItSchedulesTheMinuteAlarmAndStartsTheService() {
		send(AppWidgetManager.ACTION_APPWIDGET_ENABLED, WidgetProviderSmall.class);

		assertEquals(1, providers());
		assertEquals(1, alarms().size());
		ScheduledAlarm alarm = alarms().get(0);
		Calendar hour = Calendar.getInstance();
		hour.set(Calendar.MINUTE, 0);
		hour.set(Calendar.SECOND, 0);
		hour.set(Calendar.MILLISECOND, 0);
		assertEquals(AlarmManager.RTC, alarm.type);
		assertEquals(60000, alarm.interval);
		// The first trigger is the start of the current hour, already past, so a broadcast at
		// 14:37:20 gives 14:00:00.000 and every later tick lies on a whole minute.
		assertEquals(hour.getTimeInMillis(), alarm.triggerAtTime);
		assertEquals(UpdateService.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		send(AppWidgetManager.ACTION_APPWIDGET_UPDATE, WidgetProviderSmall.class);
		// The UPDATE broadcast is expected to start UpdateService.
		assertEquals(UpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void removingTheLastWidgetOfEachSizeCancelsTheAlarmOnlyAtTheEnd() {
		send(AppWidgetManager.ACTION_APPWIDGET_ENABLED, WidgetProviderSmall.class);
		send(AppWidgetManager.ACTION_APPWIDGET_ENABLED, WidgetProviderSlim.class);

		send(AppWidgetManager.ACTION_APPWIDGET_DISABLED, WidgetProviderSmall.class);
		// The slim size still counts, so the alarm stays even though the service is stopped.
		assertEquals(1, providers());
		assertEquals(1, alarms().size());
		assertEquals(UpdateService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

		send(AppWidgetManager.ACTION_APPWIDGET_DISABLED, WidgetProviderSlim.class);
		assertEquals(0, providers());
		// With the last size gone the count is 0 and the alarm is cancelled.
		assertTrue(alarms().isEmpty());
	}

	@Test
	public void rebootResetsTheCountAndUpgradeReschedulesTheAlarm() {
		send(AppWidgetManager.ACTION_APPWIDGET_ENABLED, WidgetProviderSmall.class);
		send(Intent.ACTION_BOOT_COMPLETED, WidgetProviderLarge.class);
		// Boot sets the count to 0 even though a small widget was enabled before.
		assertEquals(0, providers());

		// the alarm is gone after the reboot; the count is back from before the upgrade
		((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarms().get(0).operation);
		app.getSharedPreferences(WidgetProvider.PREFS, Context.MODE_PRIVATE).edit().putInt(WidgetProvider.PROVIDERS, 1).commit();
		send(Intent.ACTION_PACKAGE_REPLACED, WidgetProviderLarge.class);
		// PACKAGE_REPLACED with a stored count of 1 schedules the minute alarm again.
		assertEquals(1, alarms().size());
	}
}
