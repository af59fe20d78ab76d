package com.Pelnerex.WallShelves.NextDesignGeneration;

import com.bumptech.glide.f_2;

/**
 * Glide defaults for this app; ARGB_8888 takes 4 bytes per decoded pixel.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(f_2 defaultBuilder) {
        // decode images with full ARGB_8888 color depth
        defaultBuilder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
