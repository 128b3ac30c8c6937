/*
 * Static helpers shared across screens: activity and service checks, keyboard and focus handling,
 * input validation, time text, Uri and file handling, image compression and swipe previews. The
 * class holds no mutable state. getFile, deleteFile and compressUri all resolve paths through
 * getRealFilePath, and compressUri and checkIfNeedRotato both end in rotateByExif. getNetIp and
 * getGlideCache block on the network.
 */
package com.cymeto.gps_dispatch.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.cymeto.gps_dispatch.L;
import com.cymeto.gps_dispatch.R;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

/**
 * 各界面共用的小工具。
 */
public class H {
    private static final String TAG = "H";
    /** 压缩后图片最长边的像素数。 */
    private static final int MAX_IMAGE_SIDE = 1280;

    /**
     * 界面能否显示对话框/弹窗: context 是一个未结束、未销毁、有窗口的 Activity。
     */
    public static boolean checkActivityActive(Context context) {
        // Dialogs need a live window, so the check fails for a finishing or destroyed Activity and
        // for any Context that does not unwrap to one.
        Activity activity = toActivity(context);
        return activity != null && !activity.isFinishing() && !activity.isDestroyed() && activity.getWindow() != null;
    }

    private static Activity toActivity(Context context) {
        // Walks the getBaseContext chain. A wrapper around an Activity, such as a themed context,
        // still resolves, while an Application, or a context that is not a ContextWrapper, ends
        // with null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /** 名为 simpleName 的本应用服务是否在运行(系统正在运行的服务中)。 */
    public static boolean isServiceRunning(Context context, String simpleName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
            // Matches this app's package plus a class name ending in "." and simpleName. So
            // "MyService" does not match "OtherMyService", but it would match a class with the
            // same simple name in any of the app's Java packages.
            if (context.getPackageName().equals(info.service.getPackageName())
                    && info.service.getClassName().endsWith("." + simpleName)) {
                return true;
            }
        }
        return false;
    }

    /** 输入过滤延迟 delay 毫秒再执行(Filter 的隐藏接口 setDelayer; 不可用时不延迟)。 */
    public static void initFilterDelayer(Filter filter, final long delay) {
        try {
            // Filter$Delayer is a hidden interface, so it is looked up by name and implemented
            // with a dynamic proxy.
            Class<?> delayer = Class.forName("android.widget.Filter$Delayer");
            Object proxy = Proxy.newProxyInstance(delayer.getClassLoader(), new Class<?>[]{delayer}, new InvocationHandler() {
                @Override
                public Object invoke(Object p, Method method, Object[] args) {
                    // getPostingDelay returns the delay, and hashCode and equals use identity.
                    // Every other call, such as toString, gets a label string.
                    switch (method.getName()) {
                        case "getPostingDelay":
                            return delay;
                        case "hashCode":
                            return System.identityHashCode(p);
                        case "equals":
                            return p == args[0];
                        default:
                            return "FilterDelayer(" + delay + ")";
                    }
                }
            });
            // setDelayer is not public, hence setAccessible. If the class or method is absent or
            // blocked, the exception is only logged and the filter runs without a delay.
            Method set = Filter.class.getDeclaredMethod("setDelayer", delayer);
            set.setAccessible(true);
            set.invoke(filter, proxy);
        } catch (Exception e) {
            L.w(TAG, "initFilterDelayer: " + e);
        }
    }

    /** 左右抖动一下, 提示这个控件需要处理。 */
    public static void addAnimation(View view) {
        // The 10 px shift is driven by a three-cycle sine, so the view swings between -10 and +10
        // px three times in 500 ms and ends where it started.
        TranslateAnimation shake = new TranslateAnimation(0, 10, 0, 0);
        shake.setInterpolator(new CycleInterpolator(3));
        shake.setDuration(500);
        view.startAnimation(shake);
    }

