/*
 * Configures one home-screen widget: it reads the user's choices from the default shared
 * preferences and copies them into the WidgetProvider.PREFS file under keys prefixed with the
 * widget id. It shows a preview made by drawing the UpdateService.render output onto a crop of the
 * current wallpaper. onCreate takes the widget id from the launching intent and finishes at once
 * if the id is missing. The result stays RESULT_CANCELED unless OK runs save, which also pushes a
 * widget update and sets the CONFIGURED flag. Preference changes run updateSettings and then
 * makePreview, so the per-widget copy and the preview follow the form.
 */
package com.tellerio.protonclockwidget;

import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

public class Preferences extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	private ImageView preview;

	private Bitmap wallpaper;
	Bitmap widget;
	Bitmap cropped;

	/**
	 * Integer.MIN_VALUE is the default when no "background" value is stored; updateSettings
	 * reloads this field from the preferences each time it runs.
	 */
	private int backgroundColor = Integer.MIN_VALUE;

	private WallpaperManager wallpaperManager;

	private Drawable wallpaperDrawable;

	private SharedPreferences sharedPrefs;

	/**
	 * Crops a box of at most 294x146 dp from the top of the wallpaper, centered horizontally, and
	 * draws the rendered widget centered in it by its provider minimum size; a null render leaves
	 * the preview unchanged.
	 */
	private void makePreview(Context context, int appWidgetId) {
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(context);
		AppWidgetProviderInfo appWidgetInfo = appWidgetManager
				.getAppWidgetInfo(mAppWidgetId);

		float density = context.getResources().getDisplayMetrics().density;

		// Get min width and height.
		int min_w = appWidgetInfo.minWidth;
		int min_h = appWidgetInfo.minHeight;
		// Converts dp to pixels, rounding to the nearest: at density 2.0, 294*2+0.5 = 588.5, which
		// truncates to 588.
		int max_w = (int) (294 * density + 0.5f);
		int max_h = (int) (146 * density + 0.5f);

		widget = UpdateService.render(context, appWidgetId);

		if (widget != null) {

			int max_h_w = max_h;
			int max_w_w = max_w;

			// Clamps only the crop size so createBitmap stays inside the wallpaper; max_w and
			// max_h stay unclamped and still place the widget below.
			if (max_h > wallpaper.getHeight())
				max_h_w = wallpaper.getHeight();

			if (max_w > wallpaper.getWidth())
				max_w_w = wallpaper.getWidth();

			// Crop the horizontal center of the wallpaper
			int dx = wallpaper.getWidth() / 2 - max_w / 2;
			if (dx < 0)
				dx = 0;

			cropped = Bitmap
					.createBitmap(wallpaper, dx, 0, max_w_w, max_h_w);

			// A Canvas can only draw on a mutable bitmap, so the crop is copied as mutable
			// ARGB_8888 first.
			Bitmap mutableBitmap = cropped.copy(Bitmap.Config.ARGB_8888, true);

			Canvas canvas = new Canvas(mutableBitmap);
			// A 588x292 box and a 400x200 minimum put the widget's top-left at (294-200, 146-100)
			// = (94, 46).
			canvas.drawBitmap(widget, max_w / 2 - min_w / 2, max_h / 2 - min_h
					/ 2, null);

			preview.setImageBitmap(mutableBitmap);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set first so that leaving early, including the finish below, reports a cancel to the
		// widget host.
		setResult(RESULT_CANCELED);

		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.prefs);

		setContentView(R.layout.prefs_layout);
		wallpaperManager = WallpaperManager.getInstance(this);
		wallpaperDrawable = wallpaperManager.getDrawable();
		// The cast requires the wallpaper drawable to be a BitmapDrawable, and makePreview reads
		// this bitmap's size.
		wallpaper = ((BitmapDrawable) wallpaperDrawable).getBitmap();

		preview = findViewById(R.id.widgetPreview);

		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// This runs before mAppWidgetId is read, so this pass writes its keys under the
		// INVALID_APPWIDGET_ID prefix.
		updateSettings();

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
			return;
		}

		Intent i = new Intent();
		i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		// From here on, the cancel result carries the widget id.
		setResult(RESULT_CANCELED, i);

		// Repeats the copy now that mAppWidgetId holds the real id, so the keys exist under that
		// id before the first preview.
		updateSettings();

		makePreview(getApplicationContext(), mAppWidgetId);

		findViewById(R.id.cancelButton).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						cancel();
					}
				});

		findViewById(R.id.okButton).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						save();
					}
				});

		// Opens the store page through a market: URI and returns false when no activity can handle
		// it.
		findPreference("donate").setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri
								.parse("market://details?id=com.tellerio.protonclockwidgetpro"));
						try {
							startActivity(i);
						} catch (ActivityNotFoundException e) {
							// No app store app installed to open the link.
							return false;
						}
						return true;
					}
				});

		ColorPickerPreference background = (ColorPickerPreference) findPreference("background");
		background
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// The new value is parsed as an int color through its string form.
						// refreshPreview runs before the preference stores the value, and
						// updateSettings reloads backgroundColor from storage, so the
						// shared-preference listener's refresh after the store is the one that
						// sees the new color.
						backgroundColor = Integer.valueOf(String
								.valueOf(newValue));
						preference
								.setSummary(getString(
										R.string.pref_background_sum,
										ColorPickerPreference
												.convertToARGB(Integer
														.valueOf(String
																.valueOf(newValue)))));
						refreshPreview();
						return true;
					}
				});

	}

	/**
	 * Copies each setting into WidgetProvider.PREFS under keys like "42_theme" for widget 42, then
	 * refreshes the six summaries. radius and shadow are kept as strings and parsed here, so a
	 * non-numeric value makes parseInt throw.
	 */
	private void updateSettings() {
		SharedPreferences settings = getSharedPreferences(
				WidgetProvider.PREFS, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		boolean use24 = sharedPrefs.getBoolean("use_24_hour", false);
		String themeName = sharedPrefs.getString("theme", "white");
		String dateFormat = sharedPrefs.getString("date_format", "MM/dd/yyyy");
		String fontName = sharedPrefs.getString("font_name", "Crysta");
		String rectRadius = sharedPrefs.getString("radius", "2");
		String shdwRadius = sharedPrefs.getString("shadow", "2");
		int radius = Integer.parseInt(rectRadius);
		int shadow = Integer.parseInt(shdwRadius);
		backgroundColor = sharedPrefs.getInt("background", Integer.MIN_VALUE);

		editor.putBoolean(mAppWidgetId + "_use24", use24);
		editor.putString(mAppWidgetId + "_theme", themeName);
		editor.putString(mAppWidgetId + "_date_format", dateFormat);
		editor.putString(mAppWidgetId + "_font_name", fontName);
		editor.putInt(mAppWidgetId + "_background", backgroundColor);
		editor.putInt(mAppWidgetId + "_radius", radius);
		editor.putInt(mAppWidgetId + "_shadow", shadow);

		// commit writes synchronously, so the values are in place when makePreview or
		// updateAppWidget runs right after.
		editor.commit();

		findPreference("theme").setSummary(getString(
				R.string.pref_font_color_sum, themeName));

		findPreference("date_format").setSummary(getString(
				R.string.pref_date_format_sum, dateFormat));

		findPreference("font_name").setSummary(getString(
				R.string.pref_font_name_sum, fontName));

		findPreference("radius").setSummary(getString(
				R.string.pref_round_rect_sum, rectRadius));

		findPreference("shadow").setSummary(getString(
				R.string.pref_shadow_sum, shdwRadius));

		findPreference("background")
				.setSummary(getString(R.string.pref_background_sum,
						ColorPickerPreference.convertToARGB(backgroundColor)));
	}

	private void cancel() {
		Intent i = new Intent();
		i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		setResult(RESULT_CANCELED, i);

		finish();
	}

	/**
	 * Writes the settings one last time, pushes them to the live widget, and then returns
	 * RESULT_OK with the id so the host keeps the widget.
	 */
	private void save() {
		updateSettings();

		// Push widget update
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(Preferences.this);

		UpdateService.updateAppWidget(Preferences.this, appWidgetManager,
				mAppWidgetId);

		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		setResult(RESULT_OK, resultValue);

		SharedPreferences settings = getSharedPreferences(
				WidgetProvider.PREFS, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// CONFIGURED is a single flag in WidgetProvider.PREFS and is not keyed by widget id.
		editor.putBoolean(WidgetProvider.CONFIGURED, true);
		editor.commit();
		finish();
	}

	@Override
	public void onBackPressed() {
		cancel();
		// cancel has already set the cancel result and called finish before the default back
		// handling runs.
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Listen for preference changes
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stop listening for preference changes
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * A change to any key in the default preferences rebuilds the per-widget copy and the preview.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		refreshPreview();
	}

	private void refreshPreview() {
		// Runs first so the per-widget keys match the form before the preview is rebuilt.
		updateSettings();
		makePreview(getApplicationContext(), mAppWidgetId);
	}
}
