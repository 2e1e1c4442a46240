// Robolectric 4.18.1's WallpaperManager shadow names this class, which android-all 15 lacks; an empty one is enough.
package android.app.wallpaper;

public class WallpaperDescription {
}
