/*
 * Stand-in for an Android 16 platform class, on the test class path only. Robolectric 4.18.1's
 * WallpaperManager shadow names it in a method signature, and SDK 35's android-all lacks it, so
 * WallpaperManager could not load on SDK 35 without it. No code here uses it.
 */
package android.app.wallpaper;

/**
 * Has no members here, unlike the platform class of the same name.
 */
public final class WallpaperDescription {
}
