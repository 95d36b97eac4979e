package android.app.wallpaper;

/**
 * Stand-in for a platform class that Robolectric's wallpaper shadow names and android-all 15
 * lacks; without it any use of WallpaperManager under Robolectric dies. Test class path only.
 */
public final class WallpaperDescription {
}
