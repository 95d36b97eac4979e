/*
 * Runs UpdateService's minute update and its static render against widgets placed through
 * HomeScreen, with settings written straight into the shared preferences. The tests check that
 * each widget is redrawn with its own settings at its own size and that the service stops itself
 * afterwards. Others cover a tap opening an installed clock app, or no tap when there is none, and
 * the layout and theme that render draws.
 */
package com.tellerio.protonclockwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UpdateServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void noClockFoundYet() {
		// The field is static, so a clock app found in one test would carry into the next;
		// clearing it forces a fresh lookup.
		ReflectionHelpers.setStaticField(UpdateService.class, "systemAlarmClock", null);
	}

	private ServiceController<UpdateService> minuteUpdate() {
		// An explicit intent, then create and one start command with start id 1, as the minute
		// alarm would start it.
		return Robolectric.buildService(UpdateService.class, new Intent(app, UpdateService.class))
				.create().startCommand(0, 1);
	}

	private void set(int id, String key, Object value) {
		// Booleans use putBoolean and anything else is cast to String; commit writes at once, so
		// the service reads the value.
		if (value instanceof Boolean)
			app.getSharedPreferences(WidgetProvider.PREFS, Context.MODE_PRIVATE).edit().putBoolean(id + key, (Boolean) value).commit();
		else
			app.getSharedPreferences(WidgetProvider.PREFS, Context.MODE_PRIVATE).edit().putString(id + key, (String) value).commit();
	}

	@Test
	public void minuteUpdateRedrawsEveryWidgetWithItsOwnSettingsAndStops() throws Exception {
		int twelve = HomeScreen.placeWidget(WidgetProviderSmall.class);
		int twentyFour = HomeScreen.placeWidget(WidgetProviderSmall.class);
		int large = HomeScreen.placeWidget(WidgetProviderLarge.class);
		int slim = HomeScreen.placeWidget(WidgetProviderSlim.class);
		set(twentyFour, "_use24", true);

		ServiceController<UpdateService> service = minuteUpdate();

		assertFalse(HomeScreen.widgetPicture(twelve).sameAs(HomeScreen.widgetPicture(twentyFour)));
		// Exact pixel sizes for the test device's density: the large widget's width and the slim
		// one's height.
		assertEquals(294, HomeScreen.widgetPicture(large).getWidth());
		assertEquals(72, HomeScreen.widgetPicture(slim).getHeight());
		// After redrawing, the service is expected to stop itself instead of staying alive between
		// alarms.
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void tapOpensTheFirstInstalledClockApp() throws Exception {
		int id = HomeScreen.placeWidget(WidgetProviderLarge.class);
		// Two clock apps are installed; the assertion pins which one the tap starts, whatever
		// order they were added in here.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(
				new ComponentName("com.android.deskclock", "com.android.deskclock.DeskClock"));
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(
				new ComponentName("com.lge.alarm", "com.lge.alarm.alarmclocknew.ALStart"));

		minuteUpdate();
		// Clears the activities started so far, so the next one seen is the one the tap starts.
		shadowOf(app).clearNextStartedActivities();
		// Clicking the view fires the intent that the RemoteViews set as its click action.
		HomeScreen.widgetView(id).performClick();

		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals("com.lge.alarm.alarmclocknew.ALStart", started.getComponent().getClassName());
	}

	@Test
	public void withNoClockAppTheWidgetHasNoTap() throws Exception {
		int id = HomeScreen.placeWidget(WidgetProviderLarge.class);
		minuteUpdate();

		// With no clock app found, no click action is attached at all.
		assertFalse(HomeScreen.widgetView(id).hasOnClickListeners());
	}

	@Test
	public void slimLayoutIsChosenByAFourToOneRatio() throws Exception {
		int large = HomeScreen.placeWidget(WidgetProviderLarge.class);
		int slim = HomeScreen.placeWidget(WidgetProviderSlim.class);
		// 128 alpha over black is the plain background, used to tell the logo from empty glass.
		int glass = Color.argb(128, 0, 0, 0);

		// the large layout puts its faint background logo on the right half; the slim one
		// shrinks it and moves it further right
		assertNotEquals(glass, UpdateService.render(app, large).getPixel(170, 73));
		// render is called directly for the widget's stored size; 36 is the middle row of the
		// 72-pixel slim picture.
		assertEquals(glass, UpdateService.render(app, slim).getPixel(170, 36));
	}

	@Test
	public void whiteAndBlackThemesDrawLightAndDarkLogos() throws Exception {
		int white = HomeScreen.placeWidget(WidgetProviderLarge.class);
		int black = HomeScreen.placeWidget(WidgetProviderLarge.class);
		set(black, "_theme", "black");

		// the centre of the front logo
		assertTrue(Color.red(UpdateService.render(app, white).getPixel(239, 73)) > 200);
		// Only the red channel is compared, so any light or any dark shade passes.
		assertTrue(Color.red(UpdateService.render(app, black).getPixel(239, 73)) < 60);
	}
}
