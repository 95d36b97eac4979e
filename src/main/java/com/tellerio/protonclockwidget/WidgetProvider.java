package com.tellerio.protonclockwidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import java.util.Calendar;

/**
 * Base provider. It keeps in preferences a count of provider types that have widgets, and uses it
 * to start and stop the shared minute alarm.
 */
public class WidgetProvider extends AppWidgetProvider {

	public static final String PREFS = "com.tellerio.protonclockwidgetlite.prefs";
	public static final String THEME = "com.tellerio.protonclockwidgetlite.theme";
	public static final String PROVIDERS = "providers";
	public static final String LOG = "com.tellerio.protonclockwidgetlite.log";
	public static final String CONFIGURED = "configured";

	/**
	 * alarm
	 */
	private AlarmManager alarmManager = null;
	private PendingIntent pendingIntent = null;
	protected int requestCode = 0;
	
	/**
	 * number of active providers
	 */
	public static int countProviders = 0;

	

	/**
	 * Records the concrete class being constructed; subclasses assign the same value again.
	 */
	public WidgetProvider() {
		// remember the concrete provider class for the update service
		UpdateService.widgetProvider = getClass(); 
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// if device was reboot reset count
		if(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			// Alarms do not survive a reboot, so the persisted count restarts from 0.
			SharedPreferences settings = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			countProviders = 0;
			editor.putInt(PROVIDERS, countProviders);
			editor.commit();
		}
		
		// if application was upgrade and have running widgets restart alarm
		if(Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction()) 
				|| Intent.ACTION_PACKAGE_RESTARTED.equals(intent.getAction())) {
			SharedPreferences settings = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
			
			// After the package is replaced or restarted, the alarm is recreated if the stored
			// count says widgets exist.
			countProviders = settings.getInt(PROVIDERS, 0);
			if (countProviders > 0 && alarmManager == null) {
				//recreate alarm
				createAlarm(context, new Intent(context.getApplicationContext(), UpdateService.class));
			}
		}
		super.onReceive(context, intent);
	}

	@Override
	public void onDisabled(Context context) {
		// decrement providers number
		SharedPreferences settings = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		// onDisabled runs when the last widget of this provider is removed, so this provider type
		// leaves the count.
		countProviders = settings.getInt(PROVIDERS, 0);
		countProviders--;
		editor.putInt(PROVIDERS, countProviders);
		editor.commit();
		
		Intent serviceIntent = new Intent(context, UpdateService.class);
		// Cancelling matches on request code and intent, so both must equal those used in
		// createAlarm.
		if (countProviders <= 0) {
			//stop alarm
			pendingIntent = PendingIntent.getService(context, requestCode, serviceIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
		}
		
		context.stopService(serviceIntent);
		
		super.onDisabled(context);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onEnabled(Context context) {
		// increment providers number
		SharedPreferences settings = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		countProviders = settings.getInt(PROVIDERS, 0);
		countProviders++;
		editor.putInt(PROVIDERS, countProviders);
		editor.commit();
		
		// Look for users alarm clock
		UpdateService.findAlarmClock(context);

		Intent serviceIntent = new Intent(context.getApplicationContext(), UpdateService.class);

		// on first widget create alarm that regularly refresh time 
		createAlarm(context, serviceIntent);
		
		super.onEnabled(context);
	}

	/*
	 * This method creates the repeating alarm, starting at the beginning of the current hour
	 */
	private void createAlarm(Context context, Intent serviceIntent) {
		// Create the PendingIntent and AlarmManager
		pendingIntent = PendingIntent.getService(context, requestCode, serviceIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// The start time is given in milliseconds since Jan. 01, 1970,
		// taken from the Calendar object.
		Calendar TIME = Calendar.getInstance();
		// Starts at the top of the current hour, which is in the past; 14:37:12 becomes 14:00:00.
		// A past start makes the first alarm fire at once.
		TIME.set(Calendar.MINUTE, 0);
		TIME.set(Calendar.SECOND, 0);
		TIME.set(Calendar.MILLISECOND, 0);
		
		// start alarm
		// RTC does not wake the device: the one-minute repeats held back during sleep are
		// delivered on wake.
		alarmManager.setRepeating(AlarmManager.RTC, TIME.getTime().getTime(), DateUtils.MINUTE_IN_MILLIS, pendingIntent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// The alarm is recreated only while exactly one provider type is counted. The service is
		// started on every update.
		Intent serviceIntent = new Intent(context.getApplicationContext(), UpdateService.class);
		
		// on first widget create alarm that regularly refresh time 
		if (countProviders == 1)
			createAlarm(context, serviceIntent);
		context.startService(serviceIntent);
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

}
