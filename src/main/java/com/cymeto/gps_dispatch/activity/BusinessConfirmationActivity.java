/*
 * Sends one of four business confirmations (depart, arrive, unload, sign-in) for the logged-in
 * user, using the current location converted to WGS-84 coordinates. After a successful arrival
 * confirmation, it takes a photo, stamps it with time, location and user name, previews it in a
 * popup and uploads it. Photos that were not uploaded are kept as ";"-terminated base names in
 * SharedPreferences under the NO_UPLOAD key. They are listed below a header and can be opened and
 * uploaded again from there. A new photo follows RequestConfirm, then takePhone, onActivityResult
 * and initPopuWindow, ending with an upload or a dismiss. Those steps share imagePath,
 * resetImgName, isTakePicReset and isUploadOK.
 */
package com.cymeto.gps_dispatch.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.amap.api.services.core.LatLonPoint;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.cymeto.gps_dispatch.App;
import com.cymeto.gps_dispatch.L;
import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.bean.User;
import com.cymeto.gps_dispatch.util.Amap2WGS;
import com.cymeto.gps_dispatch.utils.BZip2Utils;
import com.cymeto.gps_dispatch.utils.C;
import com.cymeto.gps_dispatch.utils.H;
import com.cymeto.gps_dispatch.utils.HttpRequestUtils;
import com.cymeto.gps_dispatch.utils.NoLeakHandler;
import com.cymeto.gps_dispatch.utils.ProgressUploadHttpClient;
import com.cymeto.gps_dispatch.utils.UploadImgUtil;
import com.cymeto.gps_dispatch.viewwidget.EditableDialog;
import com.cymeto.gps_dispatch.viewwidget.WaveLoadingView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**业务确认:发车,到站,卸车,签到
 *  activity
 */
public class BusinessConfirmationActivity extends Activity{
    /**
     * Set to this in onCreate and used as the Context by lambdas, the adapter and the handler.
     */
    private BusinessConfirmationActivity activity;
    /**
     * Private preferences named after the package; they hold the pending-photo list and the
     * "business" flag.
     */
    private SharedPreferences sp;
    /**
     * Base name of the current photo, without directory or suffix. It is kept in
     * onSaveInstanceState and read back in onCreate so it survives recreation of the activity
     * while the camera is in front.
     */
    private String imagePath;
    /**
     * Name of the list row last opened with its look button; deleteNoUploadImg drops entries equal
     * to it. It stays empty until a row is clicked.
     */
    private String tempImg="";
    /**
     * Holds the previous photo name while a retake is pending. Only get(0) is read, and the list
     * is cleared once the retake finishes or is cancelled.
     */
    private List<String> resetImgName;
    /**
     * Absolute path of the last stamped and saved photo; it reloads the preview and is the upload
     * file after a retake.
     */
    private String imageFilePath;//重拍图片的路径
    /**
     * Decides whether onActivityResult refreshes the open preview (true) or opens a new popup
     * (false).
     */
    private boolean isTakePicReset;//判断是否是重拍
    /**
     * In-memory list backing the adapter; saveImgToSp and deleteNoUploadImg keep the stored string
     * in step with it.
     */
    private List<String> imgList;
    private ImgBaseAdapter adapter;
    /**
     * Popup currently shown, or null; its dismiss listener sets it back to null.
     */
    private PopupWindow preview_popu;
    private User user;
    private App app;
    /**
     * Last upload percentage written by the progress listener and read when message 1 is handled.
     */
    private int progress;
    /**
     * Cleared each time a popup opens and set from the upload response; the dismiss listener reads
     * it to either delete the photo or record it as pending.
     */
    private boolean isUploadOK;
    /**
     * Message 1 pushes upload progress to the wave view; message 2 closes the preview popup.
     */
    private final MyHandler ctrHandler = new MyHandler(this);