    public static void closeInputMethod(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void openInputMethod(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            view.requestFocus();
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /** 让容器先拿到焦点, 进入界面时不弹出输入法。 */
    public static void interceptChildViewFocus(View view) {
        if (view == null) return;
        // FOCUS_BEFORE_DESCENDANTS lets the container take focus ahead of its children, so the
        // requestFocus below lands on the container rather than on the first EditText.
        if (view instanceof ViewGroup) {
            ((ViewGroup) view).setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        }
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
    }

    /** 输入框有字时显示清除按钮, 点击清除按钮清空输入框。 */
    public static void initClearBtnAndTextWatcher(final EditText editText, final View clearBtn) {
        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires afterTextChanged, which then hides this button.
                editText.setText("");
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Visibility is only updated on a text change, so the button starts in whatever
                // state the layout set. It also stays hidden while the field itself is not
                // visible.
                clearBtn.setVisibility(s.length() > 0 && editText.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
            }
        });
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Settings.Secure.LOCATION_MODE 的值(LOCATION_MODE_OFF 等)。 */
    public static int getLocationMode(Context context) {
        if (context == null) return Settings.Secure.LOCATION_MODE_OFF;
        return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF);
    }

    public static boolean isNotificationEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** 只由数字组成(至少一位)。 */
    public static boolean isNumeric(String str) {
        // Requires a full match of ASCII digits only: "", "-1" and "1.5" are all false.
        return str != null && str.matches("[0-9]+");
    }

    /** 车牌号: 省份简称 + 字母 + 5 位(新能源 6 位)字母数字, 末位可为 挂学警港澳。 */
    public static boolean isVehNum(String str) {
        return str != null && str.matches(
                "[京津沪渝冀豫云辽黑湘皖鲁新苏浙赣鄂桂甘晋蒙陕吉闽贵粤青藏川宁琼使领][A-Z][A-HJ-NP-Z0-9]{4,5}[A-HJ-NP-Z0-9挂学警港澳]");
    }

    /** 最多 digits 位小数、不分组的数字格式。 */
    public static NumberFormat getNumberFormat(int digits) {
        // Locale.US fixes '.' as the decimal point on any device. With digits 2, 1234.567 formats
        // as "1234.57" and 2.0 as "2".
        NumberFormat format = NumberFormat.getInstance(Locale.US);
        format.setGroupingUsed(false);
        format.setMaximumFractionDigits(digits);
        return format;
    }

    /**
     * 照片/视频文件名(yyyyMMddHHmmss, 可带目录、扩展名和 "-纬度-经度")转成 C.TIME_FORMAT 时间文字;
     * 不是这种名字时原样返回。
     */
    public static String getFormatTimeStr(String name) {
        if (name == null) return "";
        // For "dir/20190305143000-31.2-121.4.jpg", cutting at the last '/' leaves
        // "20190305143000-31.2-121.4.jpg". Cutting at the first '-' then leaves "20190305143000",
        // with no '.' remaining.
        String stamp = name.substring(name.lastIndexOf('/') + 1);
        if (stamp.contains("-")) stamp = stamp.substring(0, stamp.indexOf('-'));
        if (stamp.contains(".")) stamp = stamp.substring(0, stamp.indexOf('.'));
        if (!stamp.matches("[0-9]{14}")) return name;
        SimpleDateFormat in = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        // Strict parsing rejects impossible dates such as month 13, which return the name
        // unchanged, as do stamps that are not exactly 14 digits.
        in.setLenient(false);
        try {
            return new SimpleDateFormat(C.TIME_FORMAT, Locale.getDefault()).format(in.parse(stamp));
        } catch (ParseException e) {
            return name;
        }
    }

    /** yyyy-MM-dd HH:mm, 与时间选择框给出的格式相同。 */
    public static String getTimeStr2(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(date);
    }

    /** 外网 IP(查询 C.IP_QUERY_URL), 失败时为 ""。网络请求, 不要在 UI 线程调用。 */
    public static String getNetIp() {
        // A null IP leaves the query parameter off, so the reply's ip field is this device's
        // public address.
        JSONObject reply = QueryHelper.lookup(null);
        return reply == null ? "" : reply.optString("ip", "");
    }

