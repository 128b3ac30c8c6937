/*
 * Lets the user pick a stored photo or take a new one, then returns it to the caller as a result
 * intent carrying a file Uri, a date and an address. Stored photos are listed newest first in a
 * three-column grid. Tapping an item of type 0 starts the camera after checking network, location
 * and GPS; tapping a photo returns it directly. After capture, the photo is decoded at reduced
 * size, rotated by its Exif orientation, and stamped with time, location and user name. It is then
 * written back over the captured file and given an Exif date. imageName links the capture request
 * to its result and is kept across recreation.
 */
package com.cymeto.gps_dispatch.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.cymeto.gps_dispatch.App;
import com.cymeto.gps_dispatch.L;
import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.activity.fragment.forensicsactivity.ImagePickFragment;
import com.cymeto.gps_dispatch.adapter.ImageAdapter;
import com.cymeto.gps_dispatch.bean.User;
import com.cymeto.gps_dispatch.utils.C;
import com.cymeto.gps_dispatch.utils.H;
import com.cymeto.gps_dispatch.viewwidget.EditableDialog;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImgPickActivity extends Activity {

    private LinearLayout ll_tiltle;
    /**
     * Base name of the photo being captured, without suffix. takePhone sets it before the camera
     * starts and onActivityResult reads it to rebuild the file path, so it is saved in the
     * instance state.
     */
    private String imageName;
    private ProgressBar progressBar;
    private RecyclerView recycleView;
    private LocationManager lm;
    private String imageFilePath;
    private ImgPickActivity mContext;
    private ImageAdapter imagePickAdapter;
    /**
     * Target directory for new captures and the base for grid URLs. loadImageSrcs and
     * onActivityResult use the IMG_ROUTE string resource instead, so both must name the same
     * directory under external storage.
     */
    private static final String DIR_PHOTOS = Environment.getExternalStorageDirectory() + "/cymeto/img/";

    private ImagePickFragment.OnFragmentInteractionListener mListener;
    /**
     * Latest fix from this activity's own GPS listener, used only when there is no network, to put
     * coordinates into the photo name.
     */
    private Location lastLocation;
    private LocationListener locationListener;
    private App app;
    /**
     * Backing list for the adapter; index i here is adapter position i + 1, as the type 2 click
     * handler shows.
     */
    private ArrayList<ImageAdapter.ImageEntity> allPhotoArrayList;

    /**
     * Permissions checked by askForPermission, which compares against index 3 (fine location) by
     * position, so reordering the array changes which grant starts GPS.
     */
    private final String[] permissionsRequseted
                                                                                                                    = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE};

    /**
     * Count of permissions in the last request; onRequestPermissionsResult acts on grant results
     * only when their count matches it.
     */
    private int deniedPermissionSize;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the pending capture name so onActivityResult can still find the file if the
        // activity was destroyed while the camera was open.
        if (savedInstanceState != null) {
            imageName = savedInstanceState.getString("imageName");
        }
        setContentView(R.layout.activity_imgpick);
        app = App.get();
        mContext = this;
        findViewById(R.id.ai_ib_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Result code 0 is RESULT_CANCELED, so the caller gets no data.
                setResult(0);
                finish();
            }
        });

        //条目点击回调
        listener = new ImageAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, boolean isSelected, int type) {
                // The type argument picks the action: 0 starts a capture, 2 returns an existing
                // photo, and any other value does nothing.
                switch (type) {
                    case 0:
                        // Online path: uses the app-wide location rather than lastLocation, and
                        // names the photo by a 14-digit yyyyMMddHHmmss timestamp only.
                        if (H.isNetworkConnected(mContext)) {
                            if (app.getLocation() != null) {
                                // A location without a city counts as not ready, so the user is
                                // asked to wait instead of capturing.
                                if (TextUtils.isEmpty(app.getLocation().getCity())) {
                                    app.popToast(app, "定位中,请稍候或打开GPS...");
                                } else {
                                    takePhone(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
                                }
                            } else {
                                // No app location: with GPS off the user is told to enable it.
                                // With GPS on, a warning dialog still allows the capture, and the
                                // address stamp falls back to the placeholder if no location has
                                // arrived by then.
                                boolean gpsState = ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
                                if (!gpsState) {
                                    app.popToast(app, "定位失败,请开启GPS...");
                                } else {
                                    new EditableDialog.Builder().setTitle("未获取到定位,照片可能无效")
                                            .setTitleTextColor(ContextCompat.getColor(ImgPickActivity.this.mContext, R.color.colorRedAccent))
                                            .setCancellable(true)
                                            .setPositiveButton("拍照", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(final DialogInterface dialog, int which) {
                                                    takePhone(new SimpleDateFormat("yyyyMMddHHmmss")
                                                            .format(new Date()));
                                                    dialog.dismiss();
                                                }
                                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(final DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            }).create(ImgPickActivity.this.mContext).show();
                                }
                            }
                        } else {
                            // Offline path: coordinates come from this activity's own GPS listener
                            // and are appended as yyyyMMddHHmmss-latitude-longitude, each
                            // formatted with the format returned by H.getNumberFormat(6).
                            boolean gpsState = ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
                            if (!gpsState) {
                                Toast.makeText(mContext, "请开启GPS", Toast.LENGTH_LONG).show();
                            } else {
                                if (lastLocation != null) {
                                    java.text.NumberFormat format = H.getNumberFormat(6);
                                    takePhone(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "-"
                                            + format.format(lastLocation.getLatitude()) + "-"
                                            + format.format(lastLocation.getLongitude()));
                                } else {
                                    // No fix yet: GPS updates start only if fine location is held,
                                    // since registering requires it. The spinner shows until the
                                    // listener's first fix hides it, and the user must tap again
                                    // later.
                                    if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                        initGps(true);
                                    }
                                    if (progressBar.getVisibility() == View.GONE) {
                                        progressBar.setVisibility(View.VISIBLE);
                                    }
                                    app.popToast(app, "暂未获取到GPS信息...请稍等");
                                }
                            }
                        }
                        break;
                    case 2:
                        // Adapter position is one ahead of the list index, so position 1 is the
                        // first, newest photo.
                        ImageAdapter.ImageEntity entity = allPhotoArrayList.get(position - 1);
                        File picPath = new File(Environment.getExternalStorageDirectory() + getString(R.string.IMG_ROUTE) + entity.picName);
                        ExifInterface ef = null;
                        try {
                            ef = new ExifInterface(picPath.getAbsolutePath());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Returns the stored file with an empty address; the date is read from the
                        // file's Exif, or empty when Exif can't be opened.
                        setResult(RESULT_OK, new Intent().setData(Uri.fromFile(picPath))
                                .putExtra(C.ADDRESS, "")
                                .putExtra(C.DATE, ef == null ? "" : getAttrFromExif(ef, ExifInterface.TAG_DATETIME)));
                        finish();
                        break;
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                // Long press swaps in a new adapter over the same list, built with the flag true.
                // The click listener belongs to the adapter instance, so it has to be set again.
                imagePickAdapter = new ImageAdapter(mContext, allPhotoArrayList, true);
                imagePickAdapter.setOnItemClickListener(listener);
                recycleView.setAdapter(imagePickAdapter);
                imagePickAdapter.notifyDataSetChanged();

            }
        };
        ll_tiltle = (LinearLayout) findViewById(R.id.piclist_ll_title);
        ll_tiltle.setVisibility(View.GONE);
        progressBar = (ProgressBar) findViewById(R.id.ip_waitting_pb);
        recycleView = (RecyclerView) findViewById(R.id.pic_list);
        // Three-column vertical staggered grid.
        recycleView.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
        allPhotoArrayList = new ArrayList<>();
        // The list is filled before the adapter is created, so the first layout already shows
        // every stored photo.
        loadImageSrcs();
        imagePickAdapter = new ImageAdapter(mContext, allPhotoArrayList, false);
        recycleView.setAdapter(imagePickAdapter);
        imagePickAdapter.notifyDataSetChanged();
        imagePickAdapter.setOnItemClickListener(listener);
    }

    /**
     * Shared by the initial adapter and each adapter rebuilt on long press.
     */
    private ImageAdapter.OnItemClickListener listener;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("imageName", imageName);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //取消GPS定位
        initGps(false);
    }

    /**
     * Starts or stops GPS updates. true registers a listener only while lm is null, so repeated
     * calls don't stack listeners; updates come every 1000 ms with no minimum distance. false
     * unregisters and clears lm, so a later true registers afresh; with nothing registered it does
     * nothing. Callers must hold fine location permission before passing true.
     */
    @SuppressLint("MissingPermission")
    private void initGps(boolean state) {
        if (state) {
            if (lm == null) {
                lm = ((LocationManager) getSystemService(Context.LOCATION_SERVICE));
                locationListener = new LocationListener() {
                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }

                    @Override
                    public void onLocationChanged(Location location) {
                        // Each fix hides the waiting spinner and replaces lastLocation, which the
                        // next offline capture uses for its name.
                        if (location != null) {
                            if (progressBar.getVisibility() == View.VISIBLE)
                                progressBar.setVisibility(View.GONE);
                            lastLocation = location;
                        }
                    }
                };
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
            }
        } else {
            if (lm != null) {
                lm.removeUpdates(locationListener);
                lm = null;
            }
        }
    }

    /**
     * 读取图片地址
     */
    private void loadImageSrcs() {
        // A missing directory returns early and leaves the list untouched (empty on first load).
        // Otherwise the list is cleared and refilled, so a second call reloads rather than
        // appends.
        File filePath = new File(Environment.getExternalStorageDirectory() + getString(R.string.IMG_ROUTE));
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        if (!filePath.isDirectory()) {
            return;
        }
        allPhotoArrayList.clear();
        File[] files = filePath.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                // Hidden files and zero-byte files are left out.
                return !file.isHidden() && file.length() > 0;
            }
        });
        // listFiles returns null on an I/O error; the list is already cleared at this point, so
        // the grid ends up empty.
        if (files == null) return;
        List<File> fs = java.util.Arrays.asList(files);
        // Sorts newest first by modification time. The sign of the long difference is returned
        // rather than a cast to int, which could overflow and flip the order. For example, a file
        // modified 5000 ms later gives diff 5000, returns -1 and sorts first.
        Collections.sort(fs, new Comparator<Object>() {//排序
            @Override
            public int compare(Object object1, Object object2) {
                long diff = ((File) object1).lastModified() - ((File) object2).lastModified();
                if (diff > 0) {
                    return -1;
                } else if (diff == 0) {
                    return 0;
                } else {
                    return 1;
                }
            }
        });
        for (File file : fs) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("picName", file.getName());
            map.put("file", file);
            list.add(map);
            // The grid URL is a file Uri under DIR_PHOTOS, while the name comes from the IMG_ROUTE
            // listing; isSelect starts at 0 for every entry.
            String filepath = Uri.fromFile(new File(DIR_PHOTOS + file.getName())).toString();
            ImageAdapter.ImageEntity entity = new ImageAdapter.ImageEntity();
            entity.url = filepath;
            entity.picName = file.getName();
            entity.isSelect = 0;
            allPhotoArrayList.add(entity);
        }
    }

    /**
     * 调用照相
     */
    public void takePhone(String name) {
        // imageName is set before launching so the result handler knows which file to process.
        // Without mounted storage nothing is launched and a notice is shown.
        String state = Environment.getExternalStorageState();
        imageName = name;
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            // Below API 23 the camera gets a file Uri. From API 23 a MediaStore row is inserted
            // with its DATA column set to f's path, and that content Uri is passed instead, so
            // both cases point at the same file f.
            int currentAapiVersion = Build.VERSION.SDK_INT;
            //指定图片路径
            File path1 = new File(DIR_PHOTOS);
            if (!path1.exists()) {
                // Creates the whole directory chain on first use.
                path1.mkdirs();
            }
            File f = new File(path1, name + getString(R.string.JPG_SUFFIX));
            //调用手机自带应用 开启手机摄像头拍照
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            Uri uri;
            if (currentAapiVersion < Build.VERSION_CODES.M) {
                uri = Uri.fromFile(f);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            } else {
                ContentValues contentValues = new ContentValues(1);
                contentValues.put(MediaStore.Images.Media.DATA, f.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        contentValues);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            }
            // The outcome arrives in onActivityResult under the same request code.
            startActivityForResult(takePictureIntent, C.REQUEST_CODE_CAMERA);
        } else {
            app.popNotify(app, "未检测到内存卡!", App.NOTIFY);
        }
    }

    /**
     * Returns true when all five permissions are held, or when the device is below API 23, where
     * no runtime check is done. Denied permissions are joined with '/', the trailing slash is
     * dropped and the string is split back, then all are requested in one call. For example, with
     * camera and phone state denied the request holds two names and deniedPermissionSize becomes
     * 2. A granted fine location permission starts GPS right away.
     */
    private boolean askForPermission() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StringBuilder sb = new StringBuilder();
            for (String permission : permissionsRequseted) {
                if (app.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    result = false;
                    sb.append(permission + "/");
                } else {
                    if (permission.equals(permissionsRequseted[3])) {
                        initGps(true);
                    }
                }
            }
            if (sb.toString().length() > 1) {
                String[] permissions = sb.toString().substring(0, sb.toString().length() - 1).split("/");
                deniedPermissionSize = permissions.length;
                requestPermissions(permissions, C.REQUEST_CODE_PERMISSION_MUST);
            }
        }
        return result;
    }


    /**
     * Ignores results whose count differs from the last request. It records each denied permission
     * once. After each entry it shows the settings dialog if any denial has been recorded so far,
     * or starts GPS while none has.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == C.REQUEST_CODE_CAMERA) {
            List<String> deniedPermissions = new ArrayList<>();
            if (grantResults.length == deniedPermissionSize) {
                for (int i = 0; i < grantResults.length; i++) {
                    int curGrantResult = grantResults[i];
                    String curPermission = permissions[i];
                    if (curGrantResult != PackageManager.PERMISSION_GRANTED && !deniedPermissions.contains(curPermission)) {
                        deniedPermissions.add(curPermission);
                    }
                    if (!deniedPermissions.isEmpty()) {
                        popPermissionDialoge();
                    } else {
                        initGps(true);
                    }
                }
            }
        }
    }

    /**
     * Modal dialog that back and outside taps can't cancel. The positive button opens this app's
     * details page, first through the settings app's own details activity, falling back to the
     * plain settings action if that activity isn't found. Dismissal by either button rechecks
     * permissions and reopens the dialog while any is still missing, so it keeps returning until
     * all are granted.
     */
    private void popPermissionDialoge() {
        new AlertDialog.Builder(mContext).setCancelable(false).setTitle("检测到有必需权限未授予!")
                .setPositiveButton("去开启", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface Dialog, int which) {
                        Intent i = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + getPackageName()));
                        try {
                            startActivity(new Intent(i).setComponent(new ComponentName("com.android.settings", "com.android.settings.applications.InstalledAppDetails")));
                        } catch (ActivityNotFoundException e) {
                            startActivity(i);
                        }
                    }
                })
                .setNegativeButton("我知道", null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface Dialog) {
                        if (!askForPermission()) {
                            popPermissionDialoge();
                        }
                    }
                })
                .show();

    }

    /**
     * Handles a successful capture; a cancelled capture or any other request code only shows a
     * failure notice. The file is located from IMG_ROUTE and imageName, not from the Uri given to
     * the camera. I/O errors are logged and the activity stays open without a result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == C.REQUEST_CODE_CAMERA) {//照相
            // if the image capture activity was called and was successful
            Uri uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory()
                    + getString(R.string.IMG_ROUTE) + imageName + getString(R.string.JPG_SUFFIX)));
            ContentResolver cr = getContentResolver();
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inDither = false;
                options.inPreferredConfig = null;
                // For example, a 4000x3000 capture decodes to 1000x750. That reduced size is also
                // the resolution of the file saved below.
                options.inSampleSize = 4;/* 缩放比例，例如：图片大小为256*256，现在要缩放到128*128来显示的话，那么scale=2 */
                InputStream in = cr.openInputStream(uri);
                Bitmap bitmap;
                try {
                    bitmap = BitmapFactory.decodeStream(in, null, options);
                } finally {
                    if (in != null) {
                        in.close();
                    }
                }
                // Red anti-aliased text, 30 px high, used for all three stamps.
                TextPaint TextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                TextPaint.setColor(Color.RED);
                TextPaint.setTextSize(30);
                TextPaint.setDither(true);
                TextPaint.setFilterBitmap(true);
                Rect rect = new Rect();
                // time is derived from the capture name. It is drawn on the image, returned to the
                // caller and written to Exif.
                String time = H.getFormatTimeStr(imageName);
                String loc = null;
                // The address is city-district-street from the app-wide location at the moment the
                // result arrives, or empty when there is none.
                if (app.getLocation() != null) {
                    loc = app.getLocation().getCity() + "-" + app.getLocation().getDistrict() + "-" + app.getLocation().getStreet();
                }
                if (loc == null) {
                    loc = "";
                }
                Bitmap.Config bitmapConfig = bitmap.getConfig();
                if (bitmapConfig == null) {
                    bitmapConfig = Bitmap.Config.ARGB_8888;
                }
                // Decoded bitmaps are immutable and Canvas needs a mutable one, hence the copy; a
                // decoder that leaves the config null falls back to ARGB_8888.
                bitmap = bitmap.copy(bitmapConfig, true);
                int angle = 0;
                try {
                    // Orientation is read from the camera's file before it is overwritten. Only
                    // the three plain rotations map to degrees; mirrored orientations, a missing
                    // tag or a read failure leave angle 0.
                    ExifInterface exifInterface = new ExifInterface(Environment.getExternalStorageDirectory() + getString(R.string.IMG_ROUTE) + imageName + getString(R.string.JPG_SUFFIX));
                    angle = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    switch (angle) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            angle = 90;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            angle = 180;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            angle = 270;
                            break;
                        default:
                            angle = 0;
                            break;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                //处理图片旋转
                Matrix matrix = new Matrix();
                // Rotating by the Exif angle makes the stamps land on the upright image; with
                // angle 0 the pixels stay as they are.
                matrix.setRotate(angle, bitmap.getWidth(), bitmap.getHeight());
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                Canvas canvas = new Canvas(bitmap);
                // The time stamp sits at the top left, with its baseline 60 px down and 30 px in.
                canvas.drawText(time, 30, 60, TextPaint);
                Bitmap addrIcon = BitmapFactory.decodeResource(getResources(), R.drawable.address_stamp);
                addrIcon = Bitmap.createScaledBitmap(addrIcon, 28, 28, true);
                // rect is measured on the drawn text, the placeholder when loc is under 3 characters,
                // otherwise " "+loc. Its width right-aligns the text 30 px from the right edge.
                TextPaint.getTextBounds(loc.length() < 3 ? "未获取" : " " + loc, 0, loc.length() < 3 ? "未获取".length() : (" " + loc).length(), rect);
                // The location baseline is 30 px above the bottom. The 28x28 icon starts 60 px
                // plus the text width from the right edge, 30 px left of the text. For example,
                // with a 1000 px wide bitmap and 200 px of text, the text starts at x 770 and the
                // icon spans 740 to 768.
                canvas.drawText(loc.length() < 3 ? "未获取" : " " + loc, bitmap.getWidth() - rect.width() - 30, bitmap.getHeight() - 30, TextPaint);
                canvas.drawBitmap(addrIcon, bitmap.getWidth() - 60 - rect.width(), bitmap.getHeight() - 27 - rect.height(), TextPaint);
                addrIcon = BitmapFactory.decodeResource(getResources(), R.drawable.head_stamp);
                addrIcon = Bitmap.createScaledBitmap(addrIcon, 28, 28, true);
                User user = app.getUser_2();
                // The user name line repeats that layout 50 px higher, with its baseline at height
                // minus 80; rect is re-measured for it. A user must be present, since its name is
                // read without a null check.
                TextPaint.getTextBounds(" "+user.getUsername(), 0, (" "+user.getUsername()).length(), rect);
                canvas.drawText(" "+user.getUsername(), bitmap.getWidth() - 30 - rect.width(), bitmap.getHeight() - 80, TextPaint);
                canvas.drawBitmap(addrIcon, bitmap.getWidth() - 60 - rect.width(), bitmap.getHeight() - 78 - rect.height(), TextPaint);
                canvas.save();
                canvas.restore();
                // The stamped image replaces the captured file at the same path. A null path means
                // writing failed, and the activity stays open without a result.
                imageFilePath = saveBitmap(bitmap, uri);
                if (imageFilePath == null) return;
                // The date tag goes into the freshly compressed file.
                ExifInterface exifInterface = new ExifInterface(imageFilePath);
                writeDateTAG2Exif(exifInterface, time, loc);
                if (bitmap != null) {
                    setResult(RESULT_OK, new Intent().setData(Uri.fromFile(new File(imageFilePath)))
                            .putExtra(C.DATE, time)
                            .putExtra(C.ADDRESS, loc));
                    finish();
                }
            } catch (FileNotFoundException e) {
                L.e("Exception", e.getMessage());
            } catch (IOException e) {
                L.e("Exception", e.getMessage());
            }
        } else {
            app.popNotify(app, "操作失败!", App.ALARM);
        }
    }

    /**
     * Replaces each '-' in time with ':' and stores the result as Exif DateTime only if it parses
     * as yyyy:MM:dd HH:mm:ss. For example, a time shaped yyyy-MM-dd HH:mm:ss is stored as
     * yyyy:MM:dd HH:mm:ss. A parse failure skips saving entirely; failures are only printed.
     */
    private void writeDateTAG2Exif(ExifInterface exifInterface, String time, String loc) {
        String fixStr = time.replaceAll("-", ":");
        try {
            SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
            Date date = simpleDateFormat1.parse(fixStr);
            if (date != null)
                exifInterface.setAttribute(ExifInterface.TAG_DATETIME, fixStr);
            exifInterface.saveAttributes();
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private String getAttrFromExif(ExifInterface ef, String attr) {
        return ef.getAttribute(ExifInterface.TAG_DATETIME);
    }

    /**
     * 保存图片到文件File。
     */
    public String saveBitmap(Bitmap bitmap, Uri uri) {
        // Writes to the filesystem path of uri, so uri must be a file Uri; here that is the
        // capture file, which gets overwritten. On an I/O error the stack trace is printed and
        // null is returned.
        File file = new File(uri.getPath());
        FileOutputStream out;
        String filePath = null;
        try {
            out = new FileOutputStream(file);
            try {
                // JPEG at quality 100. The stream is closed even if compress throws; a false
                // return skips only the flush, and the path is still returned.
                if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                    out.flush();
                }
            } finally {
                out.close();
            }
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(uri);
            sendBroadcast(intent);//这个广播的目的就是更新图库，发了这个广播进入相册就可以找到你保存的图片了！，记得要传你更新的file哦
            filePath = file.getPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return filePath;
    }
}
