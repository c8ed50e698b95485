// Robolectric 4.18.1's WallpaperManager shadow names this API 36 class, which android-all 15
// lacks; without it WallpaperManager can't load under the tests. Only its name is needed.
package android.app.wallpaper;

public final class WallpaperDescription {
}
