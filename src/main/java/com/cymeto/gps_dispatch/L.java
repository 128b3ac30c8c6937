/*
 * Logging and crash reporting. The static log methods pass tag and message through String.valueOf,
 * so a null logs as the text "null" instead of failing. init stores the application context,
 * remembers the existing default handler and returns crashHandler. When crashHandler runs, it
 * builds a report from device info, thread name and stack trace, logs it, and starts mailing it if
 * a mail host is configured. It waits up to five seconds for the sending thread, then passes the
 * crash on. Every mail setting is read from system properties at send time.
 */
package com.cymeto.gps_dispatch;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.cymeto.gps_dispatch.utils.EmailUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;

/**
 * 日志工具: android.util.Log 的包装(消息可为 null, 调用方常传 e.getMessage()), 以及崩溃处理和邮件报告。
 * <p>
 * 邮件只在配置了发信服务器时发出: 系统属性 gps_dispatch.mail.host(SMTP 主机), 可选 gps_dispatch.mail.port
 * (默认 25)、.user、.pass、.from、.to。未配置时 send2Email 只写日志, 不发送。
 */
public class L {

    private static final String TAG = "L";
    private static final String MAIL = "gps_dispatch.mail.";
    private static final L INSTANCE = new L();

    private Context context;
    /**
     * The default handler found when init ran. crashHandler calls it last so the usual crash
     * behaviour still happens; it is null if there was none.
     */
    private Thread.UncaughtExceptionHandler previous;

    private L() {
    }

    public static L get() {
        return INSTANCE;
    }

    public static void i(String tag, String msg) {
        Log.i(String.valueOf(tag), String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(String.valueOf(tag), String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(String.valueOf(tag), String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(String.valueOf(tag), String.valueOf(msg));
    }

    public static void v(String tag, String msg) {
        Log.v(String.valueOf(tag), String.valueOf(msg));
    }

    /**
     * 返回崩溃处理器(App 把它设为默认处理器): 记录异常、发出报告, 再交给原来的默认处理器。
     */
    public Thread.UncaughtExceptionHandler init(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Skipping crashHandler itself keeps a second init from making the handler forward to
        // itself, which would loop.
        if (current != crashHandler) previous = current;
        return crashHandler;
    }

    private final Thread.UncaughtExceptionHandler crashHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread t, Throwable ex) {
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            // Without init no context is stored, and the report holds only the thread name and
            // stack trace.
            String report = (context == null ? "" : collectDeviceInfo(context)) + "thread=" + t.getName() + "\n" + sw;
            Log.e(TAG, "uncaught exception\n" + report);
            Thread sender = send(report);
            if (sender != null) {
                try {
                    // The bounded wait gives the mail a chance to go out before the process is
                    // torn down, without holding up the crash indefinitely.
                    sender.join(5000);
                } catch (InterruptedException ignored) {
                }
            }
            if (previous != null) previous.uncaughtException(t, ex);
        }
    };

    /**
     * 应用版本和设备信息, 每行 key=value。
     */
    public String collectDeviceInfo(Context ctx) {
        StringBuilder sb = new StringBuilder();
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            sb.append("versionName=").append(pi.versionName).append('\n');
            sb.append("versionCode=").append(pi.versionCode).append('\n');
        } catch (Exception e) {
            Log.e(TAG, "collectDeviceInfo: " + e);
        }
        // Every declared static field of Build is written as name=value, with array fields joined
        // by commas; a field that cannot be read is left out.
        for (Field field : Build.class.getDeclaredFields()) {
            try {
                field.setAccessible(true);
                Object value = field.get(null);
                sb.append(field.getName()).append('=')
                        .append(value instanceof String[] ? TextUtils.join(",", (String[]) value) : value).append('\n');
            } catch (Exception ignored) {
            }
        }
        sb.append("SDK_INT=").append(Build.VERSION.SDK_INT).append('\n');
        return sb.toString();
    }

    /**
     * 邮件发送一段文本(崩溃或诊断信息); 未配置发信服务器时不发送。
     */
    public static void send2Email(String msg) {
        send(msg);
    }

    private static Thread send(final String msg) {
        final String host = System.getProperty(MAIL + "host");
        // Returning null tells crashHandler there is no sending thread to wait for.
        if (TextUtils.isEmpty(host)) {
            Log.i(TAG, "send2Email: no mail server configured, not sent: " + msg);
            return null;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String user = System.getProperty(MAIL + "user", "");
                    // From and to both fall back to the user name, the port to 25, and user and
                    // password to empty strings.
                    EmailUtils.sendEmail(host, user, System.getProperty(MAIL + "from", user),
                            System.getProperty(MAIL + "pass", ""),
                            new String[]{System.getProperty(MAIL + "to", user)},
                            System.getProperty(MAIL + "port", "25"), "gps_dispatch report", String.valueOf(msg));
                } catch (Exception e) {
                    Log.e(TAG, "send2Email failed: " + e);
                }
            }
        }, "send2Email");
        thread.start();
        return thread;
    }
}