    /** 视频时长, 秒。 */
    public static int getDurationByUri(Context context, Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // Integer division truncates, so 2999 ms reports 2 s. Missing metadata gives 0. A
            // non-numeric value makes parseLong throw, and setDataSource failures also propagate.
            return TextUtils.isEmpty(ms) ? 0 : (int) (Long.parseLong(ms) / 1000);
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    public static void share(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(intent, "分享");
        // Starting an activity from a non-Activity context needs the new-task flag.
        if (!(context instanceof Activity)) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /** 本地文件的 Uri, 7.0 起经本应用的 FileProvider(交给相机等其他应用使用)。 */
    public static Uri getUriByFile(File file, Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority is the application package plus ".provider" and must match the app's
            // FileProvider declaration. The file must lie under one of the provider's configured
            // paths, or getUriForFile throws.
            return FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
        }
        return Uri.fromFile(file);
    }

    /** Uri 对应的文件路径(file:// 或媒体库的 content://), 查不到时为 null。 */
    public static String getRealFilePath(Context context, Uri uri) {
        if (uri == null) return null;
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) return uri.getPath();
        if (!ContentResolver.SCHEME_CONTENT.equals(scheme)) return null;
        String path = null;
        Cursor cursor = null;
        try {
            // Only the media DATA column is requested. Providers without it, and any query error,
            // give null.
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0) path = cursor.getString(index);
            }
        } catch (Exception e) {
            L.w(TAG, "getRealFilePath: " + e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return path;
    }

    /** Uri 对应的文件; 没有文件路径的 content:// 先复制到缓存目录。失败时为 null。 */
    public static File getFile(Context context, Uri uri) {
        String path = getRealFilePath(context, uri);
        if (path != null) return new File(path);
        if (uri == null) return null;
        // The cache name comes from the hash of the Uri text, so repeated calls for the same Uri
        // overwrite one file instead of piling up copies.
        File out = new File(context.getCacheDir(), "uri_" + Math.abs(uri.toString().hashCode()));
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) return null;
            OutputStream os = new FileOutputStream(out);
            try {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) os.write(buf, 0, n);
            } finally {
                os.close();
                in.close();
            }
            return out;
        } catch (Exception e) {
            L.w(TAG, "getFile: " + e);
            return null;
        }
    }

    /** 删除 path 的文件, path 为空时删除 uri 的文件。 */
    public static boolean deleteFile(Context context, String path, Uri uri) {
        // Tries, in order, the given path, the Uri's resolved path, then a ContentResolver delete;
        // returns false when the path is empty and there is no Uri.
        if (TextUtils.isEmpty(path)) path = getRealFilePath(context, uri);
        if (TextUtils.isEmpty(path)) {
            if (uri == null) return false;
            try {
                return context.getContentResolver().delete(uri, null, null) > 0;
            } catch (Exception e) {
                L.w(TAG, "deleteFile: " + e);
                return false;
            }
        }
        File file = new File(path);
        boolean deleted = file != null && file.exists() && file.delete();
        if (deleted) {
            // A successful delete asks the media scanner to rescan the path so galleries drop the
            // entry.
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        }
        return deleted;
    }

    /**
     * 把图片压缩成最长边不超过 1280 的 JPEG, 返回结果的 file:// Uri。
     * ownFile 为 true(本应用拍的照片)时覆盖原文件, 否则(相册里的图片)写到缓存目录的新文件, 不动原图。
     * 读不出图片时返回原 uri; 找不到原图时抛 FileNotFoundException, 写文件出错时抛 IOException。
     */
    public static Uri compressUri(Context context, Uri uri, boolean ownFile) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            BitmapFactory.decodeStream(in, null, options);
        } finally {
            if (in != null) in.close();
        }
        // Doubles the sample size until the longest side fits. For 4000x3000: 2000 at 2, then 1000
        // at 4, so it decodes at about 1000x750. A side of 2560 stops at 2, because the test is
        // strictly greater. If the bounds pass failed, outWidth is -1 and the sample stays 1.
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_IMAGE_SIDE) sample *= 2;
        // Uses fresh options for the real decode. The first stream is already consumed, so the
        // content is opened again below.
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        in = context.getContentResolver().openInputStream(uri);
        Bitmap bmp;
        try {
            bmp = BitmapFactory.decodeStream(in, null, options);
        } finally {
            if (in != null) in.close();
        }
        // Undecodable content returns the original Uri, and nothing is written.
        if (bmp == null) return uri;
        String path = getRealFilePath(context, uri);
        // Bitmap.compress writes no EXIF, so orientation has to be applied to the pixels now.
        // Without a file path, no rotation is done.
        if (path != null) bmp = rotateByExif(bmp, path);
        File out;
        // Overwriting needs both ownFile and a real path. A Uri with no path gets a new cache file
        // even for the app's own photos.
        if (ownFile && path != null) {
            out = new File(path);
        } else {
            // The external cache is preferred, with the internal cache used when it is
            // unavailable. The millisecond timestamp names each output.
            File dir = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
            out = new File(dir, "compress_" + System.currentTimeMillis() + ".jpg");
        }
        OutputStream os = new FileOutputStream(out);
        try {
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, os);
        } finally {
            os.close();
        }
        return Uri.fromFile(out);
    }

    /**
     * 按照片文件的 EXIF 方向把图片转正。name 是文件路径, 或拍照目录(IMG_ROUTE、NO_UPLOAD_IMG_PATH、
     * CENTER_STATION)里不带 .jpg 的文件名。找不到文件或无需旋转时返回原图。
     */
    public static Bitmap checkIfNeedRotato(Context context, Bitmap bitmap, String name) {
        if (bitmap == null || TextUtils.isEmpty(name)) return bitmap;
        File file = new File(name);
        // When name is not a file as given, the three photo directories are tried in order and the
        // first hit wins. The path is plain concatenation, so each directory string must carry its
        // own separators.
        if (!file.isFile()) {
            String root = Environment.getExternalStorageDirectory().getPath();
            String jpg = context.getString(R.string.JPG_SUFFIX);
            for (int dir : new int[]{R.string.IMG_ROUTE, R.string.NO_UPLOAD_IMG_PATH, R.string.CENTER_STATION}) {
                file = new File(root + context.getString(dir) + name + jpg);
                if (file.isFile()) break;
            }
        }
        // After an unsuccessful loop, file is the last candidate, which is not a file, so the
        // bitmap comes back unchanged.
        return file.isFile() ? rotateByExif(bitmap, file.getPath()) : bitmap;
    }

    private static Bitmap rotateByExif(Bitmap bitmap, String path) {
        int degrees;
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            // Only the three pure rotations are handled. Mirrored or transposed orientations map
            // to 0 and leave the image as is.
            degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        } catch (Exception e) {
            return bitmap;
        }
        if (degrees == 0) return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** 下载远程图片到 Glide 的缓存, 返回缓存文件。会阻塞, 不要在 UI 线程调用。 */
    public static File getGlideCache(Context context, String url) throws ExecutionException, InterruptedException {
        // submit().get() waits for the download, so load errors surface as ExecutionException.
        return Glide.with(context).downloadOnly().load(url).submit().get();
    }

    /** 预览时在图片上左右滑动, 依次显示 imgs 里(路径或 URL)的前一张/后一张, 从 position 开始。 */
    public static void localImgPreviewIterator(Context context, ImageView imageView, List<String> imgs, int position) {
        previewIterator(context, imageView, imgs, position);
    }

    /** 同 localImgPreviewIterator, 图片以 Uri 给出。 */
    public static void remoteImgPreviewIterator(Context context, ImageView imageView, List<Uri> imgs, int position) {
        previewIterator(context, imageView, imgs, position);
    }

    private static void previewIterator(final Context context, final ImageView imageView, final List<?> imgs, int position) {
        // The current index lives in a one-element array so the gesture callback can update it
        // between flings. The image at position itself is not loaded here.
        final int[] index = {position};
        final GestureDetector detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e1 == null || imgs == null || imgs.isEmpty()) return false;
                float dx = e2.getX() - e1.getX();
                // A fling counts only if it moves at least 100 px sideways, and more sideways than
                // vertically. A left swipe (negative dx) moves forward.
                if (Math.abs(dx) < 100 || Math.abs(dx) < Math.abs(e2.getY() - e1.getY())) return false;
                int next = index[0] + (dx < 0 ? 1 : -1);
                // At either end the fling is still consumed, but the index and image stay. From
                // position 0, a right swipe yields -1 and does nothing.
                if (next < 0 || next >= imgs.size()) return true;
                index[0] = next;
                // Glide takes the element as given, so String paths or URLs and Uri objects both
                // load.
                Glide.with(context).load(imgs.get(next)).into(imageView);
                return true;
            }
        });
        // Being clickable makes the view claim ACTION_DOWN, so the rest of the gesture keeps
        // reaching the detector.
        imageView.setClickable(true);
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 返回 true 只在一次滑动结束时, 其他事件照常交给控件(点击等)。
                return detector.onTouchEvent(event) && event.getAction() == MotionEvent.ACTION_UP;
            }
        });
    }
}
