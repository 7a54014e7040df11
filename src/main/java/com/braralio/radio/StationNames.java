/*
 * Maps station ids, which are string resource ids, to names. getDefaultId prefers the activity's
 * own manifest label. It falls back to the application's label when the context isn't an activity,
 * when the activity has no label of its own (labelRes 0), or when the activity can't be found.
 */
package com.braralio.radio;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Names of stations by id; an id is the string resource of a station's title.
 */
public final class StationNames {
    private StationNames() {
    }

    /** The title of the station screen the context is, else the app's name. */
    public static int getDefaultId(Context context) {
        if (context instanceof Activity) {
            try {
                int label = context.getPackageManager().getActivityInfo(((Activity) context).getComponentName(), 0).labelRes;
                if (label != 0) return label;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return context.getApplicationInfo().labelRes;
    }

    public static String getName(Context context, int id) {
        return context.getString(id);
    }
}
