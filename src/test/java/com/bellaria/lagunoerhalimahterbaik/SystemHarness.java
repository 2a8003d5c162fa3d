package com.bellaria.lagunoerhalimahterbaik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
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
     * Makes the given services answer bindService with their onBind binder, each for the binds
     * that name its component, as the system does.
     */
    @SafeVarargs
    final SystemHarness bindable(Class<? extends Service>... classes) {
        routeBindsByComponent();
        for (Class<? extends Service> c : classes) {
            Service service = service(c);
            ComponentName component = new ComponentName(app, c);
            IBinder binder = service.onBind(new Intent(app, c));
            shadowOf(app).setComponentNameAndServiceForBindService(component, binder);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent().setComponent(component), component, binder);
        }
        return this;
    }

    /**
     * Robolectric looks a bind up by its whole intent (action included) or else answers with the
     * last registered binder; its table is keyed here by the intent's component alone.
     */
    private void routeBindsByComponent() {
        try {
            Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
            Field field = ShadowInstrumentation.class.getDeclaredField("serviceConnectionDataForIntent");
            field.setAccessible(true);
            if (!(field.get(instrumentation) instanceof ByComponent)) {
                field.set(instrumentation, new ByComponent());
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static final class ByComponent extends HashMap<Intent.FilterComparison, Object> {
        private static Intent.FilterComparison key(Object intent) {
            return new Intent.FilterComparison(new Intent().setComponent(
                    ((Intent.FilterComparison) intent).getIntent().getComponent()));
        }

        @Override
        public Object put(Intent.FilterComparison intent, Object data) {
            return super.put(key(intent), data);
        }

        @Override
        public boolean containsKey(Object intent) {
            return super.containsKey(key(intent));
        }

        @Override
        public Object getOrDefault(Object intent, Object fallback) {
            return super.getOrDefault(key(intent), fallback);
        }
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
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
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
