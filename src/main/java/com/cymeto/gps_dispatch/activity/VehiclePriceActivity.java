/*
 * Lets the user pick a vehicle, attach purchase-invoice and purchase-tax photos with their
 * amounts, and send them all in one multipart POST. The radio group sets attributes to 1 or 2,
 * rebuilds imageViewList in a fixed order and shows the trailer fields only for 2. Each image view
 * opens a camera-or-gallery dialog whose request code is that image's index in the list.
 * onActivityResult compresses the returned picture, shows it and stores its file path as the
 * view's tag, which isParamsOK checks and UploadInvoice reads. After a successful upload the
 * compressed files recorded in uris are deleted and the screen closes.
 */
package com.cymeto.gps_dispatch.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cymeto.gps_dispatch.App;
import com.cymeto.gps_dispatch.L;
import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.bean.CarNode;
import com.cymeto.gps_dispatch.utils.C;
import com.cymeto.gps_dispatch.utils.H;
import com.cymeto.gps_dispatch.utils.ProgressUploadHttpClient;
import com.cymeto.gps_dispatch.viewwidget.EditableDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives its own clicks: the submit button and the four image views are routed through onClick,
 * and the view id picks the action.
 */
public class VehiclePriceActivity extends Activity implements View.OnClickListener {
    private App app;
    private Button ao_bt_summit;
    private ImageView iv_invoice_path;
    private ImageView iv_tax_path;
    private ImageView iv_invoice_trail_path;
    private ImageView iv_tax_trail_path;
    private VehiclePriceActivity mContext;
    /**
     * Uris of the compressed images made in onActivityResult, kept so onPostExecute can delete
     * those files after a successful upload; resetParams empties it.
     */
    private List<Uri> uris;
    private Uri uri;
    /**
     * Vehicle type chosen in the radio group: -1 until a choice is made, 1 for the single-vehicle
     * button, 2 for the trailer button. It decides which fields isParamsOK requires and whether
     * the trailer parts are uploaded.
     */
    private int attributes = -1;
    /**
     * Timestamp name of the last camera shot, set in takePhone and used again in onActivityResult
     * to rebuild the same file path, so a new shot overwrites what that method will look for.
     */
    private String imageName;

    /**
     * Last upload percentage, 0 to 100, written from the upload listener on the background thread.
     */
    private int progress;
    private EditText et_invoice_price;
    private EditText et_tax_price;
    private EditText et_invoice_trail_price;
    private EditText et_tax_trail_price;
    private TextView tv_vehicle;
    /**
     * Set by the photo dialog before the picture intent starts: true for the gallery, false for
     * the camera. It tells onActivityResult whether the image comes from the intent data or from
     * the file named by imageName.
     */
    private boolean isSelectedFormLocal;
    private LinearLayout ll_trailer;
    /**
     * Image views in request-code order: index 0 purchase invoice, 1 purchase tax, 2 trailer
     * invoice, 3 trailer tax. Only two entries exist for the single-vehicle type, so indices 2 and
     * 3 are valid only after choosing the trailer.
     */
    private List<ImageView> imageViewList;
    private LinearLayout ll_bicycle;


