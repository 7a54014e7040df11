package com.braralio.radio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.List;

/** Records the app's local broadcasts of some actions, in the order they come. */
final class Broadcasts {
    private Broadcasts() {
    }

    /** Adds each broadcast of prefix + name, for every name, to the list. */
    static void record(Context context, final List<Intent> into, String prefix, String... names) {
        IntentFilter filter = new IntentFilter();
        for (String name : names) filter.addAction(prefix + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiver, Intent intent) {
                into.add(intent);
            }
        }, filter);
    }
}
