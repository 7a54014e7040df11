package com.braralio.radio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Runs the services that the app starts, one instance per class, as Android keeps them. */
class StartedServices {
    private final Application app;
    final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /** Intents that the app only binds with; Robolectric lists a bind among the started services. */
    final List<Intent> bindOnly = new ArrayList<>();

    StartedServices(Application app) {
        this.app = app;
    }

    <S extends Service> S create(Class<S> cls) {
        ServiceController<S> controller = Robolectric.buildService(cls).create();
        running.put(cls, controller);
        return controller.get();
    }

    void start(Intent intent) {
        try {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> controller = running.get(cls);
            if (controller == null) {
                controller = Robolectric.buildService(cls, intent).create();
                running.put(cls, controller);
            }
            controller.withIntent(intent).startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands each service the app started its intent. */
    void deliverStarted() {
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            boolean bound = false;
            for (Intent intent : bindOnly) bound |= intent.filterEquals(next);
            if (!bound) start(next);
        }
    }

    /** Delivers started services and lets every looper finish its work, until all is quiet. */
    void settle() {
        for (int round = 0; round < 10; round++) {
            deliverStarted();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
            }
            ShadowLooper.idleMainLooper();
        }
    }

    void destroyAll() {
        for (ServiceController<? extends Service> controller : running.values()) controller.destroy();
        running.clear();
    }
}
