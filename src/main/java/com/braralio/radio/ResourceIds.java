/*
 * Gathers styleable attribute arrays in one class so that views read them from a single place.
 */
package com.braralio.radio;

/**
 * Resource ids that the app's views read, gathered in one place.
 */
final class ResourceIds {
    static final class StyleableIds {
        /** The scrim insets layouts' attributes; index 0 is the inset foreground drawable. */
        static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
