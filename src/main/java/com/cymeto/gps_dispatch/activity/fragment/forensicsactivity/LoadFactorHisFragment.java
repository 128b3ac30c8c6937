/*
 * Lists load-factor records for a date range and lets the user view a record's full photo, delete
 * a recent record, or add a way-station photo to it. RequestIdPhotoListTask sends the begin and
 * end dates and receives a BZip2-compressed JSON reply. It refills nDatas in place and notifies
 * the adapter, which binds each map to a row. Each row starts one of three flows, and all three
 * share fragment fields. A worker thread downloads the full image into bmp for a full-screen
 * popup. DelImgTask removes the row once the server confirms. A preview popup takes or picks a
 * photo, stamps it and uploads it with ids from itemMap, while MyHandler moves dialog and progress
 * changes onto the UI thread.
 */
package com.cymeto.gps_dispatch.activity.fragment.forensicsactivity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.cymeto.gps_dispatch.App;
import com.cymeto.gps_dispatch.L;
import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.activity.ForensicsActivity;
import com.cymeto.gps_dispatch.bean.User;
import com.cymeto.gps_dispatch.util.BeanUtil;
import com.cymeto.gps_dispatch.utils.BZip2Utils;
import com.cymeto.gps_dispatch.utils.C;
import com.cymeto.gps_dispatch.utils.H;
import com.cymeto.gps_dispatch.utils.HttpRequestUtils;
import com.cymeto.gps_dispatch.utils.NoLeakHandler;
import com.cymeto.gps_dispatch.utils.ProgressUploadHttpClient;
import com.cymeto.gps_dispatch.utils.UploadImgUtil;
import com.cymeto.gps_dispatch.viewwidget.DateTimePickDialogUtil;
import com.cymeto.gps_dispatch.viewwidget.EditableDialog;
import com.cymeto.gps_dispatch.viewwidget.WaveLoadingView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 装载率
 */

