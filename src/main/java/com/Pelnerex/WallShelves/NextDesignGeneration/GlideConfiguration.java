/*
 * Configures Glide when this module is applied: bitmaps are decoded preferring full 32-bit
 * ARGB_8888 color, and no custom loaders or components are registered.
 */
package com.Pelnerex.WallShelves.NextDesignGeneration;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // decode images with full ARGB_8888 color depth
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
        // nothing to register
    }
}
