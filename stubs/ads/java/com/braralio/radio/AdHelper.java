/*
 * Stand-in for the ad service that the station screens call. It shows no ad: the content ad
 * layout stays empty. Not the app's own code; compiled into the app from this stubs folder.
 */
package com.braralio.radio;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {
    private AdHelper() {
    }

    /** Would fill the layout with a content ad; here it leaves the layout empty. */
    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    /** Would refresh the ads after the screen comes back; here there are none. */
    public static void refresh() {
    }
}
