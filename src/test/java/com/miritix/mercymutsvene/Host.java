/*
 * Stands in for the Android system under Robolectric. It keeps one live instance per service class
 * for the current application, points bindService at those instances, and runs the services the
 * app starts. runStartedServices loops: idle the main looper, take the next started intent, skip
 * the intents Robolectric recorded for binds, then either run a fresh IntentService's
 * onHandleIntent on this thread or call onStartCommand on the live instance. Callers must bind
 * before the activity that binds is created, and must call runStartedServices after any step that
 * starts a service.
 */
package com.miritix.mercymutsvene;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * Does the Android host's part under Robolectric, for the tests and the start example: it binds the
 * app's services to real instances and runs the services that the app starts, as the system would.
 */
final class Host {

    /** The action the album screens bind AudioService with. */
    static final String PLAYBACK_BIND_ACTION = "com.example.musicplayer.audio.action.START";

    /**
     * Robolectric gives each test a new application; comparing against it clears the static state
     * so no instance carries over between tests.
     */
    private static Application application;
    /**
     * Instances created by service(), one per class; bind and onStartCommand both go to these.
     */
    private static final Map<Class<?>, Service> LIVE = new HashMap<>();
    /** Robolectric lists bind intents among the started services; a device would not start them. */
    private static final Set<Intent.FilterComparison> BIND_INTENTS = new HashSet<>();

    private Host() {
    }

    /** The running instance of a service, created on first use; one per class, as on a device. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> cls) {
        Application app = RuntimeEnvironment.getApplication();
        if (app != application) {
            application = app;
            LIVE.clear();
            BIND_INTENTS.clear();
        }
        Service service = LIVE.get(cls);
        if (service == null) {
            // create() runs onCreate once; the instance is kept for every later call.
            service = Robolectric.buildService(cls).create().get();
            LIVE.put(cls, service);
        }
        return (T) service;
    }

    /** Makes bindService with an intent of this class and action (null for none) connect to the running instance. */
    static <T extends Service> T bind(Class<T> cls, String action) {
        T service = service(cls);
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(action, null, app, cls);
        // FilterComparison matches intents by action, data, type, component and categories, not
        // extras, so any started intent equal to this one on those fields is skipped as a bind.
        BIND_INTENTS.add(new Intent.FilterComparison(intent));
        // The binder from onBind is what the activity's ServiceConnection receives.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, new ComponentName(app, cls), service.onBind(intent));
        return service;
    }

    /**
     * Runs every service started so far, and those they start in turn: an IntentService handles its
     * intent on this thread; any other service gets onStartCommand on its running instance.
     */
    static void runStartedServices() {
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        // Stops only when no started intent is left, so services started by the ones run here are
        // run too.
        for (Intent intent = next(shadowApp); intent != null; intent = next(shadowApp)) {
            if (BIND_INTENTS.contains(new Intent.FilterComparison(intent))) {
                continue;
            }
            try {
                // Started intents must be explicit, since the class comes from the component name.
                Class<?> cls = Class.forName(intent.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(cls)) {
                    // A fresh instance for each intent, while other services share the live one.
                    // onHandleIntent is protected, hence setAccessible, and getDeclaredMethod
                    // finds it only if the class itself declares it.
                    Service service = Robolectric.buildService(cls.asSubclass(Service.class), intent).create().get();
                    Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, intent);
                } else {
                    // Flags 0 and start id 1 on every call.
                    service(cls.asSubclass(Service.class)).onStartCommand(intent, 0, 1);
                }
            } catch (ReflectiveOperationException e) {
                // A reflection failure becomes an AssertionError, so the test fails.
                throw new AssertionError(e);
            }
        }
        idle();
    }

    private static Intent next(ShadowApplication shadowApp) {
        // Idles first, so services started by queued main-thread work are listed before the next
        // one is taken.
        idle();
        return shadowApp.getNextStartedService();
    }

    /** Runs what the main thread has queued. */
    static void idle() {
        // Runs only tasks due at the current clock time; delayed tasks wait until a test advances
        // the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
