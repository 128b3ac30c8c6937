package com.cymeto.gps_dispatch;

import android.support.v4.content.FileProvider;

import com.squareup.leakcanary.internal.LeakCanaryInternals;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * The app as each test's process starts it. Robolectric runs every test in one JVM, where state kept per process
 * would outlive the test: LeakCanary's once-per-process install would refuse the second App.onCreate, and
 * FileProvider would keep the last test's storage folders. A new process starts without either.
 */
public class TestApp extends App {
    @Override
    public void onCreate() {
        LeakCanaryInternals.installedRefWatcher = null;
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
