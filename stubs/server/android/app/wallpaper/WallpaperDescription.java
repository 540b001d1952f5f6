package android.app.wallpaper;

/**
 * Stand-in for a platform class of Android 16 that Robolectric 4.18.1's ShadowWallpaperManager names in its methods
 * but that SDK 35's android-all lacks: without it WallpaperManager cannot load under SDK 35 (NoClassDefFoundError when
 * the app asks getWallpaperDesiredMinimumWidth). Nothing calls it; it only has to exist.
 */
public final class WallpaperDescription {
}
