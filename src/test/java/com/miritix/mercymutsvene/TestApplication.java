package com.miritix.mercymutsvene;

import android.app.Application;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;

/**
 * The application of each test, which stands for a new process: Robolectric keeps static state
 * between tests, so the local broadcast manager (a process-wide singleton) is dropped here, and the
 * screens and services of earlier tests no longer receive this test's broadcasts.
 */
public class TestApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
