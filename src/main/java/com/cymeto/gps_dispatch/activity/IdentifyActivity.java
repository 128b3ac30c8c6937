/*
 * Lets the user attach a picture to each of five image slots, taken with the camera or picked from
 * the gallery, and then uploads all attached pictures together with a progress bar for each file.
 * Each slot's constant is both the request code for the picking activity and the key to that
 * slot's ImageView. onActivityResult decodes the picture into that view and stores its Uri as the
 * view's tag. The upload click turns every tagged view into a file path, a parameter map and an
 * UploadImgUtil task, while MyHandler adds and updates the progress rows. Shared fields count the
 * pending uploads and track success until the last response decides the final toast.
 */
package com.cymeto.gps_dispatch.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ClipDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cymeto.gps_dispatch.App;
import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.utils.C;
import com.cymeto.gps_dispatch.utils.NoLeakHandler;
import com.cymeto.gps_dispatch.utils.ProgressUploadHttpClient;
import com.cymeto.gps_dispatch.utils.UploadImgUtil;
import com.cymeto.gps_dispatch.viewwidget.EditableDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 资料认证主页面
 *
 */

public class IdentifyActivity extends Activity implements View.OnClickListener {
    /* [READ] : 身份认证图片页面   */
    /*Constant*/
    private static final int
            GET_DRV_LICENSE = 65537,
            GET_TRV_LICENSE = 65538,
            GET_INSURE_LICENSE = 65539,
            GET_PURCHASE_LICENSE = 65540,
            GET_UNIT_LICENSE = 65541;

    /* 变量 */
    private App app;
    /**
     * Maps each request-code constant to the ImageView that shows that slot's picture; it is
     * filled once in onCreate.
     */
    private Map<Integer, ImageView> mImgViews;
    /**
     * Display names from R.array.identify_type, indexed by upload type minus one; for example,
     * type 3 reads types[2].
     */
    private String[] types;
    private Context mContext;
    /* [REMIND] : 图片设置后产生的uri  */
    private Uri uri;
    /*[REMIND]  : 通过拍照还是通过android媒体库选取标志位*/
    private boolean isSelectedFormLocal;
    /*[REMIND] 通过拍照时，生成图片名字*/
    private String imageName;
    /*[REMIND] 是否全部上传成功的标志位*/
    private boolean isImgok;
    /*[REMIND] 需要上传的个数*/
    private int count;
    /*[REMIND] 当前上传图片进度表*/
    private Map<Integer, Integer> progressMap;
    /*[REMIND] 上传结果信息*/
    private String toastStr= "";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // imageName is restored because the activity may be recreated while the camera app is in
        // front, and onActivityResult rebuilds the photo path from it.
        if (savedInstanceState != null) {
            imageName = savedInstanceState.getString("imageName");
        }
        setContentView(R.layout.actvityidentify);
        app = App.get();
        mContext = this;
        mImgViews = new HashMap<>();
        progressMap = new HashMap<>();
        types = getResources().getStringArray(R.array.identify_type);
        TextView tv = (TextView) findViewById(R.id.ai_tv_vehCode);
        tv.setText(app.getUser_2().getUsername());
        findViewById(R.id.ai_ib_back).setOnClickListener(this);

        // Keys must match the codes passed to showChoiseDialoge, because onActivityResult looks up
        // the view by requestCode.
        mImgViews.put(GET_DRV_LICENSE, ((ImageView) findViewById(R.id.ai_iv_drvLicense)));
        mImgViews.put(GET_TRV_LICENSE, ((ImageView) findViewById(R.id.ai_iv_trvLicense)));
        mImgViews.put(GET_INSURE_LICENSE, ((ImageView) findViewById(R.id.ai_iv_vehInsureLicense)));
        mImgViews.put(GET_PURCHASE_LICENSE, ((ImageView) findViewById(R.id.ai_iv_vehPurchaseLicense)));
        mImgViews.put(GET_UNIT_LICENSE, ((ImageView) findViewById(R.id.ai_iv_drvVehUnitLicense)));

