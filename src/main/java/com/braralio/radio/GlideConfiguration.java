/*
 * Glide module that sets Glide's decode format to prefer 32-bit ARGB_8888 bitmaps and registers no
 * extra components.
 */
package com.braralio.radio;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Provides global glide configuration options.
 *
 */
public class GlideConfiguration implements GlideModule {
    @Override public final void applyOptions(final Context context, final GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override public void registerComponents(Context context, Glide glide) {
    }
}
