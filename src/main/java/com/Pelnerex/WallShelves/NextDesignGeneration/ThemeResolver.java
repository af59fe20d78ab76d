package com.Pelnerex.WallShelves.NextDesignGeneration;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * Finds the theme an activity runs with.
 */
public final class ThemeResolver {
    private ThemeResolver() {
    }

    /**
     * @return the activity's theme resource id: its own from the manifest, else the application's.
     */
    public static int getThemeId(Activity activity) {
        try {
            return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException ex) {
            return activity.getApplicationInfo().theme;
        }
    }
}