    private static class MyHandler extends NoLeakHandler<BusinessConfirmationActivity> {
        MyHandler(BusinessConfirmationActivity f) {
            super(f);
        }
        @Override
        protected void handleMsg(BusinessConfirmationActivity ref, Message msg) {
            switch (msg.what) {
                case 1:
                    // Only values strictly between 0 and 100 are shown, so 45 shows 45 while 0 or
                    // 100 show 0.
                    ref.activity.runOnUiThread(() -> ref.wvw.setPercent(ref.progress > 0 && ref.progress < 100?ref.progress:0));
                    break;
                case 2:
                    ref.activity.runOnUiThread(() -> {
                        // The popup may already be closed or replaced by null, so it is checked
                        // before dismissing.
                        if(ref.preview_popu != null && ref.preview_popu.isShowing()) ref.preview_popu.dismiss();
                    });
                    break;
            }
        }
    }
    /**
     * This field, wvw and upload belong to the most recent popup and are reassigned each time
     * initPopuWindow shows one.
     */
    private ImageView imageView;
    private WaveLoadingView wvw;
    private Button upload;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the photo name so a camera result arriving after recreation still finds its
        // file.
        if (savedInstanceState != null) {
            imagePath = savedInstanceState.getString("imagePath");
        }
        setContentView(R.layout.activity_business_confirmation);
        activity = this;

        resetImgName = new ArrayList<>();
        ListView imgListView = findViewById(R.id.imgListView);
        sp = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        // The stored value looks like "A;B;"; split drops the trailing empty piece, giving A and
        // B. The emptiness check avoids adding a single empty entry for "".
        String imgName = sp.getString(getString(R.string.NO_UPLOAD), "");
        imgList = new ArrayList<>();
        if (!TextUtils.isEmpty(imgName)) {
            String[] imgs = imgName.split(";");
            for (int i = 0; i < imgs.length; i++) {
                imgList.add(imgs[i]);
            }
        }
        adapter = new ImgBaseAdapter(imgList);
        imgListView.setAdapter(adapter);

        TextView textView = new TextView(activity);
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(layoutParams);
        textView.setText("未上传图片列表");
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        textView.setTextSize(16);
        textView.setTextColor(Color.BLACK);
        // The header takes list slot 0, but getView still receives adapter positions, so the
        // positions stored in rows match imgList indexes.
        imgListView.addHeaderView(textView);

        app = App.get();
        user = app.getUser_2();
        TextView tv_current_address = findViewById(R.id.tv_current_address);
        try {
            // A location counts as usable only if it is non-null, has a non-empty city and a
            // latitude above 0. Otherwise the method returns before any click listener is
            // attached, including the back button's.
            if (app.getLocation() == null || TextUtils.isEmpty(app.getLocation().getCity()) || !(app.getLocation().getLatitude() > 0)) {
                tv_current_address.setText("未取到定位,请重新登录...");
                return;
            }
            tv_current_address.setText(app.getLocation().getAddress() + "----" + app.getUser_2().getUsername());
        } catch (Exception e) {
            tv_current_address.setTextColor(Color.RED);
            tv_current_address.setText("定位服务初始化失败！请重新登录--" + app.getUser_2().getUsername());
            return;
        }

        findViewById(R.id.af_ib_back).setOnClickListener(v -> finish());

