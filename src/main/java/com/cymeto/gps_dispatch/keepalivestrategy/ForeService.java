package com.cymeto.gps_dispatch.keepalivestrategy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.cymeto.gps_dispatch.R;

/**
 * Keep-alive service: runs in the foreground with an ongoing notification, so the system is less
 * likely to kill the app's process while it is in the background.
 */
public class ForeService extends Service {

    private static final String CHANNEL_ID = "nyd001";
    private static final int NOTIFICATION_ID = 2147482646;

    /** Starts the service; from Android O on it must be started as a foreground service. */
    public static void go(Context context) {
        Intent intent = new Intent(context, ForeService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "车辆调度", NotificationManager.IMPORTANCE_HIGH));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        startForeground(NOTIFICATION_ID, builder.setSmallIcon(R.drawable.logo)
                .setContentTitle(getString(R.string.app_name)).setOngoing(true).build());
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
