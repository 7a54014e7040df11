package com.braralio.radio;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Provides global glide configuration options.
 *
 */
public class GlideConfiguration implements a {
    @Override public final void a(final f_2 builder) {
        // Sets Glide's decode preference to full 32-bit ARGB_8888.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
