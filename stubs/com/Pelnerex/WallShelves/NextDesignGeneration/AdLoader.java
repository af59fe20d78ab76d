/*
 * Stand-in for the ad service, which is not rebuilt here: no ad is ever served. The screens'
 * contentAdLayout container stays empty and is hidden, so the screens work as without ads.
 */
package com.Pelnerex.WallShelves.NextDesignGeneration;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdLoader {
    private AdLoader() {
    }

    /** The ad of an index screen: none. */
    public static void loadAd(Activity activity, LinearLayout container) {
        loadAd(activity, container, AdPlacement.Type.CONTENT);
    }

    /** The ad of the given placement: none. */
    public static void loadAd(Activity activity, LinearLayout container, AdPlacement.Type type) {
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }
}
