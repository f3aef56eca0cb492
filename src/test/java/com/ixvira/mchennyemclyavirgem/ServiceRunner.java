package com.ixvira.mchennyemclyavirgem;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Runs the services that the app starts or binds as Android would: one instance per service
 * class, created on its first start or bind, each start handed to onStartCommand, and destroyed
 * once it stops itself after its last start.
 */
final class ServiceRunner {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private final Map<Class<?>, Integer> lastStartId = new HashMap<>();
    private final Set<Class<?>> bindable = new HashSet<>();

    /** The running instance of the service class, created if there is none. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = running.get(serviceClass);
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            running.put(serviceClass, controller);
            lastStartId.put(serviceClass, 0);
        }
        return (T) controller.get();
    }

    /** Lets bindService reach the running instance of the service class. */
    <T extends Service> T bindable(Class<T> serviceClass) {
        T service = service(serviceClass);
        bindable.add(serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass),
                service.onBind(new Intent(app, serviceClass)));
        return service;
    }

    /**
     * Delivers started services' intents and runs the main looper until done holds or timeoutMillis
     * pass; answers whether done holds.
     */
    boolean runUntil(BooleanSupplier done, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        do {
            run();
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        } while (System.currentTimeMillis() < end);
        return done.getAsBoolean();
    }

    /** Delivers the started services' intents so far and runs the main looper once. */
    void run() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            start(intent);
        }
        shadowOf(Looper.getMainLooper()).idle();
        for (Class<?> serviceClass : running.keySet().toArray(new Class<?>[0])) {
            ShadowService shadow = shadowOf(running.get(serviceClass).get());
            if (shadow.isStoppedBySelf() && shadow.getStopSelfId() == lastStartId.get(serviceClass)) {
                running.remove(serviceClass).destroy();
            }
        }
    }

    private void start(Intent intent) {
        try {
            Class<? extends Service> serviceClass =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Robolectric lists each bindService among the started services too, but Android starts
            // nothing on a bind: an action-less intent for a bindable service is that record.
            if (intent.getAction() == null && bindable.contains(serviceClass)) {
                return;
            }
            Service service = service(serviceClass);
            int startId = lastStartId.get(serviceClass) + 1;
            lastStartId.put(serviceClass, startId);
            service.onStartCommand(intent, 0, startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
