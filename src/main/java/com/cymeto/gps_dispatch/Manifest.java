/*
 * Holds the app's custom permission names as string constants in a nested permission class.
 */
package com.cymeto.gps_dispatch;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.cymeto.gps_dispatch.permission.JPUSH_MESSAGE";
        public static final String PLAY_PROGRESS = "com.cymeto.gps_dispatch.permission.PLAY_PROGRESS";
    }
}
