/*
 * Lets the user add a logistics vehicle or update an existing one: the driver, carrier, vehicle
 * length and a photo of the registration document are sent to the server. A vehicle is chosen
 * either by typing a plate, which is looked up in the application's vehicle tree, or by picking it
 * in ClickActivity; selectCarMsg then fills the form and stores the vehicle id as the tag of
 * et_vehicle. On submit, an empty tag means the vehicle is created first through AddVehTask, whose
 * success stores the new id and calls updateData. updateData uploads the form with the photo, and
 * on success RequestCarNodeTask reloads the vehicle tree. That reload posts UPDATECAR to
 * ctrHandler, which closes the screen.
 */
package com.cymeto.gps_dispatch.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cymeto.gps_dispatch.App;
import com.cymeto.gps_dispatch.L;
import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.bean.CarNode;
import com.cymeto.gps_dispatch.util.CarNodeUtil;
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every click handled here is routed through onClick by view id: the length picker, the photo,
 * submit and the vehicle search button.
 */
public class NetworkVehicleMaintenanceActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "NetworkVehicleMaintenan";
    private static final int ADDCAR = 1;
    /**
     * Message code that RequestCarNodeTask posts to ctrHandler after the vehicle tree has been
     * reloaded.
     */
    private static final int UPDATECAR = 2;
    private static final int CARNAMENULL = 0;
    /**
     * Reference to this activity, set in initView; it is used as the context for dialogs, toasts
     * and file helpers inside listeners and tasks.
     */
    private NetworkVehicleMaintenanceActivity activity;
    private App app;
    private Button btn_submit;
    private TextView tv_vehicle_length;
    private EditText et_carrier;
    private EditText et_driver_phone;
    private EditText et_driver_name;
    private ImageView iv_picture;
    private String pic_name;
    private EditText et_vehicle;
    private EditableDialog.Builder builder;
    private EditableDialog addDialog;
    /**
     * Vehicles keyed by numeric id; the values are searched by plate code and looked up by id in
     * selectCarMsg and onActivityResult.
     */
    private Map<Integer, CarNode> carNodeMap;

    /**
     * True when the photo comes from the gallery and false when it comes from the camera;
     * onActivityResult uses it to choose how to locate and compress the image.
     */
    private boolean isSelected;
    /**
     * Timestamp-based base name of the camera photo; onActivityResult rebuilds the file path from
     * it.
     */
    private String imageName;
    /**
     * Compressed image that updateData uploads; it is set and cleared together with the tag of
     * iv_picture, whose presence checkParams requires.
     */
    private Uri upload_uri;
    /**
     * Vehicle lengths in metres offered in the picker; the last entry opens a dialog for typing a
     * length by hand.
     */
    private String[] VEH_LENGTHS = {"6.8","7.6","8.6","9.6","12.5","13","14.5","15","16","16.5","17.5","其他"};

    /**
     * Form values copied by checkParams right before a submit and read by updateData.
     */
    private String vehicle_length;
    private String carrier;
    private String driver_name;
    private String driver_phone;
    private  int progress;
    private ProgressDialog progressDialog;
    private String selectedVehicle;
    private Button btn_seek;
    private WaveLoadingView www;

    /**
     * Handler holding only a weak reference to the activity through NoLeakHandler; it also
     * schedules the delayed refocus of the plate field.
     */
    private final MyHandler ctrHandler = new MyHandler(this);


    private static class MyHandler extends NoLeakHandler<NetworkVehicleMaintenanceActivity> {
        MyHandler(NetworkVehicleMaintenanceActivity activity) {
            super(activity);
        }

        @Override
        protected void handleMsg(NetworkVehicleMaintenanceActivity ref, Message msg) {
            switch (msg.what) {
                case UPDATECAR:
                    ref.activity.runOnUiThread(() -> {
                        ref.btn_submit.setEnabled(true);
                        // msg.obj is the boxed result code from RequestCarNodeTask, which sends
                        // this message only when that code is C.SUCCESS, so on that path the
                        // activity finishes.
                        if( (int) msg.obj == C.SUCCESS) {
                            ref.finish();
                        }
                    });
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_vehicle_maintenance);
        carNodeMap = new HashMap<>();
        // initView replaces carNodeMap with app.getTreeMap(), so lookups use the application's
        // shared vehicle tree rather than the empty map created above.
        initView();
        findViewById(R.id.af_ib_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // When the plate field loses focus, the typed plate is matched against the known vehicles
        // so the form can be filled or cleared.
        et_vehicle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Normalizes the input: " ab 12 " is trimmed, its inner spaces are removed and
                    // it is upper-cased to "AB12" before the format check and the match.
                    final String c_name = et_vehicle.getText().toString().trim().replaceAll(" ", "").toUpperCase();
                    if (H.isVehNum(c_name)) {
                        CarNode carNode = null;
                        boolean isHave = false;
                        // Linear search by plate code; the first vehicle whose code equals the
                        // normalized text wins.
                        for (CarNode c : carNodeMap.values()) {
                            if (c.getVehicle_code().equals(c_name)) {
                                carNode = c;
                                isHave = true;
                                break;
                            }
                        }
                        if (!isHave) {
                            // No known vehicle has this plate, so the form and the id tag are
                            // cleared and a submit will go through AddVehTask.
                            selectCarMsg(null);
                            return;
                        } else {
                            selectCarMsg(String.valueOf(carNode.getId()));
                        }
                    } else {
                        app.popToast(NetworkVehicleMaintenanceActivity.this, "请检查车牌号格式!");
                        // Refocusing is delayed 100 ms so it runs after the current focus change
                        // has finished; the user is sent back to fix the plate.
                        ctrHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                et_vehicle.requestFocus();
                            }
                        }, 100);
                    }
                }
            }
        });
    }

    /**
     * Binds the views and listeners and loads the vehicle tree; it must run before the listeners
     * in onCreate, which use et_vehicle and app.
     */
    private void initView() {
        activity = this;
        app = App.get();
        et_vehicle = findViewById(R.id.et_vehicle);
        tv_vehicle_length = findViewById(R.id.tv_vehicle_length);
        tv_vehicle_length.setOnClickListener(this);
        et_carrier = findViewById(R.id.et_carrier);
        et_driver_name = findViewById(R.id.et_driver_name);
        et_driver_phone = findViewById(R.id.et_driver_phone);
        iv_picture = findViewById(R.id.iv_picture);
        iv_picture.setOnClickListener(this);
        btn_submit = findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(this);
        btn_seek = findViewById(R.id.btn_seek);
        btn_seek.setOnClickListener(this);
        carNodeMap = app.getTreeMap();
    }

    /**
     * Opens ClickActivity to pick a vehicle only if the tree has entries. resID goes as the CMD
     * extra and comes back in the result, so onActivityResult knows which view to fill.
     */
    private void startVehPick(int resID, Map<Integer, CarNode> treeCarNode, int flag) {
        if (treeCarNode != null && treeCarNode.size() != 0) {
            Intent intent = new Intent(app, ClickActivity.class);
            intent.putExtra(C.FLAG, flag);
            intent.putExtra(C.CMD, resID);
            //物流车
            intent.putExtra("isLogistics",true);
            Bundle bundle = new Bundle();
            intent.putExtra(C.DATAS, bundle);
            // CLEAR_TOP with SINGLE_TOP reuses a running ClickActivity instead of stacking a new
            // copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivityForResult(intent, C.REQUEST_CODE_PICK);
        } else {
            app.popNotify(app, "未获取到车辆信息!", App.ALARM);
        }
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.btn_seek:
                startVehPick(et_vehicle.getId(), carNodeMap, C.VEH_PICK);
                break;
            case R.id.btn_submit:
                //添加或更新车辆信息
                String cname = et_vehicle.getText().toString();
                if (H.isVehNum(cname)) {
                    if (checkParams()) {
                        // The tag holds the vehicle id set by selectCarMsg or AddVehTask; empty
                        // means the vehicle is unknown and must be added before the update.
                        if(TextUtils.isEmpty((CharSequence) et_vehicle.getTag())){
                            uploadAndUpdate(cname,true);
                        }else {
                            uploadAndUpdate(cname,false);
                        }
                    }
                } else {
                        app.popToast(activity, "请检查车牌号格式!");
                    }
                break;
            case R.id.iv_picture:
                //选择或是拍照
                new EditableDialog.Builder()
                        .setTitle("行驶证")
                        .setTitleGravity(Gravity.CENTER)
                        .setTitleTextColor(ContextCompat.getColor(activity, R.color.colorRedAccent))
                        .setPositiveButton("拍照", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Camera path: the photo is written to a file named after the
                                // current time, formatted as yyyyMMddHHmmss, so onActivityResult
                                // can find it again.
                                isSelected = false;
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                                imageName = simpleDateFormat.format(new Date());
                                takePhone(imageName);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("选取", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                isSelected = true;
                                // Gallery path: the chosen image comes back as a content Uri in
                                // the result data.
                                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                startActivityForResult(intent, C.REQUEST_CODE_DATA);
                                dialog.dismiss();
                            }
                        })
                        .create(activity).show();
                break;
            case R.id.tv_vehicle_length:
                //选择车长
                final View customView = getLayoutInflater().inflate(R.layout.activity_login_server, null, false);
                customView.setBackground(ContextCompat.getDrawable(app,R.drawable.edit_bg));
                final ListView listView = customView.findViewById(R.id.server_item);
                ArrayAdapter  vlAdapter = new ArrayAdapter<String>(app,R.layout.item,R.id.i_info,VEH_LENGTHS);
                vlAdapter.setDropDownViewResource(R.layout.item);
                listView.setAdapter(vlAdapter);
                listView.setBackground(null);
                final EditableDialog dia = new EditableDialog.Builder()
                        .setTitle("  车长(米):手动填写则选其他")
                        .setContentView(customView)
                        .create(activity);
                final String finalHint = "请输入车长";
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The last position is the "other" entry, which opens a second dialog for
                        // a manual length instead of using the list value.
                        if (position == VEH_LENGTHS.length - 1) {
                            getLayoutInflater();
                            View v = LayoutInflater.from(activity).inflate(R.layout.dialoge_edittext, null, false);
                            EditText vlen = v.findViewById(R.id.dialoge_et_selfcode);
                            v.findViewById(R.id.tv_drv).setVisibility(View.GONE);
                            v.findViewById(R.id.ll_psw).setVisibility(View.GONE);
                            vlen.setHint(finalHint + "...");
                            // Phone input type gives a numeric keypad for typing the length.
                            vlen.setInputType(InputType.TYPE_CLASS_PHONE);
                            new EditableDialog.Builder()
                                    .setTitle(finalHint)
                                    .setContentView(v)
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            String s = vlen.getText().toString().trim();
                                            if (!TextUtils.isEmpty(s)) {
                                                // The length is shown with a leading space, and
                                                // checkParams later copies the text as it stands, so
                                                // the space is part of the value sent.
                                                tv_vehicle_length.setText((" " + s));
                                                dialog.dismiss();
                                            } else {
                                                app.popToast(app, "请输入车长!");
                                            }
                                        }
                                    })
                                    .create(activity)
                                    .show();
                            // The keyboard is opened after 200 ms so the dialog is already on
                            // screen when its field asks for input.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    H.openInputMethod(activity, vlen);
                                }
                            }, 200);
                        } else {
                            tv_vehicle_length.setText((" " + VEH_LENGTHS[position]));
                        }
                        // Closes the list dialog for both a list value and the manual-entry case.
                        dia.dismiss();
                    }
                });
                dia.show();
                break;
        }
    }

    /**
     * A new vehicle is created first, and AddVehTask calls updateData itself once the server
     * accepts it; a known vehicle is updated straight away.
     */
    private void uploadAndUpdate(String vehNumber,boolean isAddVeh){
        if(isAddVeh){
            new AddVehTask(vehNumber).execute();
        }else{
            updateData();
        }
    }

    /**
     * Sends the form and the compressed photo as one upload for the vehicle whose id is in the tag
     * of et_vehicle; it runs only if the image file still exists.
     */
    private void updateData() {
        File f = H.getFile(activity, upload_uri);
        if (f != null && f.isFile()) {
            Map<String, String> map = new HashMap<>();
            // The vehicle id travels in the "userid" field; string concatenation turns a missing
            // tag into the text "null".
            map.put("userid",""+ et_vehicle.getTag());
            map.put("server",""+ app.getUser_2().getServer_ip());
            map.put("session",""+ app.getUser_2().getSession_id());
            map.put("vehLength", vehicle_length);
            map.put("vehCompany", carrier);
            map.put("driverName", "");
            // Name and phone are joined as "name:phone", the format selectCarMsg splits when it
            // reads the vehicle back; driverName itself is sent empty.
            map.put("driver_tel", driver_name+":"+driver_phone);

            // The handler address comes from the user's HTTP address cut at its last '/', so
            // "a/b/c" becomes "a/b/page/UpdateVehInfoHandler.aspx".
            new UploadImgUtil(app.getUser_2().getHttp_address().substring(0, app.getUser_2().getHttp_address().lastIndexOf("/")) + "/page/UpdateVehInfoHandler.aspx",
                    map, f, new ProgressUploadHttpClient.ProgressListener() {
                @Override
                public void onUpdate(long current, long total) {
                    //进度更新
                }

                @Override
                public void onPrepare() {
                    startLoading("上传数据中...");
                    //上传启动
                }

                @Override
                public void onSuccess(String result, String response) {
                    stopLoading();
                    int resultCode = 0;
                    String item = "";
                    // result is the transport outcome; only SUCCESS_MSG carries a JSON body with
                    // the server's result code and message.
                    if (result.equals(C.SUCCESS_MSG)) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            resultCode = jsonObject.getInt(C.RESULT);
                            item = jsonObject.getString(C.ITEMS);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The uploaded image file is deleted whenever the server answered,
                        // whatever its result code.
                        H.deleteFile(activity, null, upload_uri);
                        if (resultCode == C.SUCCESS) {
                            app.popToast(app, item);
                        } else {
                            app.popToast(app, item);
                            // On a rejected update the photo is cleared, so checkParams will ask
                            // for a new one before the next submit.
                            iv_picture.setImageBitmap(null);
                            iv_picture.setTag(null);
                        }
                    } else if (result.equals(C.FAIL_MSG)) {
                        app.popToast(app, "物流车信息上传失败!!");
                    } else {
                        app.popToast(app, "物流车信息上传出错:" + "\n" + result);
                    }
                    // The local vehicle tree is reloaded only after a successful update; that
                    // reload is what finally closes the screen.
                    if (resultCode == C.SUCCESS) {
                        new RequestCarNodeTask().execute(new String[]{});
                    }
                }
            }).execute();
        } else {
            app.popNotify(app, "未发现文件:"+upload_uri.toString(), App.NOTIFY);
        }
    }

    /**
     * Starts the camera with an output Uri built for the file; if external storage is not mounted,
     * nothing is started and no result arrives.
     */
    private void takePhone(String imageName) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File dir = new File(Environment.getExternalStorageDirectory() + this.getString(R.string.IMG_ROUTE));
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File f = new File(dir, imageName + getString(R.string.JPG_SUFFIX));
            Uri uri = H.getUriByFile(f, activity);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // With EXTRA_OUTPUT, the camera writes the full image to the file and does not return
            // it in the intent.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            startActivityForResult(intent, C.REQUEST_CODE_CAMERA);
        }

    }

    /**
     * Checks the network, then each field in this order, showing a toast for the first missing
     * value; the fields are copied into members as a side effect.
     */
    private boolean checkParams() {
        if (!H.isNetworkConnected(activity)) {
            app.popToast(activity, "请检查网络连接...");
            return false;
        } else {
            vehicle_length = tv_vehicle_length.getText().toString();
            carrier = et_carrier.getText().toString();
            driver_name = et_driver_name.getText().toString();
            driver_phone = et_driver_phone.getText().toString();
            if (TextUtils.isEmpty(carrier)) {
                app.popToast(activity, "请输入承运商");
                return false;
            } else if (TextUtils.isEmpty(driver_name)) {
                app.popToast(activity, "请输入司机姓名");
                return false;
            } else if (TextUtils.isEmpty(driver_phone)) {
                app.popToast(activity, "请输入联系方式");
                return false;
            } else if (TextUtils.isEmpty(vehicle_length)) {
                app.popToast(activity, "请选择车长");
                return false;
            } else if (iv_picture.getTag() == null) {
                app.popToast(activity, "请选择或拍摄行驶证照片");
                return false;
            }
        }
        return true;
    }

    /**
     * Handles two kinds of results: a vehicle picked in ClickActivity, and any other OK result,
     * which is treated as a photo from the camera or the gallery.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == C.REQUEST_CODE_PICK) {
                // A missing CMD extra gives -1, meaning the picker returned no target view.
                int resID = data.getIntExtra(C.CMD, -1);
                if (resID == -1) {
                    app.popNotify(app, "返回出现异常!", App.ALARM);
                } else {
                    String hisItem = data.getStringExtra(C.RESULT_EXTRA);
                    String id = data.getStringExtra(C.ID);
                    // resID is the id passed to startVehPick, so this is the plate field, which
                    // receives the plate text and the id tag.
                    TextView tv = findViewById(resID);
                    if (!TextUtils.isEmpty(hisItem)) {
                        // hisItem is "self code,id", for example "AB12,17" gives the plate of
                        // vehicle 17 and tag "17". Text without a comma throws at index 1.
                        selectedVehicle = carNodeMap.get(Integer.parseInt(hisItem.split(",")[1])).getVehicle_code();
                        tv.setText(selectedVehicle);
                        id = hisItem.split(",")[1];
                        tv.setTag(id);
                        selectCarMsg(id);
                    } else if (!TextUtils.isEmpty(id)) {
                        selectedVehicle = carNodeMap.get(Integer.parseInt(id)).getVehicle_code();
                        tv.setText(selectedVehicle);
                        tv.setTag(id);
                        selectCarMsg(id);
                    }
                    // Moves the cursor to the end of the plate text that was just filled in.
                    et_vehicle.setSelection(et_vehicle.getText().toString().trim().length());
                }
            } else {
                try {
                    // Camera photos are read from the file named with imageName, and gallery
                    // photos from the returned Uri; both are compressed into upload_uri.
                    if (!isSelected) {
                        /*相机拍摄所获取的图片进行文件压缩*/
                        File file = new File(Environment.getExternalStorageDirectory() + getString(R.string.IMG_ROUTE) + imageName + getString(R.string.JPG_SUFFIX));
                        upload_uri = H.compressUri(activity, Uri.fromFile(file), true);
                    } else {
                        upload_uri = H.compressUri(activity, data.getData(), false);
                    }
                    // Decoding checks that the compressed file is a real image; a null bitmap is
                    // treated as a failure below.
                    Bitmap bmp = BitmapFactory.decodeFile(H.getFile(activity, upload_uri).getPath());
                    String filePath = H.getRealFilePath(activity, upload_uri);
                    if (bmp != null) {
                        iv_picture.setImageBitmap(bmp);
                        // The tag stores the real file path, which also marks the photo as present
                        // for checkParams.
                        iv_picture.setTag(filePath);
                        L.e("物流车文件大小:",""+new File(filePath).length());
                    } else {
                        // On a decode failure, the picture, its tag and upload_uri are cleared
                        // together, so a submit cannot go ahead with a broken image.
                        iv_picture.setImageBitmap(null);
                        iv_picture.setTag(null);
                        upload_uri = null;
                        app.popToast(app, "操作出现异常！！");
                    }
                } catch (IOException e) {
                    iv_picture.setImageBitmap(null);
                    iv_picture.setTag(null);
                    upload_uri = null;
                    e.printStackTrace();
                    app.popToast(app, "文件保存异常！！");
                }
            }
        }
    }

    /**
     * Fills the form from the vehicle with this id and stores the id in the tag of et_vehicle; a
     * null id clears every field and the tag, marking the vehicle as new.
     */
    private void selectCarMsg(String id){
        if(id!= null) {
            et_vehicle.setTag(id);
            // id must be the decimal text of a key in carNodeMap; the lookup result is used
            // without a null check.
            CarNode carNode = carNodeMap.get(Integer.parseInt(id));
            //车长
            String vLen = carNode.getVehlen();
            // A blank length or "0" is shown as an empty field, so checkParams will ask for a
            // length.
            if (!TextUtils.isEmpty(vLen) && !TextUtils.isEmpty(vLen.trim()) && !vLen.equals("0")) {
                tv_vehicle_length.setText(vLen);
            } else {
                tv_vehicle_length.setText("");
            }
            //承运商
            vLen = carNode.getOwnername();
            if (!TextUtils.isEmpty(vLen) && !TextUtils.isEmpty(vLen.trim())) {
                et_carrier.setText(vLen);
            } else {
                et_carrier.setText("");
            }
            //司机姓名+电话
            String telePhone = carNode.getTelephone();
            if (!TextUtils.isEmpty(telePhone)) {
                // Without ':', the text is split at its first digit: "Li5551234" gives name "Li"
                // and phone "5551234", and a leading digit gives an empty name.
                if(!telePhone.contains(":")){
                    int numberIndex = -1;
                    for (int i = 0; i < telePhone.length();i++){
                        if(Character.isDigit(telePhone.charAt(i))){
                            numberIndex = i;
                            break;
                        }
                    }
                    // Text with no digit cannot be split; a toast shows it and the name and phone
                    // fields keep their previous text.
                    if(numberIndex != -1){
                        et_driver_name.setText(telePhone.substring(0,numberIndex));
                        et_driver_phone.setText(telePhone.substring(numberIndex,telePhone.length()));
                    }else{
                        app.popToast(activity,"获取司机姓名，联系方式失败："+telePhone);
                    }
                }else {
                    // With ':', the text is "name:phone". A value like "name:" keeps an empty
                    // phone part. Any part containing "null" is shown empty.
                    String d_name = telePhone.split(":", -1)[0];
                    String d_phone = telePhone.split(":", -1)[1];
                    et_driver_name.setText(d_name.contains("null") ? null : d_name);
                    et_driver_phone.setText(d_phone.contains("null") ? null : d_phone);
                }
            } else {
                et_driver_name.setText("");
                et_driver_phone.setText("");
            }
        }else{
            et_vehicle.setTag(null);
            et_driver_name.setText("");
            et_driver_phone.setText("");
            tv_vehicle_length.setText("");
            et_carrier.setText("");
        }
    }

    /**
     * Writes the bitmap as JPEG at quality 100 to the path of the Uri and asks the media scanner
     * to index it. Returns the file path, or null if writing throws.
     */
    public  String saveBitmap(Bitmap bitmap, Uri uri) {
        File file = new File(uri.getPath());
        FileOutputStream out;
        try {
            // 压缩图片为JPG格式
            out = new FileOutputStream(file);
            // The stream is flushed and closed only when compression reports success.
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                out.flush();
                out.close();
            }
            //图库更新修改图片
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(uri);
            activity.sendBroadcast(intent);
            return file.getPath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * One progress dialog is created lazily and reused; each call only changes its title before
     * showing it, and it cannot be cancelled by the user.
     */
    private void startLoading(String str){
        if(progressDialog == null){
            progressDialog = new ProgressDialog(activity,android.R.style.Theme_Material_Light_Dialog_Alert);
            progressDialog.setCancelable(false);
            progressDialog.setIcon(R.drawable.logo);
        }
        progressDialog.setTitle(str);
        progressDialog.show();
    }
    private void stopLoading(){
        // Dismisses only a dialog that exists and is showing, so it is harmless to call when
        // nothing is loading.
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    /**
     * 获取服务器返回的车辆信息
     */
    public class RequestCarNodeTask extends AsyncTask<String, Integer, String> {
        /**
         * Raw compressed reply, written in the background and decoded in onPostExecute on the UI
         * thread.
         */
        private byte[] result;
        /**
         * Message toasted when the task ends; a failed request sets it in doInBackground.
         */
        private String msg;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            startLoading("正在更新本地数据");
        }

        @Override
        protected String doInBackground(String[] params) {
            byte[] msgBuffer;
            try {
                // Builds the tree request for the current user and posts it to the user's HTTP
                // address.
                String msgStr = HttpRequestUtils.requestMsg(app.getUser_2(), C.REQUEST_TREE);
                msgBuffer = HttpRequestUtils.httpRequest(msgStr, app.getUser_2().getHttp_address());

                result = msgBuffer;
            } catch (Exception e) {
                msg = "服务器请求出错:" + e.getMessage();
                // Any exception becomes FAIL_MSG, so onPostExecute skips parsing and toasts the
                // error text set here.
                return C.FAIL_MSG;
            }
            return C.SUCCESS_MSG;
        }

        @Override
        protected void onPostExecute(String param) {
            super.onPostExecute(param);
            if (C.SUCCESS_MSG.equals(param)) {
                try {
                    // The reply is BZip2-compressed JSON whose CONTENT object holds the result
                    // code and the vehicle tree.
                    byte[] object = BZip2Utils.decompress(result);
                    JSONObject jsonObj = new JSONObject(new String(object));
                    JSONObject context = jsonObj.getJSONObject(C.CONTENT);
                    int resultCode = context.getInt(C.RESULT);
                    if (resultCode == C.SUCCESS) {
                        // CarNodeUtil.treeParse receives the app and the parsed content so the
                        // shared vehicle tree is refreshed.
                        CarNodeUtil.treeParse(app, context);
                        msg = "更新本地数据成功!";
                        // The result code goes as msg.obj; MyHandler finishes the activity when it
                        // equals C.SUCCESS.
                        ctrHandler.sendMessage(ctrHandler.obtainMessage(UPDATECAR, resultCode));
                    } else if (resultCode == C.USER_FAULT) {
                        // Other result codes only produce a message, so the activity stays open.
                        msg = "查无数据...";
                    } else if (resultCode == C.SERVER_FAULT) {
                        msg = "服务器内部错误...";
                    }
                } catch (Exception e) {
                    msg = "数据解压出错" + e.getMessage();
                    L.i(C.FAIL_MSG, e.getMessage());
                }
            }
            app.popToast(activity, msg);
            stopLoading();
        }
    }

    /**
     * Creates a vehicle on the server from the plate and then, once it succeeds, runs updateData
     * for the new id.
     */
    class AddVehTask extends AsyncTask<String, Integer, String> {
        /**
         * Request fields: the plate is used for both vehcode and vehnumber, and the terminal type
         * and group come from the user; the rest are fixed values.
         */
        private Map<String, String> params = new HashMap<>();
        String msg = "";

        public AddVehTask(String c_name) {
            params.put("vehid", "0");
            params.put("vehcode", c_name);
            params.put("vehnumber", c_name);
            params.put("simcode", "0");
            params.put("termno", "-1");
            params.put("termtype", "" + app.getUser_2().getTerm_type());
            params.put("makeno", "0");
            params.put("vedioid", "0");
            params.put("vehgroupid", String.valueOf(app.getUser_2().getGroupid()));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            startLoading("正在添加车辆...");
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                byte[] results;
                // This msg is a local request string that hides the field of the same name only
                // inside the try block.
                String msg = HttpRequestUtils.addVeh(app.getUser_2(), params);
                results = HttpRequestUtils.httpRequest(msg, app.getUser_2().getHttp_address());
                results = BZip2Utils.decompress(results);
                return new String(results);
            } catch (Exception e) {
                L.i(C.LOG_FLAG, e.getMessage());
                // Here msg is the field again, so a failed request toasts "请求添加失败" because
                // onPostExecute skips parsing for FAIL_MSG.
                msg = "请求添加失败";
                return C.FAIL_MSG;
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            int resultCode = -1;
            // Only a decompressed reply is parsed; resultCode stays -1 unless the server reports
            // success.
            if (s != null && !C.FAIL_MSG.equals(s)) {
                try {
                    JSONObject jsonObj = new JSONObject(s);
                    JSONObject content = jsonObj.getJSONObject(C.CONTENT);
                    if (content.getInt(C.RESULT) == C.SUCCESS) {
                        msg = "添加成功";
                        // The new vehicle id becomes the tag of et_vehicle, and updateData sends
                        // it as "userid".
                        et_vehicle.setTag(""+content.getInt("vehid"));
                        resultCode = C.SUCCESS;
                    } else if (content.getInt(C.RESULT) == 403) {
                        msg = "权限不足！";
                    } else if (content.getInt(C.RESULT) == 405) {
                        msg = "终端号重复！";
                    } else if (content.getInt(C.RESULT) == 406) {
                        msg = "未输入车辆组！";
                    } else {
                        msg = "添加失败！" + content.getString(C.DESCRIBE);
                    }
                } catch (Exception e) {
                    L.i(C.LOG_FLAG, e.getMessage());
                    msg = "添加车辆信息请求出错" + e.getMessage();
                }
            }
            app.popToast(app, msg);
            stopLoading();
            // The update upload runs only after the vehicle has been created, because it needs the
            // id stored just above.
            if (resultCode == C.SUCCESS) {
                updateData();
            }
        }
    }
}
