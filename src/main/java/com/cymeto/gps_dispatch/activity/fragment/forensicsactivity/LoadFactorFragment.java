/*
 * Records a load-factor photo for the current vehicle: the driver picks start, transit and end
 * stations, picks a photo, enters the empty volume and uploads them while a wave view shows
 * progress. Each station TextView keeps the name as its text and the station id as its tag. Those
 * tags, uri, imageName and the volume text are what makeParams sends. Stations come from the App
 * cache or from RequestStationTask, and picking goes through ClickActivity, whose result carries
 * back the id of the view to fill. The upload listener reports progress and success to MyHandler,
 * which redraws the wave or clears the form.
 */
package com.cymeto.gps_dispatch.activity.fragment.forensicsactivity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.amap.api.location.AMapLocation;
import com.cymeto.gps_dispatch.App;
import com.cymeto.gps_dispatch.L;
import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.activity.ClickActivity;
import com.cymeto.gps_dispatch.activity.ForensicsActivity;
import com.cymeto.gps_dispatch.activity.ImgPickActivity;
import com.cymeto.gps_dispatch.bean.Station;
import com.cymeto.gps_dispatch.util.BeanUtil;
import com.cymeto.gps_dispatch.utils.C;
import com.cymeto.gps_dispatch.utils.H;
import com.cymeto.gps_dispatch.utils.HttpRequestUtils;
import com.cymeto.gps_dispatch.utils.NoLeakHandler;
import com.cymeto.gps_dispatch.utils.ProgressUploadHttpClient;
import com.cymeto.gps_dispatch.utils.UploadImgUtil;
import com.cymeto.gps_dispatch.viewwidget.WaveLoadingView;
import com.squareup.leakcanary.RefWatcher;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoadFactorFragment extends Fragment implements View.OnClickListener {
    /**
     * Static, so every instance shares it; it holds the address read from the location in
     * onCreateView and is the fallback shown when a photo result carries no address.
     */
    private static String ADDRESS = "";
    /**
     * Receives upload progress (what 1) and upload success (what 2); the NoLeakHandler base is
     * constructed with this fragment, and handleMsg receives it as ref.
     */
    private final MyHandler ctrHandler = new MyHandler(this);
    private App app;
    private View view;
    private ForensicsActivity activity;
    private ForensicsActivity mContext;
    private SharedPreferences shpref;

    private Unbinder unbinder;
    private TextView start;
    private TextView transit;
    private TextView end;

    private EditText area;
    private WaveLoadingView wvw;
    private ImageView imageView;
    private Uri uri;
    private String imageName;

    private TextView fl_tv_txt_addr;
    private Button upload;
    private ProgressDialog progressDialog;
    /**
     * Upload percent, written by the progress listener before it signals what 1 and read by
     * MyHandler.
     */
    private int progress;

    /**
     * ButterKnife wires these four ids to doClick. Each station view opens the picker with its own
     * id so the result can be written back to that view, and the switch button swaps start and
     * end.
     */
    @OnClick({R.id.fl_tv_start, R.id.fl_tv_transit, R.id.fl_tv_end, R.id.fl_ib_switch})
    void doClick(View v) {
        switch (v.getId()) {
            case R.id.fl_tv_start:
                startStatPick(R.id.fl_tv_start, allStation, C.STATION_PICK);
                break;
            case R.id.fl_tv_transit:
                startStatPick(R.id.fl_tv_transit, allStation, C.STATION_PICK);
                break;
            case R.id.fl_tv_end:
                startStatPick(R.id.fl_tv_end, allStation, C.STATION_PICK);
                break;
            case R.id.fl_ib_switch:
                // The swap only runs when start has both a name and an id tag. Text and tag are
                // joined by a comma and split again, so start A/12 and end B/30 become start B/30
                // and end A/12; if end has no tag, start ends up with a null tag.
                if (!TextUtils.isEmpty(start.getText().toString().trim()) &&
                        !TextUtils.isEmpty((CharSequence) start.getTag())) {
                    String temp = start.getText().toString().trim() + "," + start.getTag();
                    start.setText(end.getText().toString().trim());
                    start.setTag(end.getTag());
                    end.setText(temp.split(",")[0]);
                    end.setTag(temp.split(",")[1]);
                }
                break;
        }
    }

    /**
     * Station name to Station map, filled from the App cache in onCreateView or by
     * RequestStationTask on its background thread.
     */
    private Map<String, Station> allStation;

    /**
     * Refuses to open the picker while no stations are loaded; otherwise passes the flag and the
     * target view id, which ClickActivity returns as C.CMD for onActivityResult.
     */
    private void startStatPick(int resID, Map<String, Station> allStation, int flag) {
        if (allStation == null || allStation.size() == 0) {
            app.popNotify(app, "未获取到站点!", App.ALARM);
            return;
        }
        Intent intent = new Intent(app, ClickActivity.class);
        intent.putExtra(C.FLAG, flag);
        intent.putExtra(C.CMD, resID);

        Bundle bundle = new Bundle();
        // The bundle carries the field rather than the parameter; every call in doClick passes the
        // field, so they hold the same map.
        bundle.putSerializable(C.DATAS, (Serializable) this.allStation);
        intent.putExtra(C.DATAS, bundle);
        // 清除栈中该Activity之上的实例，并复用栈顶已有的实例
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, C.REQUEST_CODE_PICK);
    }

    public LoadFactorFragment() {
        // Required empty public constructor
    }

    public static LoadFactorFragment newInstance() {
        LoadFactorFragment fragment = new LoadFactorFragment();
        return fragment;
    }

    /**
     * Builds the non-cancelable dialog once and reuses it, changing only the title on later calls.
     */
    private void startLoading(String str) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setCancelable(false);
            progressDialog.setIcon(R.drawable.logo);
        }
        progressDialog.setTitle(str);
        progressDialog.show();
    }

    private void stopLoading() {
        // Does nothing when no dialog was built or it is already hidden, so onDestroy can call it
        // unconditionally.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ForensicsActivity)
            mContext = (ForensicsActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Casts the host to ForensicsActivity, which throws ClassCastException for any other host;
        // later code calls enableBackClick and setCurrentChildView on it.
        activity = (ForensicsActivity) getActivity();
        app = App.get();
        shpref = activity.getSharedPreferences(activity.getPackageName(), 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_loadfractor, container, false);
        unbinder = ButterKnife.bind(this, view);

        area = (EditText) view.findViewById(R.id.fl_et_area);
        area.setHintTextColor(ContextCompat.getColor(app, R.color.colorHint));
        SpannableString m3 = new SpannableString("请输入车辆剩余体积(m3)");
        // Characters 11 to 12 are the 3 in m3, shrunk to half size and raised so the hint reads as
        // cubic metres; the label below does the same at index 6.
        m3.setSpan(new RelativeSizeSpan(0.5f), 11, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        m3.setSpan(new SuperscriptSpan(), 11, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        area.setHint(m3);
        SpannableString m31 = new SpannableString("空仓体积(m3):");
        m31.setSpan(new RelativeSizeSpan(0.5f), 6, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        m31.setSpan(new SuperscriptSpan(), 6, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView) view.findViewById(R.id.fl_tv_area)).setText(m31);

        wvw = (WaveLoadingView) view.findViewById(R.id.fl_wlv);
        ((TextView) view.findViewById(R.id.fl_tv_vehcode)).setText(String.format("当前车辆: %s", app.getUser_2().getUsername()));
        imageView = (ImageView) view.findViewById(R.id.fl_iv_pic);
        imageView.setOnClickListener(this);
        upload = (Button) view.findViewById(R.id.fl_bt_upload);
        upload.setOnClickListener(this);

        start = (TextView) view.findViewById(R.id.fl_tv_start);
        transit = (TextView) view.findViewById(R.id.fl_tv_transit);
        end = (TextView) view.findViewById(R.id.fl_tv_end);
        fl_tv_txt_addr = (TextView) view.findViewById(R.id.fl_tv_txt_addr);


        // Deletes any stored SITE_PICK_HIS entry each time the view is created; only SITE_HIS is
        // read here.
        if (shpref.getAll().containsKey(getString(R.string.SITE_PICK_HIS)))
            shpref.edit().remove(getString(R.string.SITE_PICK_HIS)).apply();

        // SITE_HIS holds name,id pairs separated by semicolons, and only the first pair fills
        // start, so "A,12;B,30" gives start the text A and the tag 12.
        String hisItem = shpref.getString(getString(R.string.SITE_HIS), "");
        if (!TextUtils.isEmpty(hisItem)) {
            String[] hisItems = hisItem.split(";");
            L.e("站点选择历史:", hisItem);
            start.setText(hisItems[0].split(",")[0]);
            start.setTag(hisItems[0].split(",")[1]);
        }

        // An empty cache triggers a network fetch; until it finishes, allStation stays null and
        // startStatPick refuses to open.
        if (app.getStations().size() == 0) {
            new RequestStationTask().execute();
        } else {
            allStation = app.getStations();

        }
        // The address is read once here; within this fragment only a photo result changes the
        // label afterwards.
        if (app.getLocation() != null){
            AMapLocation location = app.getLocation();
            ADDRESS = location.getAddress();
            fl_tv_txt_addr.setText("当前地址: " + ADDRESS);
        } else{
            fl_tv_txt_addr.setText("当前地址: " + "定位中...");
        }

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        H.interceptChildViewFocus(view);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopLoading();
        // LeakCanary's RefWatcher watches this fragment so it can report if the instance stays
        // reachable after destruction.
        RefWatcher refWatcher = App.getRefWatcher(activity);
        refWatcher.watch(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the ButterKnife click listeners; the binding throws IllegalStateException if it
        // is unbound twice.
        unbinder.unbind();
    }

    /**
     * Loads the station map off the main thread while the dialog is shown. msg records why a fetch
     * failed and is forwarded to the app message handler only on failure.
     */
    class RequestStationTask extends AsyncTask<Integer, Integer, String> {
        String msg;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            startLoading("正在获取站点...");
        }

        @Override
        protected String doInBackground(Integer... params) {
            try {
                // Builds the request from the user, posts it to the user's HTTP address and parses
                // the reply; the map is cached in App only when the result code is C.SUCCESS and
                // at least one station was parsed.
                String response = HttpRequestUtils.getAllStation(app.getUser_2());
                byte[] result = HttpRequestUtils.httpRequest(response, app.getUser_2().getHttp_address());
                JSONObject jsonObj = new JSONObject(new String(result));
                JSONObject content = jsonObj.getJSONObject(C.CONTENT);
                if (content.getInt(C.RESULT) == C.SUCCESS) {
                    allStation = BeanUtil.stationParse(content);
                    if (allStation.size() > 0) {
                        app.setStations(allStation);
                        return C.SUCCESS_MSG;
                    } else {
                        msg = "站点请求失败！";
                        return C.FAIL_MSG;
                    }
                } else {
                    msg = "站点请求失败，响应代码：" + content.getString(C.DESCRIBE);
                }
            } catch (Exception e) {
                msg = "站点请求错误" + e.getMessage();
            }
            return C.FAIL_MSG;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            stopLoading();
            // A successful result needs no message because allStation is already set; a failure
            // with an empty msg stays silent.
            if (!C.SUCCESS_MSG.equals(s) && !TextUtils.isEmpty(msg)) {
                Message m = app.msgHandler.obtainMessage();
                m.obj = msg;
                app.msgHandler.sendMessage(m);
            }
        }
    }

    // 拍照按钮和上传按钮的点击事件处理
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fl_iv_pic:
                // The chosen photo comes back to onActivityResult with REQUEST_CODE_DATA.
                startActivityForResult(new Intent(app, ImgPickActivity.class), C.REQUEST_CODE_DATA);
                break;
            case R.id.fl_bt_upload:
                // checkArgsOK runs before makeParams, so its address-label fallback is already in
                // place when the parameters are read.
                if (checkArgsOK()) {
                    String address = app.getUser_2().getHttp_address();
                    // Drops the last path segment of the user's HTTP address and appends the
                    // upload page, so x/y/Service becomes x/y/page/VehicleShippingImage.aspx.
                    address = address.substring(0, address.lastIndexOf("/"));
                    address += "/page/VehicleShippingImage.aspx";
                    new UploadImgUtil(address, makeParams(),
                            new File(H.getRealFilePath(app, uri)),
                            new ProgressUploadHttpClient.ProgressListener() {
                                @Override
                                public void onUpdate(long len, long transferedBytes) {
                                    // The multiplication is done in long, so large files don't
                                    // overflow; 512 of 2048 bytes gives 25.
                                    progress = (int) (transferedBytes * 100 / len);
                                    // The message is handed to handleMessage directly rather than
                                    // queued; for what 1 the view change is then made through
                                    // runOnUiThread.
                                    ctrHandler.handleMessage(ctrHandler.obtainMessage(1));
                                }

                                @Override
                                public void onPrepare() {
                                    // The upload button and back navigation stay disabled until
                                    // onSuccess, which restores both for every result branch.
                                    upload.setClickable(false);
                                    activity.enableBackClick(false);
                                }

                                @Override
                                public void onSuccess(String result, String response) {
                                    activity.enableBackClick(true);
                                    if (result.equals(C.SUCCESS_MSG)) {
                                        // The server reply counts as success only if it contains
                                        // the text of C.SUCCESS; message 2 then clears the form.
                                        if (response.contains(String.valueOf(C.SUCCESS))) {
                                            app.popNotify(app, "装载率取证上传成功!", App.TIPS);
                                            ctrHandler.handleMsg(LoadFactorFragment.this, ctrHandler.obtainMessage(2));
                                        } else {
                                            app.popNotify(app, "装载率取证上传失败!" + response, App.NOTIFY);
                                        }
                                    } else if (result.equals(C.FAIL_MSG)) {
                                        app.popNotify(app, "装载率取证上传失败!", App.NOTIFY);
                                    } else {
                                        app.popNotify(app, "装载率取证上传发生未知错误!", App.NOTIFY);
                                    }
                                    upload.setClickable(true);
                                }
                            }).execute();
                }
                break;
        }
    }

    private Map<String, String> makeParams() {
        Map<String, String> map = new HashMap<>();
        map.put("userid", app.getUser_2().getUser_id() + "");
        map.put("driverid", app.getUser_2().getDriver_id());
        map.put("area", area.getText().toString().trim());
        // String.valueOf on a null tag gives the text "null", so an unchosen transit station is
        // sent as "null".
        map.put("start_id", String.valueOf(start.getTag()));
        map.put("middle_id", String.valueOf(transit.getTag()));
        map.put("end_id", String.valueOf(end.getTag()));
        // Falls back to the current time in C.TIME_FORMAT when no photo name was derived.
        map.put("txt_time", imageName == null ?
                new SimpleDateFormat(C.TIME_FORMAT).format(new Date())
                : imageName);
        // Sends the part after the colon with its leading space kept, so a label ending ": X"
        // sends " X"; a label with no colon or with several colons sends an empty address.
        if (fl_tv_txt_addr.getText().toString().trim().split(":").length == 2){
            map.put("address", fl_tv_txt_addr.getText().toString().trim().split(":")[1]);
        } else{
            map.put("address", "");
        }
        // The session id is preferred; without one, the value from app.getImie() is sent.
        if (!TextUtils.isEmpty(app.getUser_2().getSession_id())) {
            map.put("session", app.getUser_2().getSession_id());
        } else {
            map.put("session", app.getImie());
        }
        map.put("server", app.getUser_2().getServer_ip());
        return map;
    }


    /**
     * Checks, in order, start, end, photo, non-empty volume and numeric volume. The first failure
     * notifies, animates that view and returns false. Transit is optional.
     */
    private boolean checkArgsOK() {
        if (start.getTag() == null) {
            app.popNotify(app, "请选择起点站!", App.NOTIFY);
            H.addAnimation(start);
            return false;
        }
        if (end.getTag() == null) {
            app.popNotify(app, "请选择终点站!", App.NOTIFY);
            H.addAnimation(end);
            return false;
        }
        if (uri == null) {
            app.popNotify(app, "请先选择照片!", App.NOTIFY);
            H.addAnimation(imageView);
            return false;
        }
        if (TextUtils.isEmpty(area.getText().toString().trim())) {
            app.popNotify(app, "请填写空仓体积!", App.NOTIFY);
            H.addAnimation(area);
            return false;
        }
        // Only the first dot is removed before the numeric test, so at most one dot is accepted.
        if (!H.isNumeric(area.getText().toString().trim().replaceFirst("\\.", ""))) {
            app.popNotify(app, "请在空仓填写数字!", App.NOTIFY);
            H.addAnimation(area);
            return false;
        }
        // The label is replaced only when it has nothing after a colon, so the uploaded address
        // becomes the fixed note.
        String[] strings = fl_tv_txt_addr.getText().toString().split(":");
        if (strings.length < 2) {
            fl_tv_txt_addr.setText("拍照地址: 地址详见照片");
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored, leaving the previous photo and stations as they were.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == C.REQUEST_CODE_DATA) {   // 装载率取证照片返回数据
                // decode the uri and take its last part as the name of the file
                Bitmap bmp = null;
                // uri is set before decoding and is reset together with imageName when decoding
                // fails, so checkArgsOK only passes with a photo that decoded.
                uri = data.getData();
                try {
                    bmp = getImgByUri(uri);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                if (bmp != null) {
                    imageName = Uri.decode(uri.toString().replace(getString(R.string.JPG_SUFFIX), "")
                            .substring(uri.toString().lastIndexOf("/") + 1));
                    // A name without a colon is reformatted by H.getFormatTimeStr; a name that
                    // already contains one is used as it is.
                    if (!imageName.contains(":"))
                        imageName = H.getFormatTimeStr(imageName);
                    String address = data.getStringExtra(C.ADDRESS);
                    // An address returned by the photo picker is used first; otherwise the last
                    // located address is shown.
                    if(TextUtils.isEmpty(address)){
                        fl_tv_txt_addr.setText("拍照地址: " + ADDRESS);
                    } else {
                        fl_tv_txt_addr.setText(String.format("拍照地址: %s", data.getStringExtra(C.ADDRESS)));
                    }
                    ((TextView) view.findViewById(R.id.fl_tv_txt_time)).setText(String.format("拍照时间: %s", imageName));
                    imageView.setImageBitmap(bmp);
                } else {
                    uri = null;
                    imageName = null;
                    app.popToast(app, "操作失败!");
                }
            } else if (requestCode == C.REQUEST_CODE_PICK) {
                // C.CMD echoes the view id that startStatPick sent, so the result lands in the
                // view that was clicked; -1 means the extra was missing.
                int resID = data.getIntExtra(C.CMD, -1);
                if (resID == -1) {
                    app.popNotify(app, "返回出现异常!", App.ALARM);
                    return;
                }
                String hisItem = data.getStringExtra(C.RESULT_EXTRA);
                TextView tv = (TextView) view.findViewById(resID);
                String id = data.getStringExtra(C.ID);
                // A history item "name,id" takes precedence. Otherwise C.RESULT becomes the text
                // and C.ID the tag, and a missing id clears the tag, so checkArgsOK treats start
                // or end as unchosen.
                if (!TextUtils.isEmpty(hisItem)) {
                    tv.setText(hisItem.split(",")[0]);
                    tv.setTag(hisItem.split(",")[1]);
                } else {
                    if (id != null) {
                        tv.setText(data.getStringExtra(C.RESULT));
                        tv.setTag(id);
                    } else {
                        tv.setText(data.getStringExtra(C.RESULT));
                        tv.setTag(null);
                    }
                }

            }
        }
    }

    private Bitmap getImgByUri(Uri uri) throws FileNotFoundException {
        ContentResolver cr = activity.getContentResolver();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDither = false;
        // A null config lets the decoder choose the pixel format.
        options.inPreferredConfig = null;
        // Decodes every fourth pixel in each direction, so a 4000x3000 photo becomes 1000x750,
        // using one sixteenth of the memory.
        options.inSampleSize = 4;   // 设置缩放的基数，越大图片越小
        InputStream is = cr.openInputStream(uri);
        // openInputStream throws FileNotFoundException before this block; once the stream is open,
        // finally closes it whether decoding succeeds or throws.
        try {
            Bitmap bmp = BitmapFactory.decodeStream(is, null, options);
            return bmp;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the path directly for URIs with no scheme or a file scheme, and queries the media
     * DATA column for content URIs; returns null for a null uri, other schemes, or when no row or
     * column is found.
     */
    public String getFilePathByUri(Context context, Uri uri) {
        String path = null;
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        // 没有 scheme 的直接当作文件路径
        if (scheme == null) {
            path = uri.getPath();
            return path;
        }
        // 以 file:// 开头的
        if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            path = uri.getPath();
            return path;
        }
        // 以 content:// 开头的，比如 content://media/extenral/images/media/17766
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    if (columnIndex > -1) {
                        path = cursor.getString(columnIndex);
                    }
                }
                cursor.close();
            }
            return path;
        }
        return null;
    }

    /**
     * Holds the fragment through NoLeakHandler and handles what 1 (upload progress) and what 2
     * (upload succeeded).
     */
    private static class MyHandler extends NoLeakHandler<LoadFactorFragment> {

        MyHandler(LoadFactorFragment f) {
            super(f);
        }

        @Override
        protected void handleMsg(final LoadFactorFragment ref, Message msg) {
            switch (msg.what) {
                case 1:
                    // 上传进度改变，主线程进行UI操作
                    ref.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only values strictly between 0 and 100 are drawn; 0 and 100 both
                            // show as 0.
                            ref.wvw.setPercent((ref.progress > 0 && ref.progress < 100) ? ref.progress : 0);
                        }
                    });
                    break;
                case 2:
                    ref.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Clears the photo, its name, all three stations and the volume so the
                            // next record starts empty, then switches the activity to child view
                            // 5.
                            ref.uri = null;
                            ref.imageName = null;
                            ref.imageView.setImageBitmap(null);
                            ref.start.setText("");
                            ref.start.setTag(null);
                            ref.transit.setText("");
                            ref.transit.setTag(null);
                            ref.end.setText("");
                            ref.end.setTag(null);
                            ref.area.setText("");
                            ref.activity.setCurrentChildView(5);
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    }

}
