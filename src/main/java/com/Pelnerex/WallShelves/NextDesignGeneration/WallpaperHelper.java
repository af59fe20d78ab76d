package com.Pelnerex.WallShelves.NextDesignGeneration;

import android.app.Activity;
import android.content.Intent;

/**
 * The choices the wallpaper code asks for: the "set as" chooser is used, and when no app takes
 * the photo the system's own wallpaper picker is the fallback.
 */
public final class WallpaperHelper {
    private WallpaperHelper() {
    }

    public static boolean prefersChooser() {
        return true;
    }

    public static boolean hasFallback() {
        return true;
    }

    public static void showFallback(Activity activity) {
        activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SET_WALLPAPER),
                activity.getString(R.string.set_as_chooser_title)));
    }
}
