/*
 * Colours are read in two steps. obtainStyle pulls the primary text colour and the control tint
 * from a style into a TypedArray, and then exactly one getter must be called on it, since each
 * getter recycles the array and it can't be read again. getThemeResId resolves an attribute
 * through the context's current theme.
 */
package com.braralio.radio;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours from the app's theme and from styles such as the toolbar theme.
 */
public final class ThemeUtils {
    /**
     * The order gives the indexes the getters read: 0 is the text colour and 1 is the control
     * tint.
     */
    private static final int[] STYLE_COLORS = {android.R.attr.textColorPrimary, android.R.attr.colorControlNormal};

    private ThemeUtils() {
    }

    /** The resource that a theme attribute points at, or 0. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The style's title text colour and control tint, for one of the getters below. */
    public static TypedArray obtainStyle(Context context, int styleResId) {
        return context.obtainStyledAttributes(styleResId, STYLE_COLORS);
    }

    /** The style's primary text colour, white where it has none; the style is recycled. */
    public static int getTitleTextColor(TypedArray style) {
        int color = style.getColor(0, 0xFFFFFFFF);
        style.recycle();
        return color;
    }

    /** The style's control tint, the fallback where it has none; the style is recycled. */
    public static int getTintColor(TypedArray style, int fallback) {
        int color = style.getColor(1, fallback);
        style.recycle();
        return color;
    }
}
