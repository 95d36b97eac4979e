/*
 * Gives the set wallpaper bitmap, or null if none, where WallpaperManager returns the built-in
 * wallpaper.
 */
package com.tellerio.protonclockwidget;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWallpaperManager;

/**
 * Stand-in for the phone's wallpaper under Robolectric, whose own shadow's getDrawable() always
 * returns null: this one returns the bitmap set with WallpaperManager.setBitmap, as a phone does.
 * Registered for every run in robolectric.properties. Test class path only.
 */
@Implements(WallpaperManager.class)
public class WallpaperShadow extends ShadowWallpaperManager {
	@Implementation
	protected Drawable getDrawable() {
		Bitmap bitmap = getBitmap(WallpaperManager.FLAG_SYSTEM);
		return bitmap == null ? null
				: new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), bitmap);
	}
}
