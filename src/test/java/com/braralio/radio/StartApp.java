package com.braralio.radio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app under Robolectric, as the README says: the host's part (AppHost), then the
 * launcher, the station named by -Dstation (257813 by default), and its first track. Prints what
 * each screen shows and writes a PNG of each into target/screens. Not one of the tests: surefire
 * runs it only when asked with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void run() throws Exception {
        String title = "Radio " + System.getProperty("station", "257813");
        AppHost host = new AppHost();
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
            ListView stations = main.findViewById(R.id.stations);
            System.out.println("== Station list");
            int chosen = -1;
            for (int i = 0; i < stations.getCount(); i++) {
                System.out.println("  " + stations.getItemAtPosition(i));
                if (stations.getItemAtPosition(i).equals(title)) chosen = i;
            }
            png(main, "1-station-list");
            if (chosen < 0) throw new IllegalArgumentException("No station " + title + " in this build");

            shadowOf(stations).performItemClick(chosen);
            Intent open = shadowOf(main).getNextStartedActivity();
            Activity station = Robolectric.buildActivity(Class.forName(open.getComponent().getClassName()).asSubclass(Activity.class), open)
                    .setup().visible().get();
            host.settle();
            RecyclerView tracks = station.findViewById(R.id.recycler);
            layOut(station);
            System.out.println("== " + station.getTitle() + ": tracks");
            for (int i = 0; i < tracks.getChildCount(); i++) {
                View row = tracks.getChildAt(i);
                System.out.println("  " + text(row, R.id.track_row_title) + " | " + text(row, R.id.track_row_description)
                        + " | " + text(row, R.id.track_row_cache_state));
            }
            png(station, "2-track-list");

            station.findViewById(R.id.play).performClick();
            host.settle();
            ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
            layOut(station);
            System.out.println("== Now playing: " + text(station.getWindow().getDecorView(), R.id.track_title)
                    + " | " + text(station.getWindow().getDecorView(), R.id.time_current) + " | " + host.audio.getState());
            png(station, "3-playing");
        } finally {
            host.stop();
        }
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void layOut(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    private static void png(Activity activity, String name) throws IOException {
        layOut(activity);
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  (screen written to " + file + ")");
    }
}