    /**
     * Handles two kinds of result. C.REQUEST_CODE_PICK carries the picked vehicle back; any other
     * request code is a photo request, and the code is used directly as an index into
     * imageViewList. Cancelled results are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == C.REQUEST_CODE_PICK) {// 选择车号
                // C.CMD echoes the view id sent by startVehPick, so the result can find the
                // TextView to fill; -1 means the id was missing.
                int resID = data.getIntExtra(C.CMD, -1);
                if (resID == -1) {
                    app.popNotify(app, "返回出现异常!", App.ALARM);
                } else {
                    String hisItem = data.getStringExtra(C.RESULT_EXTRA);
                    String id = data.getStringExtra(C.ID);
                    TextView tv = (TextView) findViewById(resID);
                    if (!TextUtils.isEmpty(hisItem)) {
                        // A history item is "text,tag", for example "A123,45" shows "A123" and
                        // stores "45" as the tag. isParamsOK and the upload use that tag as the
                        // vehicle id.
                        tv.setText(hisItem.split(",")[0]);
                        tv.setTag(hisItem.split(",")[1]);
                    } else if (!TextUtils.isEmpty(id)) {
                        tv.setText(data.getStringExtra(C.RESULT));
                        tv.setTag(id);
                    }

                }

            } else {
                try {
                    // For the camera the file path is rebuilt from imageName, which must still
                    // hold the name set by the latest takePhone call.
                    if (!isSelectedFormLocal) {
                        File file = new File(Environment.getExternalStorageDirectory() + getString(R.string.IMG_ROUTE) + imageName + getString(R.string.JPG_SUFFIX));
                        uri = H.compressUri(mContext, Uri.fromFile(file), true);

                    } else {
                        uri = H.compressUri(mContext, data.getData(), false);
                    }
                    // 保存一下uri 用于删除文件
                    uris.add(uri);

                    // The image is decoded from the compressed file. A null bitmap means it
                    // couldn't be read, and the view keeps its old tag.
                    Bitmap bmp = BitmapFactory.decodeFile(H.getFile(mContext, uri).getPath());
                    String filePath = H.getRealFilePath(mContext, uri);
                    if (bmp != null) {
                        // For example request code 3 with the trailer selected fills
                        // iv_tax_trail_path. The tag is the real file path; a non-null tag is what
                        // isParamsOK takes as "image chosen".
                        imageViewList.get(requestCode).setImageBitmap(bmp);
                        imageViewList.get(requestCode).setTag(filePath);
                    } else {
                        app.popToast(app, "操作出现异常！！");
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    app.popToast(app, "操作出现异常！");
                } catch (IOException e) {
                    e.printStackTrace();
                    app.popToast(app, "文件保存异常！");
                }
            }
        }


    }


    /**
     * Builds the form and wires the two choices made before anything else: the vehicle type radio
     * group and the vehicle picker.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_price);
        initView();
        // Read once here and captured by the vehicle click listener, so later picks use this same
        // map.
        final Map<Integer, CarNode> treeMap = app.getTreeMap();

        // 车辆属性
        RadioGroup rg_attributes = (RadioGroup) findViewById(R.id.rg_attributes);
        rg_attributes.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // 选择车辆属性了 就可以显示下面的布局了
                if (ll_bicycle.getVisibility() !=  View.VISIBLE) {
                    ll_bicycle.setVisibility(View.VISIBLE);
                }
                // 重置数据
                resetParams();

                switch (checkedId) {

                    // Single vehicle: only indices 0 and 1 exist, and the trailer block is hidden.
                    case R.id.rb_bicycle:
                        attributes = 1;
                        ll_trailer.setVisibility(View.GONE);
                        imageViewList.add(iv_invoice_path);
                        imageViewList.add(iv_tax_path);
                        break;
                    // Trailer: all four views are added in the same order as the request codes
                    // used in onClick.
                    case R.id.rb_trailer:
                        attributes = 2;
                        ll_trailer.setVisibility(View.VISIBLE);
                        imageViewList.add(iv_invoice_path);
                        imageViewList.add(iv_tax_path);
                        imageViewList.add(iv_invoice_trail_path);
                        imageViewList.add(iv_tax_trail_path);
                        break;
                }
            }
        });


        // 选择车辆
        tv_vehicle = (TextView) findViewById(R.id.tv_vehicle);
        tv_vehicle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startVehPick(tv_vehicle.getId(), treeMap, C.VEH_PICK);
            }
        });

    }

    /**
     * Clears every image and tag in the current imageViewList and all four amount fields, then
     * empties imageViewList and uris. Callers must add views back afterwards, because the photo
     * results index into the list.
     */
    public void resetParams() {
        for (ImageView image : imageViewList) {
            image.setImageBitmap(null);
            image.setTag(null);
        }
        // 清空文本
        et_invoice_price.setText("");
        et_tax_price.setText("");
        et_invoice_trail_price.setText("");
        et_tax_trail_price.setText("");
        // 清空集合
        imageViewList.clear();
        uris.clear();


    }


