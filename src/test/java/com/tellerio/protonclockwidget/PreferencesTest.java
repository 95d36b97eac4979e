/*
 * Drives the Preferences activity the way a home screen does: before each test a wallpaper is set
 * and one small widget placed, and open() starts the activity with that widget's id. The tests
 * check what OK, cancel and back leave in the shared preferences, the result and the widget
 * picture. They also check that a changed list setting is saved, summarised and previewed again,
 * that donate starts a view intent, and that the colour dialog saves a picked background. Settings
 * are stored per widget under the id followed by a suffix such as _theme.
 */
package com.tellerio.protonclockwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreferencesTest {
	private int id;

	@Before
	public void placeWidget() throws Exception {
		HomeScreen.setWallpaper();
		id = HomeScreen.placeWidget(WidgetProviderSmall.class);
	}

	private Preferences open(Intent intent) {
		// setup() carries the activity through to resumed and visible, so views and preferences
		// exist on return.
		return Robolectric.buildActivity(Preferences.class, intent).setup().get();
	}

	private Preferences open() {
		return open(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
	}

	private SharedPreferences widgetPrefs(Activity activity) {
		// The same WidgetProvider.PREFS file the provider and service read.
		return activity.getSharedPreferences(WidgetProvider.PREFS, Context.MODE_PRIVATE);
	}

	@Test
	public void okStoresSettingsAndPushesThePicture() {
		Preferences activity = open();
		BitmapDrawable preview = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.widgetPreview)).getDrawable();
		// The preview's top-left pixel equals the wallpaper colour, so that corner shows the
		// wallpaper unchanged.
		assertEquals(Color.rgb(40, 90, 140), preview.getBitmap().getPixel(0, 0));

		activity.findViewById(R.id.okButton).performClick();

		SharedPreferences prefs = widgetPrefs(activity);
		// With nothing edited, OK stores every default; the background is Integer.MIN_VALUE, the
		// same fallback ColorPickerPreference starts from.
		assertEquals("white", prefs.getString(id + "_theme", null));
		assertEquals("MM/dd/yyyy", prefs.getString(id + "_date_format", null));
		assertEquals("Crysta.ttf", prefs.getString(id + "_font_name", null));
		assertEquals(2, prefs.getInt(id + "_radius", -1));
		assertEquals(2, prefs.getInt(id + "_shadow", -1));
		assertEquals(Integer.MIN_VALUE, prefs.getInt(id + "_background", 0));
		assertFalse(prefs.getBoolean(id + "_use24", true));
		// CONFIGURED has no id prefix; it is one flag for the whole file.
		assertTrue(prefs.getBoolean(WidgetProvider.CONFIGURED, false));
		assertNotNull(HomeScreen.widgetPicture(id));
		// RESULT_OK carrying the same id is what a home screen needs to keep the widget.
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cancelAndBackLeaveTheWidgetUnconfigured() {
		Preferences cancelled = open();
		cancelled.findViewById(R.id.cancelButton).performClick();
		Preferences backed = open();
		// Back is expected to act exactly like the cancel button.
		backed.onBackPressed();

		for (Preferences activity : new Preferences[] { cancelled, backed }) {
			assertTrue(activity.isFinishing());
			assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
			assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
			assertFalse(widgetPrefs(activity).getBoolean(WidgetProvider.CONFIGURED, false));
		}
	}

	@Test
	public void withoutWidgetIdItFinishesAtOnce() {
		// An intent without EXTRA_APPWIDGET_ID has nothing to configure, so the activity is
		// expected to finish during start-up.
		assertTrue(open(new Intent()).isFinishing());
	}

	@Test
	public void changedSettingIsStoredSummarisedAndPreviewed() {
		Preferences activity = open();
		ImageView preview = activity.findViewById(R.id.widgetPreview);
		Drawable before = preview.getDrawable();

		ListPreference theme = (ListPreference) activity.findPreference("theme");
		// setValue stores the value with no list dialog; the checks that follow expect the
		// activity to follow that stored change with a new summary and a new preview drawable.
		theme.setValue("black");

		// The preference key is plain "theme", yet the value lands under the widget's id prefix.
		assertEquals("black", widgetPrefs(activity).getString(id + "_theme", null));
		assertEquals(activity.getString(R.string.pref_font_color_sum, "black"), theme.getSummary());
		assertNotSame(before, preview.getDrawable());
	}

	@Test
	public void donateOpensTheMarket() {
		Preferences activity = open();
		Preference donate = activity.findPreference("donate");
		// The listener is called directly instead of through a list click.
		donate.getOnPreferenceClickListener().onPreferenceClick(donate);

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("market://details?id=com.tellerio.protonclockwidgetpro", started.getDataString());

		// Without an app store app nothing handles the link; the settings screen stays open.
		shadowOf(activity.getApplication()).checkActivities(true);
		donate.getOnPreferenceClickListener().onPreferenceClick(donate);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void pickedBackgroundColourIsStoredAndSummarised() {
		Preferences activity = open();
		Preference background = activity.findPreference("background");
		ListView list = activity.getListView();
		// Clicking the row as a user would reaches ColorPickerPreference.onClick, which builds and
		// shows the dialog.
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) == background)
				list.performItemClick(null, i, 0);
		// Idling runs the posted work so the dialog is shown before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();

		// The most recent dialog is the one the colour preference just opened.
		Dialog dialog = ShadowDialog.getLatestDialog();
		ColorPickerView picker = dialog.findViewById(R.id.color_picker_view);
		long now = SystemClock.uptimeMillis();
		// top left of the saturation/value square: white, keeping the stored alpha of 0x80
		picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// Pressing the new panel runs the listener check, stores the colour and closes the dialog.
		dialog.findViewById(R.id.new_color_panel).performClick();

		assertFalse(dialog.isShowing());
		// The summary shows the colour in convertToARGB's "#AARRGGBB" form.
		assertEquals(activity.getString(R.string.pref_background_sum, "#80FFFFFF"), background.getSummary());
		assertEquals(0x80FFFFFF, widgetPrefs(activity).getInt(id + "_background", 0));
	}
}