        findViewById(R.id.ai_tv_drvLicense).setOnClickListener(this);
        findViewById(R.id.ai_tv_trvLicense).setOnClickListener(this);
        findViewById(R.id.ai_tv_vehInsureLicense).setOnClickListener(this);
        findViewById(R.id.ai_tv_vehPurchaseLicense).setOnClickListener(this);
        findViewById(R.id.ai_tv_drvVehUnitLicense).setOnClickListener(this);
        findViewById(R.id.ai_bt_upload).setOnClickListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate.
        outState.putString("imageName", imageName);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ai_ib_back:
                finish();
                break;
            /* 拍照上传按钮  */
            case R.id.ai_bt_upload:
                // Resets the batch state: the pending-upload count, any progress rows from an
                // earlier batch, and the all-succeeded flag, which any failed response clears
                // later.
                count = 0;
                ((LinearLayout) findViewById(R.id.ai_ll_pgcontainer)).removeAllViews();
                isImgok = true;
                for (Map.Entry<Integer, ImageView> entry : mImgViews.entrySet()) {
                    // Only views carrying a Uri tag, set in onActivityResult, have a picture. A
                    // slot whose Uri gives no file path is skipped and not counted.
                    if (entry.getValue().getTag() != null) {
                        final String filePath = getFilePathByUri(mContext, (Uri) entry.getValue().getTag());
                        if (filePath == null) continue;
                        // count goes up for each started upload and down in onSuccess; the final
                        // toast is shown when it returns to zero. If no slot has a picture,
                        // nothing is sent and no toast appears.
                        count++;
                        /* 构造参数  */
                        Map<String, String> map = new HashMap<>();
                        /* [REMIND] : 获取标识位  */
                        final Integer type = entry.getKey() - GET_DRV_LICENSE + 1;
                        // type is the slot's position from 1 to 5. For example, GET_INSURE_LICENSE
                        // gives 65539 - 65537 + 1 = 3, and the server receives "3". The same value
                        // keys progressMap and tags the progress bar.
                        map.put("type", String.valueOf(type));
                        map.put("txt_time", new SimpleDateFormat(C.TIME_FORMAT).format(new Date()));
                        map.put("userid", "" + app.getUser_2().getUser_id());
                        // When the session id is empty, app.getImie() is sent in its place.
                        if (!TextUtils.isEmpty(app.getUser_2().getSession_id())) {
                            map.put("session", app.getUser_2().getSession_id());
                        } else {
                            map.put("session", app.getImie());
                        }
                        map.put("server", app.getUser_2().getServer_ip());
                        /* 动态演示  */
                        ctrHandler.handleMessage(ctrHandler.obtainMessage(2, type));
                        // Progress for this type starts at 0. The handler call above is a direct
                        // method call, so its row is built through runOnUiThread rather than
                        // through the message queue.
                        progressMap.put(type, 0);

                        /* 上传文件  */
                        UploadImgUtil asyncTask = new UploadImgUtil("http://www.gps-dispatch.example/weixin/page/VehicleIDPhotoImage.aspx",
                                map, new File(filePath), new ProgressUploadHttpClient.ProgressListener() {

                            @Override
                            public void onUpdate(long len, long transferedBytes) {
                                // The percentage is computed in long arithmetic before the cast;
                                // for example, 500 of 2000 bytes gives 100 * 500 / 2000 = 25.
                                // Message 1 then applies it to the bar tagged with this type.
                                progressMap.put(type, (int) (100 * transferedBytes / len));
                                ctrHandler.handleMessage(ctrHandler.obtainMessage(1, type));
                            }

                            @Override
                            public void onPrepare() {
                                // The button stays disabled until the batch's count returns to
                                // zero.
                                findViewById(R.id.ai_bt_upload).setEnabled(false);
                            }

                            @Override
                            public void onSuccess(String result, String response) {
                                count--;
                                // An upload counts as a success only if result equals
                                // C.SUCCESS_MSG and the response text contains C.SUCCESS. Any
                                // other outcome clears isImgok, which then stays false for the
                                // rest of the batch.
                                if (result.equals(C.SUCCESS_MSG)) {
                                    if (!response.contains(String.valueOf(C.SUCCESS))) {
                                        isImgok = false;
                                    }
                                } else {
                                    isImgok = false;
                                }
                                /* 都执行完后  */
                                if (count == 0) {
                                    // On failure, toastStr names the types whose bars never
                                    // reached 100, because message 1 removes a name once its bar
                                    // is full.
                                    app.popNotify(app, isImgok ? "全部上传成功!" : toastStr + "上传失败!", Toast.LENGTH_LONG);
                                    findViewById(R.id.ai_bt_upload).setEnabled(true);
                                    // A failed batch also removes its progress rows; a successful
                                    // batch leaves them on screen.
                                    if (!isImgok){
                                        ((LinearLayout) findViewById(R.id.ai_ll_pgcontainer)).removeAllViews();
                                    }
                                }

                            }
                        });
                        asyncTask.execute();
                    }
                }
                break;