    /**
     * Finds the views and creates the lists. mContext, app and imageViewList are set here, so
     * onCreate must call this before it uses app or registers the radio listener.
     */
    private void initView() {
        mContext = this;
        app = App.get();
        imageViewList = new ArrayList<>();
        // 初始化四个图片
        iv_invoice_path = (ImageView) findViewById(R.id.iv_invoice_path);// 购车发票
        iv_invoice_path.setOnClickListener(this);
        iv_tax_path = (ImageView) findViewById(R.id.iv_tax_path);// 购车税发票
        iv_tax_path.setOnClickListener(this);
        iv_invoice_trail_path = (ImageView) findViewById(R.id.iv_invoice_trail_path);// 挂车发票
        iv_invoice_trail_path.setOnClickListener(this);
        iv_tax_trail_path = (ImageView) findViewById(R.id.iv_tax_trail_path);// 挂车税发票
        iv_tax_trail_path.setOnClickListener(this);


        ao_bt_summit = (Button) findViewById(R.id.ao_bt_summit);
        ao_bt_summit.setOnClickListener(this);

        // 车辆金额
        et_invoice_price = (EditText) findViewById(R.id.et_invoice_price);// 购车金额
        et_tax_price = (EditText) findViewById(R.id.et_tax_price);// 购车税金额
        et_invoice_trail_price = (EditText) findViewById(R.id.et_invoice_trail_price);// 挂车金额
        et_tax_trail_price = (EditText) findViewById(R.id.et_tax_trail_price);// 挂车税金额


        // 点击返回
        findViewById(R.id.af_ib_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ll_trailer = (LinearLayout) findViewById(R.id.ll_trailer);
        ll_bicycle = (LinearLayout) findViewById(R.id.ll_bicycle);

        uris = new ArrayList<>();
    }


    /**
     * Opens the vehicle picker for a result. A null or empty map stops early with a notice. resID
     * travels in C.CMD so onActivityResult can find the TextView to fill, and flag tells the
     * picker which mode to use.
     */
    private void startVehPick(int resID, Map<Integer, CarNode> treeCarNode, int flag) {
        if (treeCarNode == null || treeCarNode.size() == 0) {
            app.popNotify(app, "未获取到车辆!", App.ALARM);
            return;
        }
        Intent intent = new Intent(app, ClickActivity.class);
        intent.putExtra(C.FLAG, flag);
        intent.putExtra(C.CMD, resID);
        Bundle bundle = new Bundle();

        intent.putExtra(C.DATAS, bundle);
        // CLEAR_TOP with SINGLE_TOP reuses an existing picker instance instead of stacking another
        // copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, C.REQUEST_CODE_PICK);
    }


    private void showAnim(View child) {
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator animatorTranslateX = ObjectAnimator
                .ofFloat(
                        child,
                        "translationX",
                        new float[]{0, 1, -1, 3, -3, 5, -5, 7, -7, 7, -7, 5, -5, 3, -3, 0});
        ObjectAnimator animatorTranslateY = ObjectAnimator
                .ofFloat(
                        child,
                        "translationY",
                        new float[]{0, -1, -3, -5, -13, 15, -17, -17, -7, -7, -3, 0,
                                5, 10, 17, 0});

        ObjectAnimator animatorRotationX = ObjectAnimator
                .ofFloat(
                        child,
                        "rotationX",
                        new float[]{0, 1, -1, 3, -3, 5, -5, 7, -7, 7, -7, 5, -5, 3, -3, 0});
        ObjectAnimator animatorrotationY = ObjectAnimator
                .ofFloat(
                        child,
                        "rotationY",
                        new float[]{0, 10, -10, 30, -30, 50, -50, 70, -70, 70, -70,
                                50, -50, 30, -30, 0});

        set.play(animatorTranslateX).with(animatorRotationX)
                .with(animatorrotationY);

        set.setDuration(1000);
        set.setInterpolator(new AccelerateInterpolator());
        set.start();
    }

    @Override
    public void onClick(View v) {
        // Submit uploads only when the network is connected and isParamsOK passes. The image ids
        // map to request codes 0 to 3, matching the order of imageViewList.
        switch (v.getId()) {
            case R.id.ao_bt_summit:
                if (H.isNetworkConnected(mContext)) {
                    if (isParamsOK()) {
                        new UploadInvoice().execute();
                    }
                } else {
                    app.popToast(mContext, "请检查网络连接!");
                }

                break;
            case R.id.iv_invoice_path: //购车发票
                showChoosePhoto(0);
                break;
            case R.id.iv_invoice_trail_path: // 挂车购车发票
                showChoosePhoto(2);
                break;

            case R.id.iv_tax_path: //购车税发票
                showChoosePhoto(1);
                break;
            case R.id.iv_tax_trail_path: // 挂车购车税发票
                showChoosePhoto(3);
                break;
        }
    }


    /**
     * Validates in a fixed order and shows a toast for the first missing item only. The vehicle
     * tag is checked first, then the type: type 1 needs two images and two amounts, type 2 needs
     * all four of each, and any other value, such as the starting -1, fails.
     */
    public boolean isParamsOK() {
        if (tv_vehicle.getTag() == null) {
            app.popToast(mContext, "请选择车牌号");
            return false;
        }
        if (attributes == 1) {// 汽车

            if (iv_invoice_path.getTag() == null) {
                app.popToast(mContext, "请选择购车发票");
                return false;
            }

            if (iv_tax_path.getTag() == null) {
                app.popToast(mContext, "请选择购车税发票");
                return false;
            }
            if (TextUtils.isEmpty(et_invoice_price.getText().toString())) {
                app.popToast(mContext, "请填写购车金额");
                return false;
            }

            if (TextUtils.isEmpty(et_tax_price.getText().toString())) {
                app.popToast(mContext, "请填写购车税金额");
                return false;
            }


        } else if (attributes == 2) { // 拖挂车

            if (iv_invoice_path.getTag() == null) {
                app.popToast(mContext, "请选择购车发票");
                return false;
            }

            if (iv_tax_path.getTag() == null) {
                app.popToast(mContext, "请选择购车税发票");
                return false;
            }
            if (iv_invoice_trail_path.getTag() == null) {
                app.popToast(mContext, "请选择车尾购车发票");
                return false;
            }

            if (iv_tax_trail_path.getTag() == null) {
                app.popToast(mContext, "请选择车尾购车税发票");
                return false;
            }

            if (TextUtils.isEmpty(et_invoice_price.getText().toString())) {
                app.popToast(mContext, "请填写购车金额");
                return false;
            }

            if (TextUtils.isEmpty(et_tax_price.getText().toString())) {
                app.popToast(mContext, "请填写购车税金额");
                return false;
            }

            if (TextUtils.isEmpty(et_invoice_trail_price.getText().toString())) {
                app.popToast(mContext, "请填写车尾购车金额");
                return false;
            }

            if (TextUtils.isEmpty(et_tax_trail_price.getText().toString())) {
                app.popToast(mContext, "请填写车尾购车税金额");
                return false;
            }

        } else {
            app.popToast(mContext, "请选择车辆属性");
            return false;
        }
        return true;
    }


    /**
     * Runs the upload off the UI thread. onPreExecute shows a modal progress bar, doInBackground
     * builds and sends the multipart request and reports progress, and onPostExecute closes the
     * dialog and, on C.SUCCESS_MSG only, deletes the compressed files and finishes.
     */
    class UploadInvoice extends AsyncTask<String, Integer, String> {

        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(mContext);
            dialog.setIcon(R.drawable.logo);
            dialog.setTitle("上传中...");
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Not cancellable, so the form can't be changed while the background thread reads its
            // views and tags.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            // One message is obtained for the run. Each handled path sets its text and sends it
            // once, and app.msgHandler shows it to the user.
            Message message = app.msgHandler.obtainMessage();
            HttpClient httpClient = new DefaultHttpClient();
            httpClient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION,
                    HttpVersion.HTTP_1_1);
            // Connect timeout in milliseconds; it limits only how long the connection may take to
            // open.
            httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5000);

