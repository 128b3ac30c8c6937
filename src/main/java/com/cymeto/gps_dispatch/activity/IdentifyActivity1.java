/*
 * Shows a screen where the logged-in vehicle uploads one photo for each ID-photo type and sees
 * which types are already uploaded. onCreate builds one row per entry of R.array.identify_type,
 * and RequestIdPhotoSelectTask then marks rows the server already holds. A row's pick button opens
 * a dialog that launches the camera or the gallery, using the row's typeId as request code.
 * onActivityResult loads the image into the preview, tags the preview with that typeId and shakes
 * the row's upload button. The upload button posts the file through UploadImgUtil only when the
 * tag matches the row, and reports progress to the wave view through MyHandler.
 */
package com.cymeto.gps_dispatch.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cymeto.gps_dispatch.App;
import com.cymeto.gps_dispatch.L;
import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.utils.C;
import com.cymeto.gps_dispatch.utils.HttpRequestUtils;
import com.cymeto.gps_dispatch.utils.NoLeakHandler;
import com.cymeto.gps_dispatch.utils.ProgressUploadHttpClient;
import com.cymeto.gps_dispatch.utils.UploadImgUtil;
import com.cymeto.gps_dispatch.viewwidget.EditableDialog;
import com.cymeto.gps_dispatch.viewwidget.WaveLoadingView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IdentifyActivity1 extends Activity {
    /**
     * Form field names sent with every upload. UPLOAD_ROUTE replaces the last path segment of the
     * user's http address.
     */
    private static final String TYPE = "type";
    private static final String UPLOAD_TIME = "txt_time";
    private static final String USER_ID = "userid";
    private static final String SEESION = "session";
    private static final String SERVER = "server";
    private static final String UPLOAD_ROUTE = "/page/VehicleIDPhotoImage.aspx";
    private App app;
    /**
     * Image most recently returned by camera or gallery. onActivityResult sets it and
     * createUpLoadTask resolves it to a file path, so an upload always sends the last picked
     * image.
     */
    private Uri uri;
    private ImageView ivPreview;
    private Context mContext;
    /**
     * Timestamp name of the pending camera file. takePhone sets it and onActivityResult rebuilds
     * the same path from it, so it must not change while the camera is open.
     */
    private String imageName;
    /**
     * Type labels, indexed by the positions that getTypesIndex returns.
     */
    private String[] types;
    private ListView lsv;
    private List<IdentifyItem> mDatas;
    /**
     * Set by the dialog button before the picker starts; it tells onActivityResult whether the
     * result came from the gallery (true) or the camera (false).
     */
    private boolean isSelectedFormLocal;
    private Map<String, String> paramsMap;
    private WaveLoadingView wvw;
    /**
     * Last upload percentage, written by the progress listener and read by MyHandler.
     */
    private int progress;
    private final MyHandler ctrHandler = new MyHandler(this);

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actvityidentify1);
        app = App.get();
        mContext = this;
        mDatas = new ArrayList<IdentifyItem>();
        wvw = findViewById(R.id.ai_fl_wlv);
        ivPreview = findViewById(R.id.ai_iv_preview);
        types = getResources().getStringArray(R.array.identify_type);
        TextView tvVeh = findViewById(R.id.ai_tv_vehCode);
        tvVeh.setText(app.getUser_2().getUsername());
        lsv = findViewById(R.id.ai_lsv);
        //from server request data
        new RequestIdPhotoSelectTask().execute();

        // Filling mDatas after starting the task is still in time, because onPostExecute runs on
        // the main thread and cannot run before onCreate returns.
        initsvByTypes(types);
        lsv.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return mDatas.size();
            }

            @Override
            public Object getItem(int position) {
                return mDatas.get(position);
            }

            @Override
            public long getItemId(int position) {
                // Row ids are typeIds, not positions.
                return mDatas.get(position).typeId;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final IdentifyItem item = mDatas.get(position);
                View itemView = getLayoutInflater().inflate(R.layout.item_identify, null);
                TextView tvTypeName = itemView.findViewById(R.id.tv_typename);
                tvTypeName.setText(item.typeName);
                TextView tvStatus = itemView.findViewById(R.id.tv_status);
                // An uploaded type shows "已经上传" in the indigo colour; any other type shows "尚未上传"
                // in the hint colour.
                tvStatus.setTextColor(ContextCompat.getColor(mContext, item.status ? R.color.colorIndigoPrimary : R.color.colorHint));
                tvStatus.setText(item.status ? "已经上传" : "尚未上传");
                itemView.findViewById(R.id.bt_pick).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The typeId becomes the request code, which is how onActivityResult knows
                        // the type of the returned image.
                        showChoiseDialoge(item.typeId);
                    }
                });
                itemView.findViewById(R.id.bt_upload).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The preview tag holds the typeId of the last picked image, so an image
                        // picked for one row cannot be uploaded from another.
                        if (checkImgPickedAndMatch(ivPreview.getTag(), item))
                            createUpLoadTask(item, v);
                    }
                });
                return itemView;
            }
        });
        findViewById(R.id.ai_ib_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Builds the form fields, resolves the picked uri to a file and posts it. The button stays
     * disabled from onPrepare until onSuccess finishes.
     */
    private void createUpLoadTask(final IdentifyItem item, final View button) {
        paramsMap = new HashMap<String, String>();
        paramsMap.put(TYPE, String.valueOf(item.typeId));
        paramsMap.put(UPLOAD_TIME, new SimpleDateFormat(C.TIME_FORMAT).format(new Date()));
        paramsMap.put(USER_ID, app.getUser_2().getUser_id() + "");
        // An empty session id falls back to app.getImie() as the session value.
        if (!TextUtils.isEmpty(app.getUser_2().getSession_id())) {
            paramsMap.put(SEESION,
                    app.getUser_2().getSession_id());
        } else {
            paramsMap.put(SEESION, app.getImie());
        }
        paramsMap.put(SERVER,
                app.getUser_2().getServer_ip());
        // The upload URL keeps the http address up to its last "/" and appends UPLOAD_ROUTE, so
        // "x/y/z.ashx" becomes "x/y/page/VehicleIDPhotoImage.aspx". An address with no "/" makes
        // substring throw. An unresolvable uri gives a null path, and then nothing is uploaded.
        String filePath = getFilePathByUri(mContext, uri);
        if (filePath == null) return;
        new UploadImgUtil(app.getUser_2().getHttp_address().substring(0, app.getUser_2().getHttp_address().lastIndexOf("/")) + UPLOAD_ROUTE, paramsMap, new File(filePath), new ProgressUploadHttpClient.ProgressListener() {
            @Override
            public void onUpdate(long len, long transferedBytes) {
                // Integer percent, for example 512 of 2048 bytes gives 25. A len of 0 throws
                // ArithmeticException here.
                progress = (int) (transferedBytes * 100 / len);
                // Message 1 is the only case MyHandler acts on: it copies progress into the wave
                // view.
                ctrHandler.handleMessage(ctrHandler.obtainMessage(1));
            }

            @Override
            public void onPrepare() {
                button.setEnabled(false);
            }

            @Override
            public void onSuccess(String result, String response) {
                String res = item.typeName.trim();
                // Two checks: the transport result must equal C.SUCCESS_MSG, then the JSON
                // C.RESULT code decides between success, a server fault carrying its C.ITEMS text,
                // or any other code, which shows the raw response.
                if (result.equals(C.SUCCESS_MSG)) {
                    try {
                        JSONObject object = new JSONObject(response);
                        int resultCode = object.getInt(C.RESULT);
                        if (resultCode == C.SUCCESS) {
                            app.popNotify(app, res + "上传成功!", App.TIPS);
                            // The row is found again by turning typeId back into an index, then
                            // the list is redrawn to show the new status.
                            mDatas.get(getTypesIndex(item.typeId)).status = true;
                            ((BaseAdapter) lsv.getAdapter()).notifyDataSetChanged();
                        } else if (resultCode == C.SERVER_FAULT) {
                            app.popNotify(app, res + "上传失败!" + object.getString(C.ITEMS), App.TIPS);
                        } else {
                            app.popNotify(app, res + "上传失败!" + response, App.TIPS);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        app.popNotify(app, res + "上传发生错误!", App.NOTIFY);
                    }
                } else {
                    app.popNotify(app, res + "上传发生错误!", App.NOTIFY);
                }
                // Re-enabled on every path through onSuccess, including JSON errors.
                button.setEnabled(true);
            }
        }).execute();
    }

    private void initsvByTypes(String[] types) {
        // Sets the list height to 50dp per type, so 7 types give 350dp. Every row is then laid out
        // at once, which showAnim needs because lsv.getChildAt only returns views that are on
        // screen.
        lsv.setLayoutParams(new LinearLayout.LayoutParams(-1, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50 * types.length, getResources().getDisplayMetrics())));
        // Ids follow the position: index 0 gets 1, index 1 gets 2, and index 2 onward keep their
        // index. Without the name overrides, indexes 1 and 2 would both get 2. getTypesIndex
        // expects the "副驾驶证" entry at index 1 (id 8) and the "道路运输证" entry at index 6 (id 7),
        // giving ids 1, 8, 2, 3, 4, 5, 7 for seven entries.
        for (int i = 0; i < types.length; i++) {
            IdentifyItem identifyItem = new IdentifyItem();
            identifyItem.typeName = types[i];
            identifyItem.typeId = i < 2 ? i + 1 : i;
            identifyItem.status = false;
            if (identifyItem.typeName.contains("道路运输证")) {
                identifyItem.typeId = 7;
            }
            // Spaces are removed before matching, so a label with spaces inside the word still
            // gets id 8.
            if (identifyItem.typeName.replace(" ", "").contains("副驾驶证")) {
                identifyItem.typeId = 8;
            }
            mDatas.add(identifyItem);
        }
    }

    /**
     * The tag is null until an image has been picked. After that it holds a boxed int, which the
     * cast unboxes for the comparison with the row's typeId.
     */
    private boolean checkImgPickedAndMatch(Object tag, IdentifyItem item) {
        if ((tag != null && !TextUtils.isEmpty(String.valueOf(tag)))) {
            if (item.typeId != (int) tag) {
                app.popNotify(app, "应上传类型相符的照片!", App.NOTIFY);
                return false;
            }
            return true;
        }
        app.popNotify(app, "请先选择照片!", App.NOTIFY);
        return false;
    }

    private void showChoiseDialoge(final int codeLicense) {
        getLayoutInflater();

        View view = LayoutInflater.from(mContext).inflate(R.layout.dialoge_edittext, null);
        // The content view is hidden, so the dialog offers only its two buttons: "拍照" for the
        // camera and "选取" for the gallery.
        view.setVisibility(View.GONE);
        EditableDialog.Builder builder = new EditableDialog.Builder();
        builder.setContentView(view).setTitle("关联图片:").setCancellable(true).setPositiveButton("拍照", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                isSelectedFormLocal = false;
                getImgByCapture(codeLicense);
                dialog.dismiss();
            }
        }).setNegativeButton("选取", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                isSelectedFormLocal = true;
                getImageFromAlbum(codeLicense);
                dialog.dismiss();
            }
        }).create(mContext).show();
    }

    private void getImageFromAlbum(int codeLicense) {
        // The gallery returns the chosen image as data.getData(), which onActivityResult stores as
        // uri.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, codeLicense);
    }

    private void getImgByCapture(int codeLicense) {
        takePhone(codeLicense);
    }

    /**
     * The camera writes to external storage under IMG_ROUTE, named imageName plus JPG_SUFFIX. The
     * directory is created first if it does not exist.
     */
    private void takePhone(int codeLicense) {
        String storageState = Environment.getExternalStorageState();
        if (storageState.equals(Environment.MEDIA_MOUNTED)) {
            imageName = new SimpleDateFormat(C.TIME_FORMAT).format(new Date());
            int currentapiVersion = android.os.Build.VERSION.SDK_INT;
            File myCaptureDir = new File(Environment.getExternalStorageDirectory() + getString(R.string.IMG_ROUTE));
            if (!myCaptureDir.exists()) {
                myCaptureDir.mkdirs();
            }
            File file = new File(myCaptureDir, imageName + getString(R.string.JPG_SUFFIX));
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Below API 23 the camera receives a plain file uri.
            if (currentapiVersion
                    < 23) {
                Uri uriNew = Uri.fromFile(file);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uriNew);
            } else {
                // newer versions hand the camera a MediaStore uri instead of a file uri
                ContentValues contentValues = new ContentValues(1);
                contentValues.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
                Uri uriNew = getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uriNew);
            }
            startActivityForResult(intent,
                    codeLicense);
        } else {
            // Without mounted external storage no camera is started, and only a toast is shown.
            app.popToast(app, "请确认已经插入SD卡");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, so the preview, its tag and uri keep the
        // previous pick.
        if (resultCode == RESULT_OK) {
            // Camera results are read from the file named by imageName rather than from data,
            // because the image was written to EXTRA_OUTPUT.
            if (!isSelectedFormLocal) {
                File file = new File(Environment.getExternalStorageDirectory() + getString(R.string.IMG_ROUTE) + imageName + getString(R.string.JPG_SUFFIX));
                uri = Uri.fromFile(file);
            } else {
                uri = data.getData();
            }
            Bitmap bmp = null;
            try {
                bmp = getImgByUri(uri);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                app.popToast(app, "操作出现异常");

            }
            if (bmp != null) {
                ivPreview.setImageBitmap(bmp);
                // The request code is the typeId, so this tag is what checkImgPickedAndMatch
                // compares against a row.
                ivPreview.setTag(requestCode);
                TextView tv = (TextView) findViewById(R.id.ai_tv_preview);
                tv.setTextColor(Color.RED);
                tv.setText(types[getTypesIndex(requestCode)].trim());
                // The row is found by the position from getTypesIndex. This needs every row to be
                // laid out, which the list height set in initsvByTypes provides.
                showAnim(lsv.getChildAt(getTypesIndex(requestCode)).findViewById(R.id.bt_upload));
            } else {

                // Reached when the decoder returns null, for example for a file that is not an
                // image.
                app.popToast(app, "操作出现异常");
            }
        }
    }

    /**
     * Turns a typeId back into a position in mDatas and types. Id 1 maps to index 0, id 8 to index
     * 1, id 7 to index 6, and any other id is used as the index unchanged. The result is only a valid
     * position if the order of R.array.identify_type matches the ids that initsvByTypes assigns.
     */
    private int getTypesIndex(int id) {
        if (id == 8) {
            id -= 7;
        } else if (id == 7 || id == 1) {
            id -= 1;
        }
        return id;
    }

    /**
     * Plays the X shift, X rotation and Y rotation together over one second with an accelerating
     * interpolator. Each keyframe list starts and ends at 0, so the button comes back to rest.
     */
    private void showAnim(View child) {
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator animatorTranslateX = ObjectAnimator.ofFloat(child, "translationX", 0, 1,
                -1, 3, -3, 5, -5, 7, -7, 7, -7, 5, -5, 3, -3, 0);
        ObjectAnimator animatorTranslateY = ObjectAnimator.ofFloat(child, "translationY", 0, -1,
                -3, -5, -13, 15, -17, -17, -7, -7, -3, 0, 5, 10, 17, 0);
        ObjectAnimator animatorRotationX = ObjectAnimator.ofFloat(child, "rotationX", 0, 1, -1,
                3, -3, 5, -5, 7, -7, 7, -7, 5, -5, 3, -3, 0);
        ObjectAnimator animatorrotationY = ObjectAnimator.ofFloat(child, "rotationY", 0, 10, -10,
                30, -30, 50, -50, 70, -70, 70, -70, 50, -50, 30, -30, 0);
        //可以自由选择当前view在动画下的动作效果
        set.play(animatorTranslateX).
                with(animatorRotationX).
                with(animatorrotationY);
        set.setDuration(1 * 1000);
        set.setInterpolator(new AccelerateInterpolator());
        set.start();
    }

    private Bitmap getImgByUri(Uri uri) throws FileNotFoundException {
        ContentResolver cr = getContentResolver();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDither = false;
        // A null config lets the decoder choose the pixel format.
        options.inPreferredConfig = null;
        // Decodes at a quarter of the width and height, so a 4000x3000 photo becomes 1000x750 for
        // the preview.
        options.inSampleSize = 4;
        // A uri that cannot be opened throws FileNotFoundException to onActivityResult, which
        // shows a toast.
        InputStream in = cr.openInputStream(uri);
        Bitmap bmp;
        try {
            bmp = BitmapFactory.decodeStream(
                    in, null, options);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bmp;
    }

    /**
     * One list row: the label, the id sent as the upload "type" field, and whether the server
     * already holds that type.
     */
    class IdentifyItem {
        String typeName;
        int typeId;
        boolean status;
    }

    /**
     * Turns a uri into a filesystem path. Uris with no scheme or a file scheme give their path,
     * and content uris give their MediaStore DATA column. Any other scheme, an empty cursor or a
     * missing column gives null.
     */
    public String getFilePathByUri(Context context, Uri uri) {
        String path = null;
        if (uri != null) {
            String scheme = uri.getScheme();
            // 以 file:// 开头的
            if (scheme == null) {
                path = uri.getPath();
            } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                path = uri.getPath();
            } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                // 以 content:// 开头的
                Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                // The cursor is closed on every path that opened one.
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        if (columnIndex > -1) {
                            path = cursor.getString(columnIndex);
                        }
                    }
                    cursor.close();
                }
            }
        }
        return path;

    }

    /**
     * Fetches the upload state of each type. doInBackground keeps the response bytes in result and
     * returns only a marker, and onPostExecute parses them on the main thread.
     */
    public class RequestIdPhotoSelectTask extends AsyncTask<Integer, Integer, String> {
        byte[] result;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer... params) {
            try {
                result = HttpRequestUtils.httpRequest(HttpRequestUtils.idphotoselect(app
                        .getUser_2()), app.getUser_2().getHttp_address());
            } catch (Exception e) {
                // Any request failure ends in a log line only, and every status stays false.
                return C.FAIL_MSG;
            }
            return C.SUCCESS_MSG;
        }

        @Override
        protected void onPostExecute(String param) {
            super.onPostExecute(param);
            if (C.SUCCESS_MSG.equals(param)) {
                try {
                    // Expects an object whose C.CONTENT holds C.RESULT and a C.ITEMS array of
                    // entries with "id" and "flag". The bytes are decoded with the platform
                    // default charset.
                    JSONObject jsonObj = new JSONObject(new String(result));
                    JSONObject content = jsonObj.getJSONObject(C.CONTENT);
                    if (content.getInt(C.RESULT) == C.SUCCESS) {
                        JSONArray ja = content.getJSONArray(C.ITEMS);
                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject item = ja.getJSONObject(i);
                            for (IdentifyItem it : mDatas) {
                                // "id" is read as text, so it matches whether the server sends a
                                // JSON string or a number. A flag of "1" marks the type as already
                                // uploaded.
                                if (String.valueOf(it.typeId).equals(item.getString("id"))) {
                                    it.status = item.getString("flag").equals("1");
                                }
                            }
                        }
                        ((BaseAdapter) lsv.getAdapter()).notifyDataSetChanged();
                    } else {
                        L.i(C.LOG_FLAG, "获取证件照状态失败");
                    }
                } catch (Exception e) {
                    L.i(C.LOG_FLAG, e.getMessage());
                }
            } else {
                L.i(C.LOG_FLAG, "获取证件照状态失败");
            }
        }
    }

    /**
     * Carries progress messages from the upload listener to the activity through NoLeakHandler.
     */
    private static class MyHandler extends NoLeakHandler<IdentifyActivity1> {
        MyHandler(IdentifyActivity1 activity) {
            super(activity);
        }

        @Override
        protected void handleMsg(final IdentifyActivity1 ref, Message msg) {
            switch (msg.what) {
                case 1:
                    ref.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only values strictly between 0 and 100 are shown. Both 0 and 100 set
                            // the wave to 0, so it empties when the upload completes.
                            ref.wvw.setPercent(ref.progress > 0 && ref.progress < 100 ? ref.progress : 0);
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    }
}