public class LoadFactorHisFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Hold the visible range as date-only text; checkArgsAndSearch appends the start-of-day and
     * end-of-day times before querying.
     */
    private TextView begindate;
    private TextView enddate;

    /**
     * Found in the host activity's layout rather than this fragment's view; it is disabled while a
     * search runs and enabled again when the search finishes.
     */
    private ImageButton query;


    private ImageView loading;
    private ListView listView;

    private App app;
    /**
     * nDatas is the same list object the adapter reads, so it is cleared and refilled in place
     * rather than replaced.
     */
    private LoadFactorRecordAdapter adapter;
    private List<Map<String, String>> nDatas;
    private User user;
    /**
     * Last full-size image downloaded. A worker thread writes it, the UI thread shows it in
     * setPopupWindow, and it is recycled before the next download and when the viewer popup
     * closes.
     */
    private Bitmap bmp;
    /**
     * popu is the full-screen viewer, built once and reused; preview_popu is the upload dialog,
     * rebuilt on every qualifying row tap and set to null when it is dismissed.
     */
    private PopupWindow popu, preview_popu;
    private ProgressDialog progressDialog;
    /**
     * Kept so cancelLoadingAnimation can stop it, which means startLoadingAnimation must have run
     * first.
     */
    private Animation animation;

    /**
     * Stores the bundle with setArguments, so the framework keeps it when it recreates the
     * fragment.
     */
    public static LoadFactorHisFragment newInstance(Bundle bundle) {
        LoadFactorHisFragment fragment = new LoadFactorHisFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Maps message codes to UI actions: 0 shows the download dialog, 1 hides it, 2 pushes upload
     * progress to the wave view, and 3 closes the preview popup. This class calls
     * ctrHandler.handleMessage directly from worker threads, so each case wraps its work in
     * runOnUiThread.
     */
    private static class MyHandler extends NoLeakHandler<LoadFactorHisFragment> {

        MyHandler(LoadFactorHisFragment f) {
            super(f);
        }

        @Override
        protected void handleMsg(final LoadFactorHisFragment ref, Message msg) {
            switch (msg.what) {
                case 0://下载原图,
                    ref.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The dialog is created on first use and reused for later downloads;
                            // it cannot be cancelled, so it stays up until code 1 arrives after
                            // decoding.
                            if (ref.progressDialog == null) {
                                ref.progressDialog = new ProgressDialog(ref.activity);
                                ref.progressDialog.setTitle("正在下载原图...");
                                ref.progressDialog.setIndeterminate(true);
                                ref.progressDialog.setCancelable(false);
                            }
                            ref.progressDialog.show();
                        }
                    });
                    break;
                case 1:
                    ref.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ref.progressDialog != null && ref.progressDialog.isShowing())
                                ref.progressDialog.dismiss();
                        }
                    });
                    break;

                case 2://更新进度
                    ref.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only values strictly between 0 and 100 are shown. For example 42
                            // shows 42, while 0 and 100 both show 0.
                            ref.wvw.setPercent(ref.progress > 0 && ref.progress < 100 ? ref.progress : 0);
                        }
                    });
                    break;

                case 3://结束更新dialog
                    ref.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Dismissing the popup runs its dismiss listener, which clears
                            // preview_popu and imageUri for the next record.
                            if (ref.preview_popu != null && ref.preview_popu.isShowing())
                                ref.preview_popu.dismiss();
                        }
                    });
                    break;
            }
        }

    }

    /**
     * Created with this fragment as its reference, which handleMsg receives as ref for every
     * message.
     */
    private final MyHandler ctrHandler = new MyHandler(this);

    private ForensicsActivity activity;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a ForensicsActivity; any other host makes this cast throw
        // ClassCastException.
        activity = (ForensicsActivity) getActivity();
        app = App.get();
        // Read once here. Every request, image URL and upload in this class uses this user.
        user = app.getUser_2();
    }

    @Nullable

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_punish, container, false);
        nDatas = new ArrayList<>();
        itemMap = new HashMap<>();
        // The begin date defaults to 30 days ago, keeping only the text before the first space of
        // the C.TIME_FORMAT output. The end date defaults to today.
        SimpleDateFormat formater = new SimpleDateFormat(C.TIME_FORMAT);

        Calendar instance = Calendar.getInstance();
        instance.add(Calendar.DATE, -30);
        begindate = (TextView) view.findViewById(R.id.fp_tv_begindate);
        begindate.setText(formater.format(instance.getTime()).split(" ")[0]);
        begindate.setOnClickListener(this);
        enddate = (TextView) view.findViewById(R.id.fp_tv_enddate);
        enddate.setText(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        enddate.setOnClickListener(this);

        // Looked up on the activity, because the query button belongs to the activity's layout.
        query = (ImageButton) activity.findViewById(R.id.af_ib_query);
        query.setOnClickListener(this);
        loading = (ImageView) view.findViewById(R.id.fp_anim_loading);

        listView = (ListView) view.findViewById(R.id.fp_lv_list);
        adapter = new LoadFactorRecordAdapter(activity, nDatas, R.layout.item_loadfactor);
        listView.setAdapter(adapter);

        // The first search runs immediately with the default 30-day range.
        checkArgsAndSearch();
        return view;
    }


    /**
     * Binds each record map to a row view. It also attaches three listeners per row: the photo tap
     * downloads the full image, the delete button removes the record, and the row tap opens the
     * way-station upload popup.
     */
    private class LoadFactorRecordAdapter extends BaseAdapter {
        Context context;
        int resId;
        List<Map<String, String>> datas;

        public LoadFactorRecordAdapter(Context context, List<Map<String, String>> data, int resId) {
            this.context = context;
            this.datas = data;
            this.resId = resId;
        }

        @Override
        public int getCount() {
            return datas.size();
        }

        @Override
        public Object getItem(int position) {
            return datas.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, and positions are used to find records instead.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Inflates and caches child views only for new rows; recycled rows reuse the
            // ViewHolder stored in the tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(resId, null, false);
                viewHolder.il_rl = (RelativeLayout) convertView.findViewById(R.id.il_rl);
                viewHolder.il_tv_vehcode = (TextView) convertView.findViewById(R.id.il_tv_vehcode);
                viewHolder.il_tv_reporttime = (TextView) convertView.findViewById(R.id.il_tv_reporttime);
                viewHolder.il_tv_sstation = (TextView) convertView.findViewById(R.id.il_tv_sstation);
                viewHolder.il_tv_tstation = (TextView) convertView.findViewById(R.id.il_tv_tstation);
                viewHolder.il_tv_estation = (TextView) convertView.findViewById(R.id.il_tv_estation);
                viewHolder.il_tv_capcity = (TextView) convertView.findViewById(R.id.il_tv_capcity);
                viewHolder.il_iv_photo = (ImageView) convertView.findViewById(R.id.il_iv_photo);
                viewHolder.il_ib_del = (ImageButton) convertView.findViewById(R.id.il_ib_del);
                viewHolder.ll_load_item = (LinearLayout)convertView.findViewById(R.id.ll_load_item);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final Map<String, String> item = datas.get(position);

            // Values come straight from the server map; a missing key prints as the text "null"
            // through string concatenation.
            viewHolder.il_tv_tstation.setText("经停站: " + item.get("by_way_station1"));
            Glide.with(activity)
                    .load(user.getHttp_address().substring(0, user.getHttp_address().lastIndexOf("/")) + item.get("ThumbServerPath"))
                    .apply(RequestOptions.placeholderOf(item.get("ThumbServerPath").contains(getString(R.string.VIDEO_SUFFIX)) ? R.drawable.video_placeholder : R.drawable.img_placeholder))
                    .apply(RequestOptions.centerCropTransform())
                    .into(viewHolder.il_iv_photo);
            viewHolder.il_tv_vehcode.setText("车牌号: " + item.get("VehCode"));
            viewHolder.il_tv_reporttime.setText("拍摄时间: " + item.get("d_report_time"));
            viewHolder.il_tv_sstation.setText("起点站: " + item.get("from_station"));
            viewHolder.il_tv_estation.setText("终点站: " + item.get("to_station"));
            // len counts up to and including the "m", so the span [len, len+1) covers only the
            // trailing "3". For example, with n_capcity "12", "空仓: \n12m" is 8 characters, so the
            // span is 8..9, which makes that digit half-size and raised.
            SpannableString m3 = new SpannableString("空仓: \n" + item.get("n_capcity") + "m3");
            int len = ("空仓: \n" + item.get("n_capcity") + "m").length();
            m3.setSpan(new RelativeSizeSpan(0.5f), len, len + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            m3.setSpan(new SuperscriptSpan(), len, len + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            viewHolder.il_tv_capcity.setText(m3);
            // A final copy so the click listeners below can use this row's holder.
            final ViewHolder holder = viewHolder;
            viewHolder.il_iv_photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Blocks repeat taps while a download runs, so downloads cannot overlap. It is
                    // re-enabled on success, or when getView binds the row again, because
                    // setOnClickListener makes a view clickable.
                    holder.il_iv_photo.setClickable(false);
                    final String fullImagePath = item.get("c_photo_path");
                    new Thread() {
                        @Override
                        public void run() {
                            // Frees the previous full-size image before decoding a new one,
                            // limiting memory to one large bitmap.
                            trimBmp(bmp);
                            URL url;
                            try {
                                // Same base as the thumbnail URL, but with c_photo_path, the
                                // full-size image path.
                                url = new URL(user.getHttp_address().substring(0, user.getHttp_address().lastIndexOf("/")) + fullImagePath);
                                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                                conn.setRequestMethod("GET");
                                conn.setConnectTimeout(5000);
                                // A non-200 reply throws a RuntimeException, so every failure path
                                // below ends with bmp set to null and the toast shown.
                                if (conn.getResponseCode() == 200) {
                                    InputStream in = conn.getInputStream();
                                    try {
                                        // Shows the dialog, decodes, then hides the dialog. If
                                        // decodeStream cannot read the data it returns null, which
                                        // also leads to the toast.
                                        ctrHandler.handleMessage(ctrHandler.obtainMessage(0));
                                        bmp = BitmapFactory.decodeStream(in);
                                        ctrHandler.handleMessage(ctrHandler.obtainMessage(1));
                                    } finally {
                                        in.close();
                                        conn.disconnect();
                                    }
                                } else {
                                    throw new RuntimeException("请求url失败");
                                }
                            } catch (OutOfMemoryError e) {
                                e.printStackTrace();
                                bmp = null;
                            } catch (ProtocolException e) {
                                e.printStackTrace();
                                bmp = null;
                            } catch (MalformedURLException e) {
                                e.printStackTrace();
                                bmp = null;
                            } catch (IOException e) {
                                e.printStackTrace();
                                bmp = null;
                            } catch (RuntimeException e) {
                                e.printStackTrace();
                                bmp = null;
                            }
                            // Back on the UI thread, the viewer opens only if a bitmap exists and
                            // the activity is still active; otherwise the toast is shown.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (bmp != null) {
                                        if (H.checkActivityActive(activity)) {
                                            holder.il_iv_photo.setClickable(true);
                                            setPopupWindow();
                                        }
                                    } else {
                                        app.popToast(app, "获取图片出现异常!");
                                    }
                                }
                            });
                        }
                    }.start();
                }
            });

            // Deletion is allowed only within 180000 ms (3 minutes) of d_report_time. For example,
            // 150000 ms after the report the confirm dialog opens; at 181000 ms the toast appears
            // instead.
            viewHolder.il_ib_del.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String inserttime = item.get("d_report_time");//获取记录插入时间
                    Date now = new Date();
                    Date insertdate = null;
                    try {
                        insertdate = new SimpleDateFormat(C.TIME_FORMAT).parse(inserttime);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    if (now.getTime() - insertdate.getTime() > 180000L) { //当前时间减去插入时间 大于三分钟则弹出
                        app.popToast(app, "上传已经超过三分钟，无法删除...");
                    } else {
                        new EditableDialog.Builder().setTitle("确认删除")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // Passes the row position captured when the row was bound;
                                        // DelImgTask removes that index if the server confirms.
                                        new DelImgTask(item.get("SqlID"), position).execute();
                                    }
                                })
                                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).create(activity).show();

                    }
                }
            });
            // Stores this record in itemMap for the upload form. The popup opens only when all
            // three by_way_station fields are non-empty.
            viewHolder.ll_load_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemMap = nDatas.get(position);
                    if (!TextUtils.isEmpty(itemMap.get("by_way_station1")) && !TextUtils.isEmpty(itemMap.get("by_way_station2")) && !TextUtils.isEmpty(itemMap.get("by_way_station3"))) {
                        initPopuWindow();
                    } else {
                        app.popToast(activity, "无需上传经停站照片");
                    }
                }
            });
            return convertView;
        }


    }
    /**
     * The record chosen by the last row tap; the upload reads its driver, capacity, station and
     * SqlID values.
     */
    private Map<String,String> itemMap;

    /**
     * Caches one row's child views so recycled rows skip repeated findViewById calls.
     */
    class ViewHolder {
        LinearLayout ll_load_item;
        RelativeLayout il_rl;
        TextView il_tv_vehcode;
        TextView il_tv_reporttime;
        TextView il_tv_sstation;
        TextView il_tv_tstation;
        TextView il_tv_estation;
        TextView il_tv_capcity;
        ImageView il_iv_photo;
        ImageButton il_ib_del;
    }

    /**
     * wvw is the progress view inside the preview popup. progress is the last upload percentage,
     * written by the upload listener and read by handler code 2.
     */
    private WaveLoadingView wvw;
    private int progress;

    /**
     * Builds and shows the upload popup, then wires its buttons: the camera, the gallery and the
     * upload itself. If the activity is no longer active, the popup is dropped before any buttons
     * are wired.
     */
    private void initPopuWindow() {
        View view = this.getLayoutInflater().inflate(R.layout.preview, null, false);
        preview_popu = new PopupWindow(view, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
        preview_popu.setFocusable(true);
        preview_popu.setOutsideTouchable(true);
        preview_popu.setBackgroundDrawable(null);

        if (H.checkActivityActive(activity)) {
            preview_popu.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            // The only value passed here is 1.0f, so the window stays fully opaque behind the
            // popup.
            backgroundAlpha(1.0f);
        } else {
            preview_popu = null;
            return;
        }

        wvw = (WaveLoadingView) view.findViewById(R.id.af_preview_waveLoadingView);
        // The shared preview layout has tips and remark views, and both are hidden in this flow.
        view.findViewById(R.id.preview_img_tips).setVisibility(View.GONE);
        imageView = (ImageView) view.findViewById(R.id.preview_img);
        view.findViewById(R.id.preview_remark).setVisibility(View.GONE);
        upload = (Button) view.findViewById(R.id.uploading);

        //拍照
        btn_takePhoto = (Button) view.findViewById(R.id.btn_takePhoto);
        btn_takePhoto.setVisibility(View.VISIBLE);
        btn_takePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A 14-digit yyyyMMddHHmmss name. onActivityResult uses it to rebuild the same
                // file path and to make the stamped capture time.
                photoName = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
                // When external storage is not mounted, the tap does nothing.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {//若SD卡可用
                    //创建照片文件夹
                    File tempDir = new File(Environment.getExternalStorageDirectory() + getString(R.string.CENTER_STATION));

                    if (!tempDir.exists())
                        tempDir.mkdirs();

                    File imageFile = new File(tempDir, photoName + getString(R.string.JPG_SUFFIX));

                    Uri imageURI = H.getUriByFile(imageFile, activity);

                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageURI);
                    // The camera writes to imageFile, and the result comes back in
                    // onActivityResult with REQUEST_CODE_CAMERA.
                    startActivityForResult(intent, C.REQUEST_CODE_CAMERA);
                }
            }
        });
        //选择
        btn_choose = (Button) view.findViewById(R.id.btn_choose);
        btn_choose.setVisibility(View.VISIBLE);
        btn_choose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen image comes back in onActivityResult with REQUEST_CODE_DATA.
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, C.REQUEST_CODE_DATA);
            }
        });
        upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uploading needs a user, a network connection, a photo already set in imageUri,
                // and a location that has an address; each missing condition shows its own toast.
                if (user != null && H.isNetworkConnected(activity)) {//图片直接上传
                    if (imageUri == null) {
                        app.popToast(activity, "请先拍照或选择照片");
                        return;
                    }else if (app.getLocation() == null|| TextUtils.isEmpty(app.getLocation().getAddress())) {
                        app.popToast(activity, "未取到位置信息,请稍后再试...");
                    }else {
                        // Session fields come from the app user. txt_time is the capture time set
                        // in onActivityResult, and the remaining ids come from the tapped record
                        // in itemMap.
                        Map<String, String> param = new HashMap<>();
                        param.put("userid", app.getUser_2().getUser_id() + "");
                        param.put("server", app.getUser_2().getServer_ip() + "");
                        param.put("session", app.getUser_2().getSession_id() + "");
                        param.put("txt_time", pic_time);
                        param.put("driverid", itemMap.get("i_driver_id"));
                        param.put("area", itemMap.get("n_capcity"));
                        param.put("start_id", itemMap.get("i_from_station"));
                        param.put("middle_id", itemMap.get("i_by_way_station1"));
                        param.put("end_id", itemMap.get("i_to_station"));
                        param.put("address",app.getLocation().getAddress());
                        param.put("main_id", itemMap.get("SqlID"));
                        // Posts to a page under the same base as the image URLs, sending the file
                        // resolved from imageUri.
                        new UploadImgUtil(user.getHttp_address().substring(0, user.getHttp_address().lastIndexOf("/")) + "/page/VehicleShippingImage.aspx",
                                param, new File(H.getRealFilePath(app, imageUri)), new ProgressUploadHttpClient.ProgressListener() {
                            @Override
                            public void onUpdate(long totalLength, long loadedLength) {
                                // Multiplying before dividing in long keeps the percentage from
                                // truncating to 0. For example, 512 of 2048 bytes gives 51200 /
                                // 2048 = 25.
                                progress = (int) (100 * loadedLength / totalLength);
                                ctrHandler.handleMessage(ctrHandler.obtainMessage(2));
                            }

                            @Override
                            public void onPrepare() {
                                // Disables all three buttons for the rest of the upload; code 3
                                // later closes the popup, and those buttons are discarded with it.
                                btn_takePhoto.setClickable(false);
                                upload.setClickable(false);
                                btn_choose.setClickable(false);
                            }

                            @Override
                            public void onSuccess(String key, String s) {
                                if (key.equals(C.SUCCESS_MSG)) {
                                    // Only the text before the first '<' is parsed. For example,
                                    // "{...}<html>" becomes "{...}".
                                    if (s.contains("<"))
                                        s = s.substring(0, s.indexOf("<"));
                                    // If parsing fails, result stays 0 and item stays empty, and
                                    // the comparison with C.SUCCESS below then picks the notice.
                                    int result = 0;
                                    String item = "";
                                    try {
                                        JSONObject jsonObject = new JSONObject(s);
                                        result = jsonObject.getInt(C.RESULT);
                                        item = jsonObject.getString(C.ITEMS);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    if (result == C.SUCCESS) {
                                        app.popNotify(app, item, App.TIPS);
                                    } else {
                                        app.popNotify(app, item, App.NOTIFY);
                                    }
                                } else if (key.equals(C.FAIL_MSG)) {
                                    app.popNotify(app, "图片上传失败!!", App.NOTIFY);
                                } else {
                                    app.popNotify(app, "图片上传发生未知错误!", App.NOTIFY);

                                }
                                // Closes the preview popup after every outcome; its dismiss
                                // listener then resets imageUri.
                                ctrHandler.handleMessage(ctrHandler.obtainMessage(3));
                            }
                        }).execute();
                    }
                } else {
                    // Without a user or a network connection, the popup is closed after the toast.
                    app.popToast(app, "当前网络不稳定，照片已保存到相册……");
                    preview_popu.dismiss();
                }

            }
        });

        // Clears preview_popu and imageUri so the next record starts without a leftover photo, and
        // restores full window opacity.
        preview_popu.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                preview_popu = null;
                imageUri = null;
                backgroundAlpha(1.0f);
            }
        });

    }

    /**
     * photoName links the camera intent to onActivityResult. pic_time is the formatted capture
     * time sent as txt_time.
     */
    private String photoName;
    private Button btn_takePhoto, upload, btn_choose;//拍照上传，选择上传
    private Uri imageUri;
    private String imageFilePath;
    private ImageView imageView;//缩略图
    private String pic_time; //照片拍摄时间

    /**
     * Handles camera and gallery results. A cancelled camera shot deletes its empty file. A camera
     * photo is shrunk, stamped and saved over itself. A gallery photo is accepted only if its file
     * name parses as a capture time.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != Activity.RESULT_OK) {//没有照片
            if (requestCode == C.REQUEST_CODE_CAMERA) {//取消了拍照，删除照片和插入的媒体数据
                // Rebuilds the path from photoName, deletes any file the camera left, and
                // broadcasts a scan of that path; then photoName is cleared.
                File file = new File(Environment.getExternalStorageDirectory() + getString(R.string.CENTER_STATION) + photoName + getString(R.string.JPG_SUFFIX));
                try {
                    if (file.exists())//删除照片
                        file.delete();
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);// 删除插入的媒体数据
                    intent.setData(Uri.fromFile(file));
                    activity.sendBroadcast(intent);
                    photoName = "";
                } catch (Exception e) {
                    app.popToast(activity, "图片删除异常...");
                }
            }
        } else {
            if (requestCode == C.REQUEST_CODE_CAMERA) {//拍照后的照片处理
                Uri uri;
                File file = new File(Environment.getExternalStorageDirectory() + getString(R.string.CENTER_STATION) + photoName + getString(R.string.JPG_SUFFIX));
                uri = Uri.fromFile(file);
                ContentResolver cr = activity.getContentResolver();
                Bitmap bmp;
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inDither = false;
                    options.inPreferredConfig = null;
                    // Decodes at a quarter of the width and height, roughly one sixteenth of the
                    // pixels. For example, a 4000x3000 photo decodes to 1000x750.
                    options.inSampleSize = 4;
                    InputStream photoIn = cr.openInputStream(uri);
                    try {
                        bmp = BitmapFactory.decodeStream(photoIn, null, options);
                    } finally {
                        photoIn.close();
                    }

                    // Canvas needs a mutable bitmap, so a copy is made, falling back to ARGB_8888
                    // when the decoded config is unknown.
                    Bitmap.Config bitmapConfig = bmp.getConfig();

                    if (bitmapConfig == null) {
                        bitmapConfig = Bitmap.Config.ARGB_8888;
                    }

                    bmp = bmp.copy(bitmapConfig, true);

                    bmp = H.checkIfNeedRotato(activity, bmp, photoName);

                    TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                    paint.setColor(Color.RED);
                    paint.setTextSize(30);
                    paint.setDither(true);
                    paint.setFilterBitmap(true);

                    Rect targetRect = new Rect();
                    String street = null;
                    // The capture time comes from photoName, and the same string is kept as
                    // pic_time for the upload.
                    String datetime = H.getFormatTimeStr(photoName);
                    pic_time = datetime;
                    // Builds city-district-street when a location exists; with no location, street
                    // becomes "" and "未获取" is stamped instead.
                    if (app.getLocation() != null)
                        street = app.getLocation().getCity()+"-"+app.getLocation().getDistrict()+"-"+app.getLocation().getStreet();
                    if (street == null) {
                        street = "";
                    }

                    Canvas canvas = new Canvas(bmp);

                    // The capture time goes at the top left, with its baseline at (30, 60).
                    canvas.drawText(datetime, 30, 60, paint);

                    Bitmap addrIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.address_stamp);

                    addrIcon = Bitmap.createScaledBitmap(addrIcon, 28, 28, true);

                    // The address text is measured so it ends 30 px from the right edge, with its
                    // baseline 30 px above the bottom. The 28x28 icon sits 30 px left of the text
                    // start. For example, at width 1000 with a 200 px text, the text starts at x
                    // 770 and the icon at x 740.
                    paint.getTextBounds(street.length() < 3 ? "未获取" : " " + street, 0, street.length() < 3 ? "未获取".length() : (" " + street).length(), targetRect);

                    canvas.drawText(street.length() < 3 ? "未获取" : " " + street, bmp.getWidth() - targetRect.width() - 30, bmp.getHeight() - 30, paint);
                    canvas.drawBitmap(addrIcon, bmp.getWidth() - 60 - targetRect.width(), bmp.getHeight() - 27 - targetRect.height(), paint);

                    addrIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.head_stamp);

                    addrIcon = Bitmap.createScaledBitmap(addrIcon, 28, 28, true);

                    // The user name line uses the same right alignment 50 px higher (bottom minus
                    // 80), with the head icon placed the same way.
                    paint.getTextBounds(" " + user.getUsername(), 0, (" " + user.getUsername()).length(), targetRect);

                    canvas.drawText(" " + user.getUsername(), bmp.getWidth() - 30 - targetRect.width(), bmp.getHeight() - 80, paint);
                    canvas.drawBitmap(addrIcon, bmp.getWidth() - 60 - targetRect.width(), bmp.getHeight() - 78 - targetRect.height(), paint);


                    canvas.save();
                    canvas.restore();

                    // The stamped JPEG overwrites the camera file. On success, imageUri points at
                    // it and the preview shows it.
                    imageFilePath = saveBitmap(bmp, uri);
                    if (imageFilePath != null) {
                        imageUri = Uri.fromFile(new File(imageFilePath));

                        Glide.with(activity).load(imageUri).apply(RequestOptions.fitCenterTransform()).into(imageView);
                    }

                } catch (IOException e) {
                    L.e("Exception", e.getMessage());
                }
            } else if (requestCode == C.REQUEST_CODE_DATA) {//选择照片
                // pic_time becomes the file name without its folder and extension. It must parse
                // as C.TIME_FORMAT, or as yyyyMMddHHmmss, which is then reformatted. Any other
                // name is rejected.
                imageUri = data.getData();
                SimpleDateFormat sdf = new SimpleDateFormat(C.TIME_FORMAT);
                SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMddHHmmss");
                pic_time = H.getRealFilePath(activity,imageUri);
                pic_time = pic_time.substring(pic_time.lastIndexOf("/") + 1);
                pic_time = pic_time.substring(0, pic_time.indexOf("."));
                // Non-lenient parsing rejects out-of-range fields, such as month 13, instead of
                // rolling them over.
                sdf.setLenient(false);
                sdf1.setLenient(false);
                try {
                    sdf.parse(pic_time);
                    Glide.with(activity).load(imageUri).apply(RequestOptions.fitCenterTransform()).into(imageView);
                } catch (ParseException e) {
                    e.printStackTrace();
                    try {
                        sdf1.parse(pic_time);
                        pic_time =  H.getFormatTimeStr(pic_time);
                        Glide.with(activity).load(imageUri).apply(RequestOptions.fitCenterTransform()).into(imageView);
                    } catch (ParseException e1) {
                        e1.printStackTrace();
                        app.popToast(activity, "请选择用app拍摄的图片...");
                        imageUri = null;
                        // After a rejection, loading a null model clears the earlier preview, and
                        // the upload then stops at the "take or choose a photo" toast.
                        Glide.with(activity).load(imageUri).apply(RequestOptions.fitCenterTransform()).into(imageView);
                    }
                }
            }

        }

    }

    /**
     * Writes bm as a quality-100 JPEG to the file path of uri and broadcasts a media scan of it.
     * It returns that path, or null if writing fails.
     */
    public String saveBitmap(Bitmap bm, Uri uri) {
        File myCaptureFile = new File(uri.getPath());

        try {
            FileOutputStream bos = new FileOutputStream(myCaptureFile);
            try {
                if (bm.compress(Bitmap.CompressFormat.JPEG, 100, bos)) {
                    bos.flush();
                }
            } finally {
                bos.close();
            }
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(uri);
            activity.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return myCaptureFile.getPath();
    }

    /**
     * Sets the alpha of the whole activity window.
     */
    private void backgroundAlpha(float f) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = f;
        activity.getWindow().setAttributes(lp);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * The query button reruns the search; the two date views open pickers that write the chosen
     * date back into the tapped view.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.af_ib_query:
                checkArgsAndSearch();
                break;
            case R.id.fp_tv_begindate:
                DateTimePickDialogUtil dateTimePicKDialog1 = new DateTimePickDialogUtil(
                        activity, false);
                dateTimePicKDialog1.dateTimePicKDialog(begindate);
                break;
            case R.id.fp_tv_enddate:
                DateTimePickDialogUtil dateTimePicKDialog2 = new DateTimePickDialogUtil(
                        activity, false);
                dateTimePicKDialog2.dateTimePicKDialog(enddate);
                break;
        }
    }

    /**
     * Expands the dates to a full-day range, from 00:00:00 on the begin date to 23:59:59 on the
     * end date.
     */
    private void checkArgsAndSearch() {
        String beginStr = begindate.getText().toString() + " 00:00:00";
        String endStr = enddate.getText().toString() + " 23:59:59";
        if (TextUtils.isEmpty(beginStr) || TextUtils.isEmpty(endStr)) {
            Message msg = app.msgHandler.obtainMessage();
            msg.obj = "请选择完整的查询条件!";
            app.msgHandler.sendMessage(msg);
        } else {
            new RequestIdPhotoListTask(beginStr, endStr).execute();
        }
    }

    /**
     * Fetches the record list in the background and parses it on the UI thread. It keeps the raw
     * bytes in result between the two steps.
     */
    private class RequestIdPhotoListTask extends AsyncTask<String, Integer, String> {
        String timestart;
        String timeend;
        byte[] result;

        public RequestIdPhotoListTask(String beginStr, String endStr) {
            // A value with fewer than three colon-separated parts gets ":00" appended. For
            // example, a time ending "08:30" becomes "08:30:00", and full times pass through
            // unchanged.
            timestart = beginStr.split(":").length < 3 ? beginStr + ":00" : beginStr;
            timeend = endStr.split(":").length < 3 ? endStr + ":00" : endStr;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Disables the query button so searches cannot overlap; onPostExecute enables it again
            // in every branch.
            query.setClickable(false);
            startLoadingAnimation();
        }

        @Override
        protected String doInBackground(String... params) {
            Message msg = app.msgHandler.obtainMessage();
            try {
                // Builds the request from the user and the range and sends it to the user's HTTP
                // address; any failure returns FAIL_MSG after queuing a toast.
                String xmlCmd = HttpRequestUtils.punishRecord(C.LOADFACTOR_RECORD_METHOD, user, timestart, timeend);
                result = HttpRequestUtils.httpRequest(xmlCmd, user.getHttp_address());
            } catch (Exception e) {
                L.i(C.LOG_FLAG, e.getMessage());
                msg.obj = "装载率报表请求失败...";
                app.msgHandler.sendMessage(msg);
                return C.FAIL_MSG;
            }
            return C.SUCCESS_MSG;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            JSONObject jsonObj;
            JSONObject content;
            Message msg = app.msgHandler.obtainMessage();
            if (C.SUCCESS_MSG.equals(s)) {
                try {
                    // The list reply is BZip2-compressed JSON; the nested content object's result
                    // field decides between showing rows and showing the server's description.
                    byte[] object = BZip2Utils.decompress(result);
                    jsonObj = new JSONObject(new String(object));
                    content = jsonObj.getJSONObject(C.CONTENT);
                    if (content.getInt(C.RESULT) == C.SUCCESS) {
                        nDatas.clear();
                        nDatas.addAll(BeanUtil.loadFactorRecord(content));
                        if (nDatas.size() > 1) {
                            // Sorts newest first by comparing report times as strings. This
                            // matches time order when every value has the same zero-padded layout;
                            // for example, "…10:00" sorts before "…09:05".
                            Collections.sort(nDatas, new Comparator<Map<String, String>>() {
                                @Override
                                public int compare(Map<String, String> o1, Map<String, String> o2) {
                                    return o2.get("d_report_time").compareTo(o1.get("d_report_time"));
                                }
                            });
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        msg.obj = " " + content.getString(C.DESCRIBE);
                        app.msgHandler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    L.i(C.LOG_FLAG, e.getMessage());
                    msg.obj = "此次装载率报表请求失败...";
                    app.msgHandler.sendMessage(msg);
                }
            } else {
                msg.obj = "此次装载率报表请求失败...";
                app.msgHandler.sendMessage(msg);
            }
            // Runs on every path, so the button and spinner never stay stuck.
            query.setClickable(true);
            cancelLoadingAnimation();
        }

    }

    /**
     * Sends the delete request in the background and queues a result toast through app.msgHandler;
     * on success it drops the row from the list.
     */
    class DelImgTask extends AsyncTask<Integer, Integer, String> {
        String itemId;
        int position;

        public DelImgTask(String itemId, int position) {
            this.itemId = itemId;
            this.position = position;
        }


        @Override
        protected String doInBackground(Integer... params) {
            byte[] result;
            JSONObject jsonObj;
            JSONObject content;
            Message m2 = app.msgHandler.obtainMessage();
            String msg = HttpRequestUtils.delFactorImg(app.getUser_2(), itemId);
            try {
                result = HttpRequestUtils.httpRequest(msg, app.getUser_2().getHttp_address());
                // Unlike the list reply, this reply is parsed as plain JSON without decompression.
                jsonObj = new JSONObject(new String(result));
                content = jsonObj.getJSONObject(C.CONTENT);
                if (content.getInt(C.RESULT) == C.SUCCESS) {
                    m2.obj = "照片删除成功！";
                    app.msgHandler.sendMessage(m2);
                    return C.SUCCESS_MSG;
                } else {
                    m2.obj = "照片删除失败！响应代码：" + content.getInt(C.RESULT);
                    app.msgHandler.sendMessage(m2);
                    return C.FAIL_MSG;
                }
            } catch (Exception e) {
                m2.obj = "服务器请求出错……";
                app.msgHandler.sendMessage(m2);
                L.i(C.LOG_FLAG, e.getMessage());
                return C.FAIL_MSG;
            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Removes the row at its bind-time position, and only when the list is non-empty.
            if (s != null) {
                if (C.SUCCESS_MSG.equals(s)) {
                    if (nDatas.size() > 0) {
                        nDatas.remove(position);
                        adapter.notifyDataSetChanged();
                    }
                }

            }

        }
    }

    //加载动画
    private void startLoadingAnimation() {

        // Loads a fresh rotate animation each time and keeps it in the animation field for
        // cancelling.
        animation = AnimationUtils.loadAnimation(activity, R.anim.rotate);
        loading.setVisibility(View.VISIBLE);
        loading.startAnimation(animation);
    }

    private void cancelLoadingAnimation() {
        animation.cancel();
        loading.setVisibility(View.GONE);
    }

    /**
     * Shows bmp full-screen as the background of a reused popup. The popup is built once, and its
     * dismiss listener recycles the bitmap and restores window opacity. If the activity is no
     * longer active, popu is set to null so the next call builds it again.
     */
    public void setPopupWindow() {

        if (bmp != null) {
            if (popu == null) { //弹窗还没有实例化，就实例化并进行相关设置并显示对话框
                View popuView = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.show_pic, null);
                popu = new PopupWindow(popuView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, true);
                popu.setFocusable(true);
                popu.setOutsideTouchable(true);

                popu.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        trimBmp(bmp);
                        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                        lp.alpha = 1f;
                        activity.getWindow().setAttributes(lp);
                    }
                });

            }

            // A new drawable wraps the current bmp on every call, so the reused popup always shows
            // the latest download.
            BitmapDrawable drawable = new BitmapDrawable(bmp);
            popu.setBackgroundDrawable(drawable);

            if (H.checkActivityActive(activity))
                popu.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
            else {
                popu = null;
            }
        }
    }

    /**
     * The parameter hides the bmp field. It recycles the bitmap unless it is null or already
     * recycled, then calls System.gc to request a collection.
     */
    private void trimBmp(Bitmap bmp) {
        if (bmp != null && !bmp.isRecycled()) {
            bmp.recycle();
            System.gc();
        }
    }

}