            // The endpoint is the user's http address up to, not including, its last slash, plus
            // "/page/UploadVehiclePrice.aspx"; for example "x/y/z.aspx" becomes
            // "x/y/page/UploadVehiclePrice.aspx".
            HttpPost httpPost = new HttpPost(app.getUser_2().getHttp_address().substring(0, app
                    .getUser_2().getHttp_address().lastIndexOf("/")) + "/page/UploadVehiclePrice.aspx");
            MultipartEntity mulentity = new MultipartEntity(
                    HttpMultipartMode.BROWSER_COMPATIBLE, null, null);
            try {
                // The login fields server, userid and session are sent with every upload, all as
                // UTF-8 text parts.
                mulentity.addPart("server", new StringBody(app.getUser_2().getServer_ip(), Charset.forName("utf-8")));
                mulentity.addPart("userid", new StringBody(app.getUser_2().getUser_id() + "", Charset.forName("utf-8")));
                mulentity.addPart("session", new StringBody(app.getUser_2().getSession_id(), Charset.forName("utf-8")));

                // vehicle_type is the attributes value and vehicle_id is the tag that the vehicle
                // picker result stored.
                mulentity.addPart("vehicle_type", new StringBody(attributes + " ", Charset.forName("utf-8")));
                mulentity.addPart("vehicle_id", new StringBody(tv_vehicle.getTag() + " ", Charset.forName("utf-8")));


                // 购车金额信息
                FileBody fileBody_invoice_path = new FileBody(new File((String) iv_invoice_path.getTag()));
                L.e("第1张图片大小:", (new File((String) iv_invoice_path.getTag()).length() / 8 / 1024) + "MB");
                FileBody fileBody_tax_path = new FileBody(new File((String) iv_tax_path.getTag()));
                L.e("第2张图片大小:", (new File((String) iv_tax_path.getTag()).length() / 8 / 1024) + "MB");


                mulentity.addPart("invoice_path", fileBody_invoice_path);
                mulentity.addPart("tax_path", fileBody_tax_path);
                mulentity.addPart("invoice", new StringBody(et_invoice_price.getText().toString(), Charset.forName("utf-8")));// 将金额传过去
                mulentity.addPart("tax", new StringBody(et_tax_price.getText().toString(), Charset.forName("utf-8")));

                // Trailer parts are added only for type 2, matching the extra checks in
                // isParamsOK.
                if (attributes == 2) { // 拖挂车

                    // 挂车购车金额信息
                    FileBody fileBody_invoice_trail_path = new FileBody(new File((String) iv_invoice_trail_path.getTag()));
                    L.e("第3张图片大小:", (new File((String) iv_invoice_trail_path.getTag()).length() / 8 / 1024) + "MB");
                    FileBody fileBody_tax_trail_path = new FileBody(new File((String) iv_tax_trail_path.getTag()));
                    L.e("第4张图片大小:", (new File((String) iv_tax_trail_path.getTag()).length() / 8 / 1024) + "MB");
                    mulentity.addPart("invoice_trail_path", fileBody_invoice_trail_path);
                    mulentity.addPart("tax_trail_path", fileBody_tax_trail_path);
                    mulentity.addPart("invoice_trail", new StringBody(et_invoice_trail_price.getText().toString(), Charset.forName("utf-8")));// 将金额传过去
                    mulentity.addPart("tax_trail", new StringBody(et_tax_trail_price.getText().toString(), Charset.forName("utf-8")));

                }


            } catch (IOException e) {
                e.printStackTrace();
                message.obj = "文件传输错误！" + e.getMessage();
                app.msgHandler.sendMessage(message);
                httpClient.getConnectionManager().shutdown();
                return C.FAIL_MSG;
            }

