/*
 * Builds the station list from the package's activities whose declared parent is this class. It
 * keeps each class name and its label in two lists at the same positions. When a row is tapped, it
 * starts the class at that position by name.
 */
package com.braralio.radio;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: lists the station screens that the manifest declares under this screen, by
 * their titles, and opens the one chosen.
 */
public class MainActivity extends AndromoActivity {
    private final List<String> stationClasses = new ArrayList<>();

    @Override
    protected void setContentView() {
        setContentView(R.layout.station_list);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> titles = new ArrayList<>();
        try {
            // Without GET_ACTIVITIES the activities array comes back null. The loop keeps the
            // order the package manager returns.
            for (ActivityInfo info : getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                // Activities with no parent have a null parentActivityName, and equals(null) is
                // false, so they are skipped.
                if (getClass().getName().equals(info.parentActivityName)) {
                    stationClasses.add(info.name);
                    titles.add(String.valueOf(info.loadLabel(getPackageManager())));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, both lists stay empty and the screen shows no rows.
            e.printStackTrace();
        }
        ListView list = findViewById(R.id.stations);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes stationClasses because titles was filled in the same order.
                startActivity(new Intent().setClassName(MainActivity.this, stationClasses.get(position)));
            }
        });
    }
}
