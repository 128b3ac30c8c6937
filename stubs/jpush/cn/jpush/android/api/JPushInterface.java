// Stand-in for the JPush SDK's JPushInterface (no push cloud): init and setDebugMode set the client
// up; setTags and cleanTags keep the device's tags in SharedPreferences and report each result,
// error code 0, to the app's JPushMessageReceiver subclass (the receiver the manifest declares for
// cn.jpush.android.intent.RECEIVE_MESSAGE), called on the main looper as the push service would.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import cn.jpush.android.service.JPushMessageReceiver;

public class JPushInterface {
    private static final String TAG = "JPush";
    private static final String ACTION_RECEIVE_MESSAGE = "cn.jpush.android.intent.RECEIVE_MESSAGE";
    private static final String PREFS = "cn.jpush.android.tags";
    private static final String KEY_TAGS = "tags";

    private static boolean debug;

    public static void setDebugMode(boolean debugMode) {
        debug = debugMode;
    }

    /**
     * Unlike the JPush SDK, which starts its push service and registers the device with the push
     * cloud here, this stub only logs the stored tags when debug mode is on.
     */
    public static void init(Context context) {
        if (debug) {
            Log.d(TAG, "init, tags " + tags(context.getApplicationContext()));
        }
    }

    /** Replaces the device's tags with {@code tagSet}. */
    public static void setTags(Context context, int sequence, Set<String> tagSet) {
        Context app = context.getApplicationContext();
        // Any tag set is stored as given and reported with error code 0. The JPush SDK instead
        // sends the tags to its server and can report non-zero codes for invalid tags or failed
        // requests.
        Set<String> tags = tagSet == null ? Collections.<String>emptySet() : new LinkedHashSet<>(tagSet);
        prefs(app).edit().putStringSet(KEY_TAGS, tags).apply();
        report(app, new JPushMessage(sequence, 0, tags));
    }

    /** Removes all the device's tags. */
    public static void cleanTags(Context context, int sequence) {
        Context app = context.getApplicationContext();
        prefs(app).edit().remove(KEY_TAGS).apply();
        report(app, new JPushMessage(sequence, 0, Collections.<String>emptySet()));
    }

    private static SharedPreferences prefs(Context app) {
        return app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static Set<String> tags(Context app) {
        return prefs(app).getStringSet(KEY_TAGS, Collections.<String>emptySet());
    }

    private static void report(final Context app, final JPushMessage message) {
        if (debug) {
            Log.d(TAG, "tag operation done: " + message);
        }
        Intent intent = new Intent(ACTION_RECEIVE_MESSAGE)
                .addCategory(app.getPackageName())
                .setPackage(app.getPackageName());
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        if (receivers == null || receivers.isEmpty()) {
            Log.w(TAG, "no receiver declared for " + ACTION_RECEIVE_MESSAGE);
            return;
        }
        Handler main = new Handler(Looper.getMainLooper());
        for (ResolveInfo info : receivers) {
            final String name = info.activityInfo.name;
            main.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Object receiver = Class.forName(name, true, app.getClassLoader()).getDeclaredConstructor().newInstance();
                        if (receiver instanceof JPushMessageReceiver) {
                            ((JPushMessageReceiver) receiver).onTagOperatorResult(app, message);
                        }
                    } catch (ReflectiveOperationException e) {
                        Log.e(TAG, "cannot create receiver " + name, e);
                    }
                }
            });
        }
    }
}
