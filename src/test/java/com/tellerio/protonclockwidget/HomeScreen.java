/*
 * Helpers the other tests share to act as the phone and home screen: placeWidget builds provider
 * info from the widget XML, binds a new id through the AppWidgetManager shadow and delivers
 * ENABLED then UPDATE, and widgetView and widgetPicture read back what the provider pushed. open
 * and openLauncher start activities through their whole start-up. The run test chains these steps:
 * launcher, wallpaper, three widgets each confirmed in its configure activity, one alarm tick,
 * then PNG output. Widget ids come from one static counter, so widgets placed in one test never
 * share an id.
 */
package com.tellerio.protonclockwidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.util.Xml;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.xmlpull.v1.XmlPullParser;

/**
 * Example start: plays the home screen's part on Robolectric. It opens the launcher activity,
 * places one widget of each size as a home screen does, lets the minute alarm fire once and writes
 * each widget's picture to target/widget-*.png. Run with: mvn -B test -Dtest=HomeScreen
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreen {

	/**
	 * Starts at 1 because 0 is AppWidgetManager.INVALID_APPWIDGET_ID, which the tests also use as
	 * the default when reading an id extra.
	 */
	private static int nextWidgetId = 1;

	/**
	 * Binds a new widget id to the provider, with the provider info that its manifest meta-data
	 * names, sizes in pixels as the phone gives them, and delivers ENABLED and UPDATE to it.
	 * Returns the id.
	 */
	static int placeWidget(Class<?> provider) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ComponentName component = new ComponentName(app, provider);
		ActivityInfo receiver = app.getPackageManager().getReceiverInfo(component,
				PackageManager.GET_META_DATA);
		XmlPullParser parser = receiver.loadXmlMetaData(app.getPackageManager(),
				AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
		// Steps over the document start and any whitespace or comment events to the root element,
		// whose attributes are read next.
		while (parser.next() != XmlPullParser.START_TAG)
			;
		// Values are read back by their index in this array: 0 minWidth, 1 minHeight, 2 configure.
		TypedArray xml = app.getResources().obtainAttributes(Xml.asAttributeSet(parser),
				new int[] { android.R.attr.minWidth, android.R.attr.minHeight, android.R.attr.configure });
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = component;
		// Dimensions in dp become pixels for the test device's density; a missing attribute gives
		// 0.
		info.minWidth = xml.getDimensionPixelSize(0, 0);
		info.minHeight = xml.getDimensionPixelSize(1, 0);
		String configure = xml.getString(2);
		// configure holds a class name, turned into a component of this app or left null when the
		// provider has none.
		info.configure = configure == null ? null : new ComponentName(app, configure);
		xml.recycle();

		int id = nextWidgetId++;
		// Only the shadow learns of the id, which is enough for getAppWidgetInfo and getViewFor
		// later on.
		shadowOf(AppWidgetManager.getInstance(app)).addBoundWidget(id, info);
		// Both broadcasts name the provider component, so only that receiver gets them.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(component));
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(component)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
		// Broadcasts wait on the main looper; idling runs the provider's handling so the widget
		// views exist on return.
		shadowOf(Looper.getMainLooper()).idle();
		return id;
	}

	/** The picture's view as the widget's RemoteViews left it. */
	static ImageView widgetView(int id) {
		return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
				.getViewFor(id).findViewById(R.id.update_bitmap);
	}

	/** The bitmap last pushed into the widget's RemoteViews, or null. */
	static Bitmap widgetPicture(int id) {
		ImageView image = widgetView(id);
		// Null both when the image was never set and when it holds a drawable of another kind.
		return image.getDrawable() instanceof BitmapDrawable
				? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
	}

	/** Opens the activity that the intent names, as the phone does. */
	static Activity open(Intent intent) throws Exception {
		// The class comes from the intent's explicit component, so the intent must name one;
		// setup() runs the activity through create, start, resume and visible.
		return Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
				.setup().get();
	}

	/** Opens the activity that the launcher starts for this app. */
	static Activity openLauncher() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	static void setWallpaper() throws Exception {
		// PreferencesTest expects this rgb(40, 90, 140) back at the preview's top-left pixel.
		Bitmap wallpaper = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		wallpaper.eraseColor(Color.rgb(40, 90, 140));
		// The WallpaperShadow returns this bitmap from getDrawable.
		WallpaperManager.getInstance(RuntimeEnvironment.getApplication()).setBitmap(wallpaper);
	}

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		System.out.println(((TextView) openLauncher().findViewById(R.id.textViewHelp)).getText());

		setWallpaper();

		String[] names = { "small", "large", "slim" };
		Class<?>[] providers = { WidgetProviderSmall.class, WidgetProviderLarge.class, WidgetProviderSlim.class };
		int[] ids = new int[3];
		for (int i = 0; i < 3; i++) {
			ids[i] = placeWidget(providers[i]);
			AppWidgetProviderInfo info = AppWidgetManager.getInstance(app).getAppWidgetInfo(ids[i]);
			// Each widget's configure activity is opened with its id and OK is pressed, so every
			// widget counts as set up before the tick.
			Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
					.setComponent(info.configure).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ids[i]);
			open(configure).findViewById(R.id.okButton).performClick();
		}

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Enabling the providers should have scheduled the repeating minute alarm; its saved
		// intent is what the alarm would deliver.
		if (alarms.getScheduledAlarms().isEmpty())
			fail("no alarm scheduled");
		Intent tick = shadowOf(alarms.getScheduledAlarms().get(0).operation).getSavedIntent();
		// Starts UpdateService with that intent, create then one start command with start id 1, as
		// the alarm firing would.
		Robolectric.buildService(UpdateService.class, tick).create().startCommand(0, 1);

		for (int i = 0; i < 3; i++) {
			Bitmap picture = widgetPicture(ids[i]);
			if (picture == null)
				fail("no picture in the " + names[i] + " widget");
			// The path is relative to the working directory, which under Maven is the project
			// folder.
			File file = new File("target/widget-" + names[i] + ".png");
			OutputStream out = new FileOutputStream(file);
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println(file.getAbsolutePath() + " " + picture.getWidth() + "x" + picture.getHeight());
		}
	}

	/**
	 * Prints and ends the JVM with status 1 instead of throwing, so widgets after a failing one
	 * are not written.
	 */
	private static void fail(String message) {
		System.err.println(message);
		System.exit(1);
	}
}
