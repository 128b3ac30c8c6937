package com.cymeto.gps_dispatch;

import com.squareup.leakcanary.internal.LeakCanaryInternals;

/**
 * The app as each test's process starts it. Robolectric runs every test in one JVM, where LeakCanary's
 * once-per-process install would refuse the second App.onCreate; a new process starts without it.
 */
public class TestApp extends App {
    @Override
    public void onCreate() {
        LeakCanaryInternals.installedRefWatcher = null;
        super.onCreate();
    }
}