            // Wraps the entity so the bytes written are reported. For example 512 bytes sent of
            // 2048 gives 512 * 100 / 2048 = 25, which is published to the dialog.
            ProgressUploadHttpClient uploadEntity = new ProgressUploadHttpClient(mulentity, new ProgressUploadHttpClient.ProgressListener() {
                @Override
                public void onPrepare() {
                }

                @Override
                public void onUpdate(long len, long transferedBytes) {
                    progress = (int) (transferedBytes * 100 / len);
                    publishProgress(progress);
                }

                @Override
                public void onSuccess(String response, String message) {

                }
            });
            httpPost.setEntity(uploadEntity);

            String requestResult;
            try {
                HttpResponse response = httpClient.execute(httpPost);
                // Any status other than 200 counts as failure, and the code is shown to the user.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity()
                            .getContent()));
                    StringBuilder sb = new StringBuilder();
                    String s = null;
                    // The body is read line by line and joined without line breaks before JSON
                    // parsing.
                    while ((s = reader.readLine()) != null) {
                        sb.append(s);
                    }
                    String s_object = sb.toString();
                    L.e("车辆价格发票", s_object);
                    JSONObject jsonObject = new JSONObject(s_object);
                    // The C.RESULT field is parsed as an integer and compared with C.SUCCESS. On
                    // any other value the server's C.ITEMS text becomes the message.
                    if (Integer.parseInt(jsonObject.getString(C.RESULT)) == C.SUCCESS) {
                        message.obj = "上传成功!";
                        app.msgHandler.sendMessage(message);
                        requestResult = C.SUCCESS_MSG;
                    } else {
                        message.obj = jsonObject.getString(C.ITEMS);
                        app.msgHandler.sendMessage(message);
                        requestResult = C.FAIL_MSG;
                    }


                } else {
                    message.obj = "返回码:" + response.getStatusLine().getStatusCode();
                    app.msgHandler.sendMessage(message);
                    requestResult = C.FAIL_MSG;
                }
            } catch (IOException e) {
                e.printStackTrace();
                message.obj = "文件传输错误:" + e.getMessage();
                app.msgHandler.sendMessage(message);
                requestResult = C.FAIL_MSG;
            } catch (JSONException e) {
                e.printStackTrace();

                message.obj = "返回格式出错:" + e.getMessage();
                app.msgHandler.sendMessage(message);
                requestResult = C.FAIL_MSG;
            } finally {
                // Shutting down the connection manager runs whatever the outcome of execute,
                // releasing the connection.
                httpClient.getConnectionManager().shutdown();
            }
            return requestResult;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // values[0] is the 0 to 100 percentage computed in onUpdate.
            dialog.setProgress(values[0]);

        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            dialog.dismiss();

            // On failure only the dialog closes, so the inputs and images stay for another try.
            if (s.equals(C.SUCCESS_MSG)) { // 成功
                for (Uri uri : uris) {
                    // The files removed are the compressed copies tracked in uris. A media-scan
                    // broadcast is sent for each path even after deletion, so the gallery drops
                    // the entry.
                    File file = H.getFile(mContext, uri);
                    if (file.exists()) {
                        file.delete();
                    }
                    // 使系统主动扫描更改后的目录进行更新
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    intent.setData(Uri.fromFile(file));
                    sendBroadcast(intent);
                }
                finish();


            }
        }
    }

    private void deleteFile(boolean isSingle, int position) {


    }

    /**
     * 选择拍照或者相册
     */
    private void showChoosePhoto(final int typeID) {
        getLayoutInflater();
        final View view = LayoutInflater.from(mContext).inflate(R.layout.dialoge_edittext, null);
        // The inflated content view is hidden, so the dialog shows only its title and the two
        // buttons.
        view.setVisibility(View.GONE);
        EditableDialog.Builder builder = new EditableDialog.Builder();
        builder.setContentView(view)
                .setTitle("关联图片:").setTitleGravity(Gravity.CENTER_HORIZONTAL).setCancellable(true).setPositiveButton("拍照", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The flag must be set before the intent starts, because onActivityResult reads it
                // to choose its branch.
                isSelectedFormLocal = false;
                takePhone(typeID);
                dialog.dismiss();
            }
        }).setNegativeButton("选取", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                isSelectedFormLocal = true;
                // 选择图片
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                // The image index typeID is the request code, so the result lands on the same
                // image view.
                startActivityForResult(intent, typeID);
                dialog.dismiss();
            }
        }).create(mContext).show();
    }

    /**
     * 弹出拍照的意图
     * 图片的输出路径可以配置   Uri
     */
    private void takePhone(int typeID) {
        // Without mounted external storage no intent is started and only a toast is shown.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // A fresh timestamp name is made for each shot; onActivityResult rebuilds the path
            // from it.
            imageName = new SimpleDateFormat(C.TIME_FORMAT).format(new Date());
            int currentapiVersion = Build.VERSION.SDK_INT;
            File dir = new File(Environment.getExternalStorageDirectory() + getString(R.string.IMG_ROUTE));
            if (!dir.exists()) {
                // The output folder is created first so the camera app has a place to write the
                // file.
                dir.mkdirs();
            }
            File f = new File(dir, imageName + getString(R.string.JPG_SUFFIX));
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);


            // Below API 23 a file uri is passed directly. From 23 on, a MediaStore row pointing at
            // the same path is inserted and its content uri is passed, so the camera writes to the
            // path onActivityResult expects.
            if (currentapiVersion < 23) {
                /**
                 *  uri 获取路径
                 */
                Uri uri = Uri.fromFile(f);
                intent.putExtra(MediaStore.EXTRA_OUTPUT,
                        uri);
            } else {

                /**
                 *  uri 获取路径
                 */
                ContentValues contentValues = new ContentValues(1);
                contentValues.put(MediaStore.Images.Media.DATA, f.getAbsolutePath());
                Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);


            }


            startActivityForResult(intent, typeID);


        } else {
            app.popToast(app, "请确认已经插入SD卡");
        }
    }


}