        // Each button sends its own type code: "0" depart, "1" arrive, "2" unload, "3" sign in.
        // The location is checked again at click time because it may be gone since onCreate.
        findViewById(R.id.btn_start_confirm).setOnClickListener(v -> {
            if(checklocationOk())
                new RequestConfirm("0", R.id.btn_start_confirm).execute();
        });
        findViewById(R.id.btn_end_confirm).setOnClickListener(v -> {
            if(checklocationOk())
                new RequestConfirm("1", R.id.btn_end_confirm).execute();
        });
        findViewById(R.id.btn_Unload).setOnClickListener(v -> {
            if(checklocationOk())
                new RequestConfirm("2", R.id.btn_Unload).execute();
        });
        findViewById(R.id.btn_Sign_in).setOnClickListener(v -> {
            if(checklocationOk())
                new RequestConfirm("3", R.id.btn_Sign_in).execute();
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("imagePath", imagePath);
    }

    /**
     * Applies the same three location tests as onCreate, shows a notify popup and returns false
     * when any of them fails.
     */
    private boolean checklocationOk(){
        boolean isOK = true;
        if (app.getLocation() == null || TextUtils.isEmpty(app.getLocation().getCity()) || !(app.getLocation().getLatitude() > 0)) {
            app.popNotify(app, "未获取到定位,请重新登录...", App.NOTIFY);
            isOK = false;
        }
        return isOK;
    }

    /**
     * Builds the request on the UI thread, posts it in the background and shows a dialog
     * afterwards. The result is C.SUCCESS_MSG on success, the server's describe text on refusal,
     * or null after an exception.
     */
    class RequestConfirm extends AsyncTask<String, Void, String> {
        private App app;
        private String http;
        private String msg;
        private String type;
        private int viewID;

        public RequestConfirm(String type, int viewID) {
            this.type = type;
            this.viewID = viewID;
        }

        /**
         * Every code other than "0", "1" and "2" falls through to the sign-in text.
         */
        private String getBusinessType(String type) {
            String s;
            if (type.equals("0"))
                s = "发车";
            else if (type.equals("1"))
                s = "到站";
            else if (type.equals("2"))
                s = "卸车";
            else s = "签到";
            return s;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            app = App.get();
            http = app.getUser_2().getHttp_address();
            // The app location is converted with Amap2WGS before its coordinates are turned into
            // strings for the request.
            LatLonPoint point = Amap2WGS.toWGS84Point(app.getLocation().getLatitude(), app.getLocation().getLongitude());
            msg = HttpRequestUtils.requestBusinessType(app.getUser_2(), "" + point.getLatitude(), "" + point.getLongitude(), type, app.getPhone_id());
            // Disabling the tapped button prevents a second request for it until onPostExecute
            // re-enables it.
            findViewById(viewID).setEnabled(false);
        }

        @Override
        protected String doInBackground(String... strings) {
            // Obtained up front but sent only on failure, carrying the error text to the app's
            // handler.
            Message m1 = app.msgHandler.obtainMessage();
            String s = null;
            try {
                byte[] result = HttpRequestUtils.httpRequest(msg, http);
                new String(BZip2Utils.decompress(result));
                // The reply is BZip2-decompressed and parsed as JSON; the result inside the
                // content object is compared with C.SUCCESS.
                JSONObject jsonObj = new JSONObject(new String(BZip2Utils.decompress(result)));
                JSONObject context = jsonObj.getJSONObject(C.CONTENT);
                if (context.getInt(C.RESULT) == C.SUCCESS)
                    s = C.SUCCESS_MSG;
                else
                    s = context.getString(C.DESCRIBE);
            } catch (Exception e1) {
                m1.obj = "业务确认服务请求出错……" + e1.getMessage();
                app.msgHandler.sendMessage(m1);
                L.i(C.LOG_FLAG, e1.getMessage());
            }
            return s;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            findViewById(viewID).setEnabled(true);
            // Null means the error was already reported, so no dialog is built.
            if(s != null) {
                EditableDialog.Builder builder = new EditableDialog.Builder();
                builder.setTitleGravity(Gravity.CENTER);
                builder.setContentView(null);
                builder.setCancellable(false);
                builder.setCanTouchOutside(false);
                if (C.SUCCESS_MSG.equals(s)) {
                    // Only a successful arrival offers a photo. The new name is the current time
                    // as yyyyMMddHHmmss, and isTakePicReset is false so the camera result opens a
                    // fresh popup.
                    if("1".equals(type)){
                        builder.setTitleTextColor(Color.RED);
                        builder.setTitle("提示:如果没有位置信息,可能不被采信!");
                        builder.setPositiveButton("到站拍照", (dialog, which) -> {
                            imagePath = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
                            isTakePicReset = false;
                            takePhone(imagePath);
                            dialog.dismiss();
                        });
                        builder.setNegativeButton("取    消", (dialog, which) -> dialog.dismiss());
                    }else {
                        builder.setTitle(getBusinessType(type)+"成功");
                        builder.setPositiveButton("确认", (dialog, which) -> dialog.dismiss());
                    }
                } else if (s.contains("未申请加班")) {
                    builder.setTitle("未申请加班无法进行发车，\r\n是否确认查看加班记录");
                    builder.setPositiveButton("取消", (dialog, which) -> dialog.dismiss());
                    builder.setNegativeButton("确认", (dialog, which) -> {
                        sp.edit().putBoolean("business", true).apply();
                        startActivity(new Intent(activity, Statement2Activity.class));
                        dialog.dismiss();
                    });
                } else {
                    builder.setTitle(s);
                    builder.setPositiveButton("确认", (dialog, which) -> dialog.dismiss());
                }
                // The dialog is shown only when H.checkActivityActive(activity) returns true.
                if (H.checkActivityActive(activity))
                    builder.create(activity).show();
            }
        }
    }

    /**
     * Does nothing unless external storage is mounted. Otherwise it creates the photo directory
     * and has the camera write the full image to directory plus name plus JPG_SUFFIX, with the
     * result arriving under C.REQUEST_CODE_CAMERA.
     */
    public void takePhone(String photoName) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File dir = new File(Environment.getExternalStorageDirectory() + getString(R.string.NO_UPLOAD_IMG_PATH));
            if (!dir.exists()) dir.mkdirs();
            File f = new File(dir, photoName + getString(R.string.JPG_SUFFIX));
            Uri uri = H.getUriByFile(f, activity);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            startActivityForResult(intent, C.REQUEST_CODE_CAMERA);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK is handled here whatever the request code. It deletes
        // the file for imagePath, tells the media scanner, and keeps isTakePicReset true only if a
        // retake was pending.
        if (resultCode != RESULT_OK) {
            isTakePicReset = !resetImgName.isEmpty();
            File file = new File(Environment.getExternalStorageDirectory() +getString(R.string.NO_UPLOAD_IMG_PATH) + imagePath + getString(R.string.JPG_SUFFIX));
            try {
                if (file.exists()) file.delete();
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.fromFile(file));
                sendBroadcast(intent);
            } catch (Exception e) {
                app.popToast(activity, "重拍图片删除异常...");
            }
            // On a cancelled retake, imagePath goes back to the earlier name so it again names the
            // photo shown in the popup.
            if (resetImgName.size() != 0) {
                imagePath = resetImgName.get(0);
                resetImgName.clear();
            }
        }else if (requestCode == C.REQUEST_CODE_CAMERA) {
            File f = new File(Environment.getExternalStorageDirectory() +getString(R.string.NO_UPLOAD_IMG_PATH) + imagePath + getString(R.string.JPG_SUFFIX));
            Uri uri = Uri.fromFile(f);
            ContentResolver cr = activity.getContentResolver();
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inDither = false;
                options.inPreferredConfig = null;
                // Decodes at a quarter of the width and height, so a 4000x3000 capture becomes
                // 1000x750.
                options.inSampleSize = 4;
                InputStream in = cr.openInputStream(uri);
                Bitmap bmp = BitmapFactory.decodeStream(in, null, options);
                try {
                    in.close();
                } catch (IOException ignored) {
                }
                if (bmp == null) {
                    app.popToast(activity, "拍照时uri解析异常...");
                    return;
                }
                // Canvas needs a mutable bitmap, so a copy is made, falling back to ARGB_8888 when
                // the decoded config is null.
                bmp = bmp.copy(bmp.getConfig() == null?Bitmap.Config.ARGB_8888:bmp.getConfig(), true);

                bmp = H.checkIfNeedRotato(activity, bmp, imagePath);

                TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(Color.RED);
                paint.setTextSize(30);
                paint.setDither(true); // 获取跟清晰的图像采样
                paint.setFilterBitmap(true); // 过滤一些
                Rect bounds = new Rect();
                String locationStamp = null;
                String dateStamp = H.getFormatTimeStr(imagePath);
                if (app.getLocation() != null)
                    locationStamp = app.getLocation().getCity() + "-" + app.getLocation().getDistrict() + "-" + app.getLocation().getStreet();
                // A missing location gives an empty string, which the length test below turns into
                // the placeholder text.
                if (locationStamp == null) locationStamp = "";
                Canvas canvas = new Canvas(bmp);
                // The date text is drawn top-left, 30 px from the left edge with its baseline 60
                // px from the top.
                canvas.drawText(dateStamp, 30f, 60f, paint);

                Bitmap srcBmp = BitmapFactory.decodeResource(getResources(), R.drawable.address_stamp);
                srcBmp = Bitmap.createScaledBitmap(srcBmp, 28, 28, true);
                // Location text shorter than 3 characters is replaced by the "not obtained" text;
                // otherwise it gets a leading space. Its width is measured so it can be
                // right-aligned.
                paint.getTextBounds(locationStamp.length() < 3 ? "未获取" : " " + locationStamp, 0,
                        locationStamp.length() < 3 ? "未获取".length() : (" " + locationStamp).length(), bounds);

                // The text ends 30 px from the right with its baseline 30 px above the bottom. For
                // a 1000 px wide bitmap and 200 px of text, x = 1000 - 200 - 30 = 770.
                canvas.drawText(locationStamp.length() < 3 ? "未获取" : " " + locationStamp, bmp.getWidth() - bounds.width() - 30, bmp.getHeight() - 30, paint);
                // The 28 px icon sits 30 px left of the text start: 1000 - 60 - 200 = 740, so it
                // spans 740 to 768, leaving a 2 px gap before the text at 770.
                canvas.drawBitmap(srcBmp, bmp.getWidth() - 60 - bounds.width(), bmp.getHeight() - 27 - bounds.height(), paint);

                srcBmp = BitmapFactory.decodeResource(getResources(), R.drawable.head_stamp);
                srcBmp = Bitmap.createScaledBitmap(srcBmp, 28, 28, true);
                // The user name uses the same right alignment with its own measured bounds, 50 px
                // higher, with its baseline at height minus 80.
                paint.getTextBounds(" " + user.getUsername(), 0, (" " + user.getUsername()).length(), bounds);

                canvas.drawText(" " + user.getUsername(), bmp.getWidth() - 30 - bounds.width(), bmp.getHeight() - 80, paint);//绘制人名
                canvas.drawBitmap(srcBmp, bmp.getWidth() - 60 - bounds.width(), bmp.getHeight() - 78 - bounds.height(), paint);

                canvas.save();
                canvas.restore();

                // Writes the stamped image back over the camera file; a null path means the write
                // failed, and no popup follows.
                String savedPath = saveBitmap(bmp, uri);
                if (savedPath == null) return;
                imageFilePath = savedPath;
                // After a retake the open popup is reused: the new file is loaded into its image
                // view, and then the previous photo named in resetImgName is deleted.
                if (isTakePicReset) {
                    //如果是重拍，不需要重新打开popuwindow，需要刷新一下图片在重新去删除上一次的图片
                    Glide.with(activity).load(Uri.fromFile(new File(imageFilePath))).apply(RequestOptions.fitCenterTransform()).into(imageView);
                    if (resetImgName.size() != 0) {
                        File file = new File(Environment.getExternalStorageDirectory() +getString(R.string.NO_UPLOAD_IMG_PATH)  + resetImgName.get(0) + getString(R.string.JPG_SUFFIX));
                        try {
                            if (file.exists()) file.delete();
                            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            intent.setData(Uri.fromFile(file));
                            sendBroadcast(intent);
                        } catch (Exception e) {
                            app.popToast(activity, "删除图片时出现异常...");
                        }
                        resetImgName.clear();
                    }//检查一下，如重拍则删除掉之前拍的照片
                } else
                    initPopuWindow(Uri.fromFile(new File(imageFilePath)), -1);
            } catch (FileNotFoundException e) {
                L.e("Exception", e.getMessage());
            }
        }
    }

    /**
     * A position of -1 means a new photo and shows the retake button; any other value is the
     * imgList index of a pending photo. If H.checkActivityActive fails, nothing is shown and the
     * field is left null.
     */
    private void initPopuWindow(final Uri uri, final int position) {
        isUploadOK = false;
        View customView = getLayoutInflater().inflate(R.layout.preview, null, false);
        preview_popu = new PopupWindow(customView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        preview_popu.setFocusable(true);
        preview_popu.setOutsideTouchable(true);
        preview_popu.setBackgroundDrawable(null);
        if (H.checkActivityActive(activity)) {
            preview_popu.showAtLocation(this.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            backgroundAlpha(1.0f);
            wvw = customView.findViewById(R.id.af_preview_waveLoadingView);
            customView.findViewById(R.id.preview_img_tips).setVisibility(View.GONE);
            imageView = customView.findViewById(R.id.preview_img);
            customView.findViewById(R.id.preview_remark).setVisibility(View.GONE);
            upload = customView.findViewById(R.id.uploading);
            final Button btn_reset = customView.findViewById(R.id.btn_reset);
            if (position == -1) btn_reset.setVisibility(View.VISIBLE);
            Glide.with(activity).load(uri).apply(RequestOptions.fitCenterTransform()).into(imageView);
            upload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (uri == null) {
                        app.popNotify(app, "未取到照片...请重试", App.TIPS);
                    } else if (user != null && H.isNetworkConnected(activity)) {

                        Map<String, String> map = new HashMap<>();
                        map.put("userid", "" + app.getUser_2().getUser_id());
                        map.put("server", "" + app.getUser_2().getServer_ip());
                        map.put("session", "" + app.getUser_2().getSession_id());
                        map.put("vehid", "" + app.getUser_2().getUser_id());
                        // The dt_confirm field is the upload time formatted with C.TIME_FORMAT.
                        map.put("dt_confirm", new SimpleDateFormat(C.TIME_FORMAT).format(new Date()));

                        // The upload address keeps the configured HTTP address up to its last "/"
                        // and appends a fixed page, e.g. "a/b/c" becomes
                        // "a/b/page/UploadOverTimePict.aspx".
                        new UploadImgUtil(user.getHttp_address().substring(0, user.getHttp_address().lastIndexOf("/")) + "/page/UploadOverTimePict.aspx",
                                map,
                                H.getFile(app, btn_reset.getVisibility() == View.VISIBLE && isTakePicReset ? Uri.fromFile(new File(imageFilePath)) : uri),
                                new ProgressUploadHttpClient.ProgressListener() {
                                    @Override
                                    public void onUpdate(long len, long transferedBytes) {
                                        // Integer percentage of bytes sent, e.g. 512 of 2048 gives
                                        // 25.
                                        progress = (int) (transferedBytes * 100 / len);
                                        ctrHandler.handleMessage(ctrHandler.obtainMessage(1));
                                    }

                                    @Override
                                    public void onPrepare() {
                                        upload.setClickable(false);
                                    }

                                    @Override
                                    public void onSuccess(String result, String response) {
                                        if (result.equals(C.SUCCESS_MSG)) {
                                            // Only the text before the first "<" is parsed as
                                            // JSON; a parse error leaves result_code 0 and item
                                            // empty.
                                            String s = response.substring(0, response.indexOf("<"));
                                            int result_code = 0;
                                            String item = "";
                                            try {
                                                JSONObject jsonObject = new JSONObject(s);
                                                result_code = jsonObject.getInt(C.RESULT);
                                                item = jsonObject.getString(C.ITEMS);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            if (result_code == C.SUCCESS) {
                                                isUploadOK = true;
                                                app.popNotify(app, item, App.TIPS);
                                            } else {
                                                isUploadOK = false;
                                                app.popNotify(app, item, App.NOTIFY);
                                            }
                                        } else if (result.equals(C.FAIL_MSG)) {
                                            app.popNotify(app, "到站图片上传失败!!", App.NOTIFY);
                                        } else {
                                            app.popNotify(app, "到站图片上传发生未知错误!", App.NOTIFY);
                                        }
                                        // Message 2 dismisses the popup, and its dismiss listener
                                        // then acts on the isUploadOK value set just above.
                                        ctrHandler.handleMsg(activity, ctrHandler.obtainMessage(2));
                                    }
                                }).execute();
                    } else {
                        // With no user or network, the dismiss listener sees false and records a
                        // new photo as pending.
                        isUploadOK = false;
                        app.popToast(app, "当前网络链接不通，照片已保存到相册……");
                        preview_popu.dismiss();
                    }
                }
            });
            btn_reset.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Remembers the current name for deletion or restore, picks a new timestamp
                    // name and reopens the camera while the popup stays up.
                    isTakePicReset = true;
                    resetImgName.add(imagePath);//把上张照片的路径放进集合
                    imagePath = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
                    takePhone(imagePath);
                }
            });
            // After a successful upload, the photo's row (only if it came from the list) and its
            // file are removed. A new photo that was not uploaded is appended to the list and
            // preferences. A listed photo that fails again stays as it was.
            preview_popu.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    preview_popu = null;
                    backgroundAlpha(1.0f);
                    if (isUploadOK) {
                        if (position != -1) {
                            // Position is the adapter index captured when the row was bound.
                            imgList.remove(position);
                            adapter.notifyDataSetChanged();
                            // Drops tempImg, set when the row was clicked, from the stored list.
                            deleteNoUploadImg();
                        }
                        File file = new File(uri.getPath());
                        try {
                            if (file.exists()) file.delete();
                            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            intent.setData(uri);
                            sendBroadcast(intent);
                        } catch (Exception e) {
                            app.popToast(activity, "图片删除异常...");
                        }
                    }else if(position == -1){
                        imgList.add(imagePath);
                        adapter.notifyDataSetChanged();
                        saveImgToSp();
                    }
                }
            });
        } else preview_popu = null;
    }
    /**
     * Sets the whole window's alpha; 1.0 is fully opaque.
     */
    private void backgroundAlpha(float bgAlpha) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha;
        getWindow().setAttributes(lp);
    }
    /**
     * Rebuilds the stored string without every entry equal to tempImg, keeping the ";" after each
     * remaining name.
     */
    private void deleteNoUploadImg() {
        StringBuilder s = new StringBuilder();
        String spImgName = sp.getString(getString(R.string.NO_UPLOAD), "");
        String[] imgs = spImgName.split(";");
        for (int i = 0; i < imgs.length; i++) {
            if(!tempImg.equals(imgs[i]))
                s.append(imgs[i]).append(";");
        }
        sp.edit().putString(getString(R.string.NO_UPLOAD), "" + s).apply();
    }
    /**
     * Appends the current name with a trailing ";", e.g. "A;" becomes "A;B;", so later splits stay
     * consistent.
     */
    private void saveImgToSp() {
        String spImgName = sp.getString(getString(R.string.NO_UPLOAD), "");
        sp.edit().putString(getString(R.string.NO_UPLOAD), spImgName + imagePath + ";").apply();
    }
    /**
     * Writes the bitmap as JPEG at quality 100 to the uri's path, overwriting any file there, then
     * asks the media scanner to index it. Returns the path, or null after an IOException.
     */
    public String saveBitmap(Bitmap bitmap, Uri uri) {
        File file = new File(uri.getPath());
        String path;
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                    out.flush();
                }
            } finally {
                out.close();
            }
            //发广播 通知图库更新
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(uri);
            sendBroadcast(intent);
            path = file.getPath();
        } catch (IOException e) {
            e.printStackTrace();
            path = null;
        }
        return path;
    }
    /**
     * 未上传照片列表查看
     */
    private class ImgBaseAdapter extends BaseAdapter {
        private List<String> list;

        public ImgBaseAdapter(List<String> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public String getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Row views are reused through a ViewHolder stored in the view's tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.no_upload_imgs, null, false);
                holder = new ViewHolder();
                holder.tv_num = convertView.findViewById(R.id.tv_num);
                holder.tv_imgName = convertView.findViewById(R.id.tv_imgName);
                holder.btn_look = convertView.findViewById(R.id.btn_look);
                convertView.setTag(holder);
            } else holder = (ViewHolder) convertView.getTag();

            // Row numbers shown to the user start at 1.
            holder.tv_num.setText("" + (position + 1));
            final String savedImg = getItem(position);
            String temp = savedImg;
            temp = H.getFormatTimeStr(temp);
            holder.tv_imgName.setText(temp);
            // The listener is replaced on every bind so it captures this row's name and position
            // rather than those of an earlier row using the same view.
            holder.btn_look.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    File f = new File(Environment.getExternalStorageDirectory() + getString(R.string.NO_UPLOAD_IMG_PATH) + savedImg + getString(R.string.JPG_SUFFIX));
                    final Uri uri = Uri.fromFile(f);
                    // Recorded before the popup opens so a successful upload removes this name
                    // from the stored list.
                    tempImg = savedImg;
                    initPopuWindow(uri, position);
                }
            });
            return convertView;
        }

        class ViewHolder {
            TextView tv_num;
            TextView tv_imgName;
            Button btn_look;
        }
    }
}