            case R.id.ai_tv_drvLicense:
                // Each label opens the camera-or-gallery choice for its own slot, and the slot
                // constant travels on as the request code.
                showChoiseDialoge(GET_DRV_LICENSE);
                break;
            case R.id.ai_tv_trvLicense:
                showChoiseDialoge(GET_TRV_LICENSE);
                break;
            case R.id.ai_tv_vehInsureLicense:
                showChoiseDialoge(GET_INSURE_LICENSE);
                break;
            case R.id.ai_tv_vehPurchaseLicense:
                showChoiseDialoge(GET_PURCHASE_LICENSE);
                break;
            case R.id.ai_tv_drvVehUnitLicense:
                showChoiseDialoge(GET_UNIT_LICENSE);
                break;
            default:
                break;
        }
    }

    /**
     * [REMIND] : 从照相得到获取图片方式选择框
     */
    private void showChoiseDialoge(final int codeLicense) {
        getLayoutInflater();
        // The inflated layout is hidden before it is handed to the dialog as its content view.
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialoge_edittext, null);
        view.setVisibility(View.GONE);
        EditableDialog.Builder builder = new EditableDialog.Builder();
        builder.setContentView(view)
                .setTitle("关联图片:")
                .setCancellable(true)
                .setPositiveButton("拍照", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // isSelectedFormLocal is set before launching so that onActivityResult
                        // knows whether to read the saved camera file or the Uri returned in data.
                        isSelectedFormLocal = false;
                        getImgBycapture(codeLicense);
                        dialog.dismiss();

                    }
                })
                .setNegativeButton("选取", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Same hand-off for the gallery path.
                        isSelectedFormLocal = true;
                        getImageFromAlbum(codeLicense);
                        dialog.dismiss();
                    }
                }).create(mContext).show();
    }

    /**
     * [REMIND] : 从android相册取图
     */
    private void getImageFromAlbum(int codeLicense) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*"); //选择图片
        startActivityForResult(intent, codeLicense);
    }

    /**
     * [REMIND] : 照相取图
     */
    private void getImgBycapture(int codeLicense) {
        //调用系统相机
        takePhone(codeLicense);
    }
    /**
     *  [REMIND] : 拍摄图片
     */
    public void takePhone(int codeLicense) {
        //判断是否挂载了SD卡
        String storageState = Environment.getExternalStorageState();
        // If external storage is not mounted, no photo file can be written, so only a toast is
        // shown.
        if (storageState.equals(Environment.MEDIA_MOUNTED)) {
            // A timestamp name, kept in imageName so that onActivityResult can rebuild the same
            // path. It is also saved across recreation.
            imageName = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            //判断是否是android6.0以上系统，不是的话就可以直接打开相机
            int currentapiVersion= Build.VERSION.SDK_INT;
            File dir = new File(Environment.getExternalStorageDirectory() + "/dispatchapp/img/");
            if (!dir.exists()) {
                // The folder is created on first use so that the camera has a place to write.
                dir.mkdirs();
            }
            File f = new File(dir, imageName +".jpg");
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Below API 23 the camera gets a plain file Uri. From API 23 on, a MediaStore entry
            // whose DATA is f's path is inserted, and that content Uri is passed instead.
            if (currentapiVersion < 23) {
                Uri uri = Uri.fromFile(f);
                intent.putExtra(MediaStore.EXTRA_OUTPUT,uri);
            } else {
                ContentValues contentValues = new ContentValues(1);
                contentValues.put(MediaStore.Images.Media.DATA,f.getAbsolutePath());
                Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            }
            startActivityForResult(intent, codeLicense);
        } else {
            Toast.makeText(app, "请确认已经插入SD卡", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * [REMIND] : 获取图片回调
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick leaves the slot unchanged.
        if (resultCode == RESULT_OK) {
            Bitmap bmp = null;

            // A camera result is read from the file named by imageName, rebuilt as a file Uri
            // whatever Uri was given to the camera. A gallery result uses the Uri in data.
            if (!isSelectedFormLocal) {
                File file = new File(Environment.getExternalStorageDirectory() +"/dispatchapp/img/" + imageName+".jpg");
                uri = Uri.fromFile(file);
            } else {
                uri = data.getData();
            }

            try {
                bmp = getImgByUri(uri);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                app.popToast(app, "操作出现异常");
            }

            // A bitmap is null if opening the source failed or the data would not decode.
            if (bmp != null) {
                mImgViews.get(requestCode).setImageBitmap(bmp);
                // The tag marks the slot as ready and is what the upload click later turns into a
                // file path.
                mImgViews.get(requestCode).setTag(uri);
            } else {
                app.popToast(app, "操作出现异常");
            }
        }
    }

    /**
     * [REMIND] : 得到图片
     */
    private Bitmap getImgByUri(Uri uri) throws FileNotFoundException {
        // 将图片内容解码为位图
        ContentResolver cr = getContentResolver();
        // inSampleSize 4 decodes a quarter of the width and height, so 4000x3000 becomes 1000x750
        // with one sixteenth of the pixels. A null inPreferredConfig lets the decoder pick the
        // pixel format.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDither = false;
        options.inPreferredConfig = null;
        options.inSampleSize = 4;
        // A missing source throws FileNotFoundException to the caller. Once opened, the stream is
        // closed in finally even if decoding fails.
        InputStream is = cr.openInputStream(uri);
        Bitmap bmp;
        try {
            bmp = BitmapFactory.decodeStream(is, null, options);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // decodeStream returns null when the data is not a decodable image; the caller treats that
        // as an error.
        return bmp;
    }

    /**
     * [REMIND] : 通过uri得到本地绝对路径
     */

    public String getFilePathByUri(Context context, Uri uri) {
        String path = null;
        // A null Uri gives a null path, and the upload then skips that slot.
        if (uri == null) {
            return path;
        }
        String scheme = uri.getScheme();
        // A Uri with no scheme or with the file scheme already carries the path. A content Uri is
        // resolved through the media DATA column. Any other scheme gives null.
        if (scheme == null) {
            path = uri.getPath();
        } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            path = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
            // An empty cursor or a missing DATA column leaves path null, and an obtained cursor is
            // closed either way.
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    if (index > -1) {
                        path = cursor.getString(index);
                    }
                }
                cursor.close();
            }
        }
        return path;
    }

    /**
     * [REMIND] : 弱引用handler
     */
    private final MyHandler ctrHandler = new MyHandler(this);

    /**
     * A static nested class, so it holds no implicit reference to the activity; handleMsg receives
     * the activity as ref. A message with what 1 updates a bar and what 2 adds a row, and in both
     * obj is the upload type.
     */
    private static class MyHandler extends NoLeakHandler<IdentifyActivity> {
        MyHandler(IdentifyActivity activity) {
            super(activity);
        }
        @Override
        protected void handleMsg(final IdentifyActivity ref, final Message msg) {
            switch (msg.what) {
                case 1:
                    // The bar is found by its Integer tag, so it must be the same type value that
                    // case 2 set with setTag.
                    ref.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((ProgressBar) ref.findViewById(R.id.ai_ll_pgcontainer).findViewWithTag(msg.obj)).setProgress(ref.progressMap.get(msg.obj));
                            // A full bar removes that type's name from toastStr, so only
                            // unfinished types remain for the failure toast.
                            if( ref.progressMap.get(msg.obj)==100) {
                                ref.toastStr = ref.toastStr.replace(ref.types[(Integer)msg.obj - 1],"");
                            }
                        }
                    });
                    break;
                case 2:
                    ref.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LinearLayout ll = new LinearLayout(ref.mContext);
                            ll.setOrientation(LinearLayout.HORIZONTAL);
                            ll.setGravity(Gravity.CENTER_VERTICAL);
                            TextView textView = new TextView(ref.mContext);
                            textView.setText(ref.types[(Integer)msg.obj - 1]);
                            // A type's name is appended only once, followed by a space, even when
                            // that type is uploaded again.
                            if(!ref.toastStr.contains(ref.types[(Integer)msg.obj - 1])){
                                ref.toastStr += ref.types[(Integer)msg.obj - 1]+" ";
                            }
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                            ll.addView(textView, lp);
                            // A horizontal determinate bar whose clip drawable reveals the
                            // progress_loading image from the left as progress rises.
                            ProgressBar pgb = new ProgressBar(ref.mContext, null, android.R.attr.progressBarStyleHorizontal);
                            pgb.setIndeterminate(false);
                            pgb.setProgressDrawable(new ClipDrawable(ContextCompat.getDrawable(ref.mContext,R.drawable.progress_loading), Gravity.LEFT, ClipDrawable.HORIZONTAL));
                            pgb.setTag(msg.obj);
                            pgb.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            // The finished row is then inserted at index 0 of the container, so
                            // the newest upload appears first.
                            ll.addView(pgb);

                            ((LinearLayout) ref.findViewById(R.id.ai_ll_pgcontainer)).addView(ll, 0);

                        }
                    });
                    break;
                default:
                    break;
            }
        }
    }
}
