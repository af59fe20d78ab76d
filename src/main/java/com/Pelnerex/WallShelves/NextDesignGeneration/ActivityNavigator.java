package com.Pelnerex.WallShelves.NextDesignGeneration;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts the activities that one screen opens from another.
 */
public final class ActivityNavigator {
    private ActivityNavigator() {
    }

    public static void start(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
