package com.bellaria.lagunoerhalimahterbaik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Does the system's part for the app's services under Robolectric, which only records
 * startService and answers bindService with registered binders: one real instance per service
 * class, created on first use, gets every recorded start intent through onStartCommand, and the
 * bound services answer binds with their own onBind binder.
 */
final class SystemHarness {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    /**
     * The support library's LocalBroadcastManager is a singleton that outlives a test, with the
     * receivers of its services: each harness starts a new one, as a new process would.
     */
    SystemHarness() {
        try {
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Makes the given services answer bindService with their onBind binder. */
    @SafeVarargs
    final SystemHarness bindable(Class<? extends Service>... classes) {
        for (Class<? extends Service> c : classes) {
            Service service = service(c);
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, c), service.onBind(new Intent(app, c)));
        }
        return this;
    }

    /**
     * Makes one service answer the binds that carry this action. Robolectric matches a bind by
     * its whole intent before it falls back to bindable's answer, which is one binder for every
     * bind: with two bound services, the second one needs this. Robolectric also records a bind
     * as a start, so pump hands the bind intent to onStartCommand too; the app binds with START
     * actions, which do nothing there.
     */
    SystemHarness bindableFor(Class<? extends Service> c, String action) {
        Intent intent = new Intent(action, null, app, c);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, c), service(c).onBind(intent));
        return this;
    }

    /** The running instance of a service class, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> c) {
        Service service = services.get(c);
        if (service == null) {
            service = Robolectric.buildService(c).create().get();
            services.put(c, service);
        }
        return (T) service;
    }

    /**
     * Delivers recorded start intents until none is left, letting every looper and the main
     * thread run in between. Returns the number of intents delivered.
     */
    int pump() {
        int delivered = 0;
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            deliver(intent);
            delivered++;
            idle();
        }
        return delivered;
    }

    /** Hands one start intent to its service as the system would. */
    void deliver(Intent intent) {
        try {
            Class<? extends Service> c = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class);
            service(c).onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs what is queued on every looper, background ones first, then the main looper. */
    void idle() {
        idleBackground();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs what is queued on every looper but the main one. */
    void idleBackground() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }

    /** Pumps until the condition holds, for work on background threads; fails after 10 s. */
    void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
