/*
 * Draws a digital clock with a logo into a bitmap for each home-screen clock widget and pushes it
 * through RemoteViews. When the service starts, onStart gathers the widget ids of the small, large
 * and slim providers and calls updateAppWidget for each. That method attaches a click intent for
 * the alarm clock app chosen by findAlarmClock, then calls render. render runs setup (per-widget
 * preferences, font, logos and size into static fields) and then updateTimeStrings before drawing.
 * All of this shares static state, so each widget is fully set up right before it is drawn.
 */
package com.tellerio.protonclockwidget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.IBinder;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UpdateService extends Service {
	
	/**
	 * static fields refreshed and fed to the clock
	 */
	private static String lastUpdated = "";
	/**
	 * Filled by updateTimeStrings and read by render. The 12-hour string is four or five
	 * characters long, e.g. "9:05" or "12:30", and render shifts it by that length.
	 */
	private static String lastUpdatedTime = "";
	private static String lastUpdatedTime24 = "";
	private static String lastUpdatedDate = "";
	private static String lastUpdatedTimeAmPm = "";

	/**
	 * Each provider constructor overwrites this, so it names whichever provider class was
	 * constructed last; onStartCommand uses it.
	 */
	public static Class<?> widgetProvider = WidgetProvider.class;
	
	/**
	 * Android system alarm aka clock intent
	 */
	private static PendingIntent systemAlarmClock = null;
	  
	// Look for user's alarm clock app
	public static void findAlarmClock(Context context)
	{
		// Candidates are tried in array order, and the first one whose activity resolves wins. If
		// none resolves, systemAlarmClock keeps its previous value.
		PackageManager pm = context.getPackageManager();
	  	// First we need to determine users alarm clock implementation
	  	// Create the main launcher intent for later resolution
	  	Intent mainIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
	  	// This is a list of default alarm clock apps included on popular Android devices, in priority order
	  	String[][] alarmClockLookup = {{"HTC Alarm Clock","com.htc.android.worldclock","com.htc.android.worldclock.WorldClockTabControl"},
	  	{"LG Clock","com.lge.alarm","com.lge.alarm.alarmclocknew.ALStart"},
	  	{"Standard Alarm Clock","com.android.deskclock","com.android.deskclock.AlarmClock"},
	  	{"Standard Deck Clock","com.android.deskclock","com.android.deskclock.DeskClock"},
	  	{"Froyo Nexus Alarm Clock","com.google.android.deskclock","com.android.deskclock.DeskClock"},
	  	{"Moto Blur Alarm Clock","com.motorola.blur.alarmclock","com.motorola.blur.alarmclock.AlarmClock"},
	  	{"Samsung Galaxy Clock","com.sec.android.app.clockpackage","com.sec.android.app.clockpackage.ClockPackage"},
	  	{"Android 2.1 Clock","com.android.alarmclock","com.android.alarmclock.AlarmClock"},
	  	{"Sony Ericsson Clock","com.sonyericsson.alarm","com.sonyericsson.alarm.Alarm"},
	  	{"Sony Ericsson Organizer","com.sonyericsson.organizer","com.sonyericsson.organizer.Organizer"}};
	  	// Loop through all possible alarm clocks looking for matches
	  	boolean foundClockImpl = false;
	  	for(int i=0; i < alarmClockLookup.length; i++)
		{
	  		// Get the label, package & intent class name for the candidate
	  		String label = alarmClockLookup[i][0];
			String packageName = alarmClockLookup[i][1];
			String className = alarmClockLookup[i][2];
			// Check if we have a match
			try
			{
				ComponentName cn = new ComponentName(packageName,className);
				// Used only as an existence check: it throws NameNotFoundException when the
				// package or activity is not installed, which moves on to the next candidate.
				pm.getActivityInfo(cn, PackageManager.GET_META_DATA);
				mainIntent.setComponent(cn);
				foundClockImpl = true;
				break;
			}
			catch(PackageManager.NameNotFoundException e)
			{
				continue;
			}
	    }
		// Do we have an alarm clock?
		if (foundClockImpl)
		{
			// Request code 0 and flags 0; this intent is shared by every widget as its click
			// action.
			systemAlarmClock = PendingIntent.getActivity(context, 0, mainIntent, 0);
		}
	}

	// pending working fonts, colors and logos
	public static Typeface ledFont;

	public static Bitmap logo_black;
	public static Bitmap logo_white;

    // pending working pixel measures
	public static float minWidth, minHeight;
	public static float radius, shadow, density;
	
	// pending theme values
	private static boolean use24format;
	public static int background;
	private static String themeName, fontName, dateFormat;
	public static Bitmap bgBitmap, rfBitmap;
	
	// fill static attributes
	public static void setup(Context c, int widgetId) { 
		// get theme preferences
		SharedPreferences settings = c.getSharedPreferences(WidgetProvider.PREFS, Context.MODE_PRIVATE);
		// Keys are prefixed with the widget id, so widget 42 reads "42_theme". The literal
		// defaults apply when a key was never written.
		themeName = settings.getString(Integer.toString(widgetId) + "_theme", "white");
		fontName = settings.getString(Integer.toString(widgetId) + "_font_name", "Crysta.ttf");
		dateFormat = settings.getString(Integer.toString(widgetId) + "_date_format", "MM/dd/yyyy");
		use24format = settings.getBoolean(Integer.toString(widgetId) + "_use24", false);
		// As an ARGB int, Integer.MIN_VALUE is 0x80000000, which is black at alpha 128.
		background = settings.getInt(Integer.toString(widgetId) + "_background", Integer.MIN_VALUE);
		// Stored as ints and held as floats. radius is later multiplied by density, but shadow is
		// used unscaled.
		radius = settings.getInt(Integer.toString(widgetId) + "_radius", 2);
		shadow = settings.getInt(Integer.toString(widgetId) + "_shadow", 2);
		// load font and logos
		ledFont = Typeface.createFromAsset(c.getAssets(), "fonts/" + fontName);
		logo_black = BitmapFactory.decodeResource(c.getResources(), R.drawable.proton_black);
		logo_white = BitmapFactory.decodeResource(c.getResources(), R.drawable.proton_white);
		// load widget dimensions
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(c);
        // If this throws, for example on a null info, the exception is swallowed and both
        // dimensions stay 0.
        AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(widgetId);
        int min_w = 0, min_h = 0;
        try {
        	min_w = appWidgetInfo.minWidth;
        	min_h = appWidgetInfo.minHeight;
        } catch (Exception ex) {};
        density = c.getResources().getDisplayMetrics().density;

		minWidth = min_w;
		minHeight = min_h;
		
		// Converts the corner radius with the display density, e.g. 2 at density 2.0 becomes 4.
		radius *= density;
	}
	
	/**
	 * Must run after setup, because the date pattern comes from dateFormat. The time strings use
	 * Locale.US, and "aa" gives the AM/PM marker.
	 */
	public static void updateTimeStrings(Context c) {
		// re-fetch time
		Date dateNow = new Date();
		SimpleDateFormat s_time = new SimpleDateFormat("h:mm", Locale.US);
		SimpleDateFormat s_time24 = new SimpleDateFormat("HH:mm", Locale.US);
		lastUpdatedTime = s_time.format(dateNow);	
		lastUpdatedTime24 = s_time24.format(dateNow);
		
		lastUpdatedDate = DateFormat.format(dateFormat, dateNow).toString();
		lastUpdatedTimeAmPm = DateFormat.format("aa", dateNow).toString();
	}
	
	// render widget and return resulting bitmap
	public static Bitmap render(Context c, int id) {
			
		// init variables
		setup(c, id);
		// Order matters: setup fills dateFormat and the dimensions that updateTimeStrings and the
		// drawing code read.
		updateTimeStrings(c);
		
		// get measures
		float w = UpdateService.minWidth;
		float h = UpdateService.minHeight;
		
		// Integer division, e.g. 320x80 gives 4 (slim), while 300x80 gives 3.
		int ratio = (int)(w / h);
		boolean slim = ratio == 4;
		
		Bitmap bitmap = Bitmap.createBitmap(
	        			(int)w, (int)h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		
		// A null return reaches setImageViewBitmap in updateAppWidget unchanged.
		if (UpdateService.ledFont == null)
			return null;
		
		// FLAGS
		boolean drawShadow = false;
		
		
		// initialize themes

		// size
		int nw = logo_white.getWidth();
		// The front logo is a quarter of the width, with aspect kept, e.g. a 200x100 logo at w=320
		// gives 80x40.
		int nh = logo_white.getHeight();
		
		// logo width and the height keeping the aspect ratio
		int ratio_w = (int)w/4; 
		int h_logo = (nh * ratio_w) / nw;
		
		// background logo width and the height keeping the aspect ratio
		int ratio_w2 = (int)w/2;
		// The background logo is half the width. Slim widgets divide it by 1.5, e.g. 160x80
		// becomes 106x53.
		int h_logo_back = (nh * ratio_w2) / nw;
		
		if (slim) {
			ratio_w2 = (int)(ratio_w2 / 1.5f);
			h_logo_back = (int)(h_logo_back / 1.5f);
		}
		
		// Text sizes are fractions of the height, e.g. h=80 gives date ≈14.8, time ≈36.4 and AM/PM
		// 10.
		float date_text_size = h / 5.4f, time_text_size = h / 2.2f, 
			time_am_size = h/8; 
		
		int fore, back; 
		Bitmap logo, logo_back;
		int shadowColor;

		// Any theme name other than "white" gets the dark colours and the black logo.
		if ("white".equals(UpdateService.themeName)) {
			shadowColor = Color.argb(240, 0, 0, 0);
			back = Color.argb(60, 255, 255, 255);
			fore = Color.argb(240, 255, 255, 255);

			logo = Bitmap.createScaledBitmap(logo_white, ratio_w, h_logo, true);
			logo_back = Bitmap.createScaledBitmap(logo_white, ratio_w2, h_logo_back, true);
		} else {
			shadowColor = Color.argb(240, 255, 255, 255);
			back = Color.argb(60, 0, 0, 0);
			fore = Color.argb(240, 0, 0, 0);

			logo = Bitmap.createScaledBitmap(logo_black, ratio_w, h_logo, true);
			logo_back = Bitmap.createScaledBitmap(logo_black, ratio_w2, h_logo_back, true);	
		} 
		
		// draw glass 
		paint.setTypeface(ledFont);
		paint.setAntiAlias(true);
		paint.setSubpixelText(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(UpdateService.background);
		canvas.drawRoundRect(new RectF(0, 0, w, h), 
			UpdateService.radius, UpdateService.radius, paint);
			
		// drawBitmap uses the paint's alpha, so the background logo appears at alpha 60 and the
		// front logo at 240.
		paint.setColor(back);
			
		if (slim) {
			// Slim widgets move the background logo further left by 10% of its width.
			canvas.drawBitmap(logo_back,  w - (ratio_w2 * 1.1f),
					(h / 2.0f) - (h_logo_back / 2) , paint);	
		} else {
			canvas.drawBitmap(logo_back,  w - ratio_w2,
					(h / 2.0f) - (h_logo_back / 2) , paint);
		}
		
		paint.setColor(fore);
		// The front logo is vertically centred, with its right edge a quarter of its own width
		// from the border.
		canvas.drawBitmap(logo, w - (ratio_w * 1.25f), (h / 2.0f) - (h_logo / 2), paint);
		
		Rect r = new Rect();
		String digits = "88:88";
		paint.setTextSize(time_text_size);
		// Measures only the first "8" at time size; half its width becomes the left padding for
		// all text.
		paint.getTextBounds(digits, 0, 1, r);
		
		int pad_time_x = r.width() / 2;
		// Fixed 10-pixel top offset, not scaled by density.
		int pad_time_y = 10;
		
		if (drawShadow) {
			paint.setColor(back);
			canvas.drawText(digits,  pad_time_x + 0, (h / 2.2f) + pad_time_y, paint);
		}
		// The shadow layer stays on the paint, so the AM/PM marker and the date get it too.
		paint.setShadowLayer(UpdateService.shadow, 0.f, 1.0f, shadowColor);
		paint.setColor(fore);
		if (UpdateService.use24format) {
			canvas.drawText(lastUpdatedTime24, pad_time_x, time_text_size + pad_time_y, paint);
		} else {
			// A single-digit hour such as "9:05" (4 characters) gets twice the padding, moving it
			// about one digit right so its minutes line up with "12:30".
			int pad_time_delta = (lastUpdatedTime.length() == 5) ? pad_time_x : pad_time_x * 2;
			canvas.drawText(lastUpdatedTime, pad_time_delta, time_text_size + pad_time_y, paint);
		}
		
		if (!UpdateService.use24format) {
			// Measures the drawn time at time size before the size shrinks, then places AM/PM 2.5
			// paddings to its right.
			paint.getTextBounds(UpdateService.lastUpdatedTime, 0, UpdateService.lastUpdatedTime.length(), r);
			
			paint.setTextSize(time_am_size);
			paint.setColor(fore);
			canvas.drawText(UpdateService.lastUpdatedTimeAmPm, (pad_time_x * 2.5f) + r.width(), time_am_size + pad_time_y, paint);
		}
		
		paint.setTextSize(date_text_size);
		// Uses the height of "88:88" at date size, so the date baseline sits at h/2.2 plus 2.5
		// times that height.
		paint.getTextBounds(digits, 0, digits.length(), r);
		if (drawShadow) {
			paint.setColor(back);
			canvas.drawText(digits, pad_time_x, (h / 2.2f) + (2.5f * r.height()), paint);
		}
		paint.setColor(fore);
		canvas.drawText(UpdateService.lastUpdatedDate, pad_time_x, (h / 2.2f) + (2.5f * r.height()), paint);

		return bitmap;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Applies the bare layout to every widget of the widgetProvider class. Any exception is
		// swallowed.
		try {
			// apply the base layout to all widgets of the current provider
			RemoteViews view = new RemoteViews(getPackageName(), R.layout.widget_layout);
	
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
			ComponentName thisWidget = new ComponentName(this, widgetProvider);
	
			appWidgetManager.updateAppWidget(thisWidget, view);
		} catch (Exception e) {
			// ignore an error
		}

		// The base Service implementation calls onStart, which does the actual per-widget
		// rendering.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * service to update desktop widgets every minute 
	 */
	private int[] mAllWidgetsIds; 
	@Override
    public void onStart(Intent intent, int startId) {
    	
    	// fetch Date/Time variables
		lastUpdated = DateFormat.format("h:mm MM/dd/yyyy",  new Date()).toString();
		
	    // The same pass repeats for the small, large and slim provider classes, reusing
	    // mAllWidgetsIds each time.
	    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
	    
	    //update small widget
	    ComponentName thisWidget = new ComponentName(getApplicationContext(), WidgetProviderSmall.class);
	    mAllWidgetsIds = appWidgetManager.getAppWidgetIds(thisWidget);
	    // A null result is treated as no widgets.
	    if(mAllWidgetsIds == null) mAllWidgetsIds = new int[0];
	    
	    for (int widgetId : mAllWidgetsIds) {
	        updateAppWidget(getApplicationContext(), appWidgetManager,widgetId);
	    }
	    
	    //update large widget
	    thisWidget = new ComponentName(getApplicationContext(), WidgetProviderLarge.class);
	    mAllWidgetsIds = appWidgetManager.getAppWidgetIds(thisWidget);
	    if(mAllWidgetsIds == null) mAllWidgetsIds = new int[0];
	     
	    for (int widgetId : mAllWidgetsIds) {
	        updateAppWidget(getApplicationContext(), appWidgetManager,widgetId);
	    }

	    //update slim widget
	    thisWidget = new ComponentName(getApplicationContext(), WidgetProviderSlim.class);
	    mAllWidgetsIds = appWidgetManager.getAppWidgetIds(thisWidget);
	    if(mAllWidgetsIds == null) mAllWidgetsIds = new int[0];
	     
	    for (int widgetId : mAllWidgetsIds) {
	        updateAppWidget(getApplicationContext(), appWidgetManager,widgetId);
	    }

	    // finish service
	    stopSelf();
	    // The service stops after one pass; the repeating alarm set in WidgetProvider starts it
	    // again.
	    super.onStart(intent, startId);
    }
	
	@Override
    public void onDestroy() {
        // No cleanup is needed, because all state lives in static fields.
        super.onDestroy();

    }
	
	/**
	 * update desktop widget for given Id
	 */
	static void updateAppWidget(Context context,
    		AppWidgetManager appWidgetManager, int appWidgetId) {

    		// A fresh RemoteViews per widget, so the click intent and bitmap of one widget don't
    		// carry over to another.
    		RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
    				R.layout.widget_layout);

    		AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(appWidgetId);
    		// Ids with no provider info are skipped without an update.
    		if (info != null) {
    			// Register an onClickListener
        		
        		if (systemAlarmClock != null) {
        			remoteViews.setOnClickPendingIntent(R.id.update_bitmap, systemAlarmClock);
        		} else { 
        			// Retries the lookup whenever no alarm clock is cached, e.g. after the process
        			// restarts and the static field is null again.
        			findAlarmClock(context);
        			if (systemAlarmClock != null)
        				remoteViews.setOnClickPendingIntent(R.id.update_bitmap, systemAlarmClock);
        		}
        		
        		// render calls setup with this id, so the shared static fields hold this widget's
        		// theme and size while it draws.
        		remoteViews.setImageViewBitmap(R.id.update_bitmap, render(context, appWidgetId));
    			appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        	    
    		}
    			
    }
	@Override
    public IBinder onBind(Intent intent) {
    	// Binding is not supported; the service is only started.
    	return null;
	}
}
