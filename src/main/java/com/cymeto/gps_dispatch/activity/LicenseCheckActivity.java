/*
 * Shows the license photos stored for one vehicle. Tapping the vehicle code opens ClickActivity to
 * pick a vehicle, and onActivityResult writes the chosen name and id into that text view and runs
 * RequestLicensePicsTask with the id. The task downloads the photo list, BZip2-decompresses it and
 * parses the JSON into mDatas, which the ListView adapter reads on every call. Tapping a thumbnail
 * opens the shared full-screen popup from initPop and loads the full-size image into it.
 * progressDialog, popu and mDatas are the state these paths share.
 */
package com.cymeto.gps_dispatch.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.cymeto.gps_dispatch.App;
import com.cymeto.gps_dispatch.L;
import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.bean.CarNode;
import com.cymeto.gps_dispatch.util.BeanUtil;
import com.cymeto.gps_dispatch.utils.BZip2Utils;
import com.cymeto.gps_dispatch.utils.C;
import com.cymeto.gps_dispatch.utils.H;
import com.cymeto.gps_dispatch.utils.HttpRequestUtils;
import com.cymeto.gps_dispatch.utils.NoLeakHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Description 证件照查看界面
 */

public class LicenseCheckActivity extends AppCompatActivity {
    private App app;
    private ProgressDialog progressDialog;
    /**
     * Always the activity itself once onCreate runs; the inner listeners and Glide calls use it as
     * their context.
     */
    private LicenseCheckActivity mContext;
    /**
     * One map per photo, read by key "id", "ThumbServerPath" and "ServerPath"; onPostExecute
     * replaces the whole list, and the adapter sees the new one because it reads this field each
     * time.
     */
    private List<Map<String, String>> mDatas;
    private BaseAdapter mAdapter;
    /**
     * Type names from R.array.identify_type, indexed by each row's converted "id".
     */
    private String[] types;
    @BindView(R.id.al_tv_vehcode)
    TextView tv_vehcode;
    @BindView(R.id.al_lsv)
    ListView lsv;
    /**
     * Expects the clicked view's tag to be an Integer list position; a null tag fails when unboxed
     * to int.
     */
    private View.OnClickListener getFullImgListener;

    @OnClick({R.id.al_ib_back,
            R.id.al_tv_vehcode})
    void doClick(View v) {
        switch (v.getId()) {
            case R.id.al_ib_back:
                finish();
                break;
            case R.id.al_tv_vehcode:
                startVehPick(R.id.al_tv_vehcode, app.getTreeMap(), C.VEH_PICK);
                break;
        }
    }

    /**
     * Sends resID under C.CMD so the returned result names the TextView to fill; the bundle under
     * C.DATAS is empty. CLEAR_TOP with SINGLE_TOP reuses a ClickActivity already on top of the
     * stack instead of stacking another.
     */
    private void startVehPick(int resID, Map<Integer, CarNode> treeCarNode, int flag) {
        if (treeCarNode == null || treeCarNode.size() == 0) {
            app.popNotify(app, "未获取到车辆!", App.ALARM);
            return;
        }
        Intent intent = new Intent(mContext, ClickActivity.class);
        intent.putExtra(C.FLAG, flag);
        intent.putExtra(C.CMD, resID);
        Bundle bundle = new Bundle();
        intent.putExtra(C.DATAS, bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, C.REQUEST_CODE_PICK);
    }

    /**
     * Builds one non-cancelable dialog on first use and later only changes its title, so repeated
     * loads share a single dialog.
     */
    private void startLoading(String title) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setIcon(R.drawable.logo);
        }
        progressDialog.setTitle(title);
        progressDialog.show();
    }

    /**
     * Does nothing when the dialog was never built or is already hidden.
     */
    private void stopLoading() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before ButterKnife.bind, which looks the bound views up in
        // it.
        setContentView(R.layout.activity_license);
        app = App.get();
        mContext = this;
        mDatas = new ArrayList<>();
        types = getResources().getStringArray(R.array.identify_type);
        ButterKnife.bind(this);
        getFullImgListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (int) v.getTag();
                ImageView imageView = initPop();
                // Loads the full-size ServerPath, not the thumbnail shown in the row.
                Glide.with(mContext).load(mDatas.get(position).get("ServerPath")).into(imageView);
                imageView.startAnimation(AnimationUtils.loadAnimation(mContext,R.anim.pop_rotationin));
                // Collects every ServerPath in list order so the preview call receives the whole
                // set along with the tapped position.
                List<String> imgs = new ArrayList<>();
                for (Map<String, String> map :
                        mDatas) {
                    imgs.add(map.get("ServerPath"));
                }
                H.localImgPreviewIterator(mContext, imageView, imgs, position);
            }
        };

        mAdapter = new BaseAdapter() {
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
                // Every row reports id 0.
                return 0;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                final Map<String, String> item = mDatas.get(position);
                // A new row is inflated on every call and convertView is ignored, so rows are
                // never recycled.
                View view = getLayoutInflater().inflate(R.layout.item_license, null, false);
                ImageView iv_license = (ImageView) view.findViewById(R.id.iv_license);
                TextView tv_type = (TextView) view.findViewById(R.id.tv_type);
                // The "id" value becomes a position in the type names as in IdentifyActivity1:
                // id 8 reads types[1], ids 1 and 7 read types[id - 1], any other id types[id].
                int id = Integer.parseInt(item.get("id"));
                tv_type.setText(types[id == 8 ? 1 : id == 1 || id == 7 ? id - 1 : id]);
                // Shows the small ThumbServerPath image in the row, cropped to fill it, with a
                // placeholder drawable.
                Glide.with(mContext)
                        .setDefaultRequestOptions(RequestOptions.placeholderOf(R.drawable.img_placeholder))
                        .setDefaultRequestOptions(RequestOptions.centerCropTransform())
                        .load(item.get("ThumbServerPath")).into(iv_license);
                // Same full-size preview as getFullImgListener, but the position is captured from
                // getView rather than read from a tag.
                iv_license.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ImageView imageView = initPop();
                        Glide.with(mContext).load(mDatas.get(position).get("ServerPath")).into(imageView);
                        imageView.startAnimation(AnimationUtils.loadAnimation(mContext,R.anim.pop_rotationin));
                        List<String> imgs = new ArrayList<>();
                        for (Map<String, String> map :
                                mDatas) {
                            imgs.add(map.get("ServerPath"));
                        }
                        H.localImgPreviewIterator(mContext, imageView, imgs, position);
                    }
                });
                return view;
            }
        };
        lsv.setAdapter(mAdapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == C.REQUEST_CODE_PICK) {
            int resID = data.getIntExtra(C.CMD, -1);
            // -1 is the default used when the result carries no C.CMD extra.
            if (resID == -1) {
                app.popNotify(app, "返回出现异常!", App.ALARM);
                return;
            }
            String hisItem = data.getStringExtra(C.RESULT_EXTRA);
            String item = data.getStringExtra(C.RESULT);
            String id = data.getStringExtra(C.ID);
            // This is the view whose id startVehPick sent as C.CMD.
            TextView tv = (TextView) findViewById(resID);
            if (!TextUtils.isEmpty(hisItem)) {
                id = hisItem.split(",")[1];
                tv.setText(hisItem.split(",")[0]);
                tv.setTag(id);
            } else if (!TextUtils.isEmpty(item)) {
                tv.setText(item.split(",")[0]);
                tv.setTag(id);
            } else {
                SharedPreferences share_his = getSharedPreferences(
                        getPackageName(), Context.MODE_PRIVATE);
                String his = share_his
                        .getString(getString(R.string.VEHCODE_HIS), "");
                if (TextUtils.isEmpty(his)) {
                    app.popToast(mContext, "请选择车辆");
                    return;
                }
                String[] vehs = his.split(";");
                id = vehs[0].split(",")[1];
                tv.setText(vehs[0].split(",")[0]);
                tv.setTag(vehs[0].split(",")[1]);
            }
            // Runs with whichever id the branch above chose; the id is also stored as the view's
            // tag.
            new RequestLicensePicsTask().execute(id);
        }
    }

    /**
     * 设置PopupWindow,展示图片
     *
     * @param filepath
     */
    public void setPopupWindow(String filepath) {
        Glide.with(mContext).setDefaultRequestOptions(RequestOptions.placeholderOf(R.drawable.img_placeholder))
                .setDefaultRequestOptions(RequestOptions.centerCropTransform())
                .load(filepath).into(initPop());
    }

    /**
     * One popup shared by initPop and setPopupWindow(); initPop's dismiss listener sets it back to
     * null so the next call builds a fresh one.
     */
    private PopupWindow popu;

    /**
     * Builds the popup from R.layout.show_pic if none exists, shows it centred over the decor
     * view, and returns its full_image ImageView for the caller to load into.
     */
    private ImageView initPop() {

        if (popu == null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            final View customView = inflater.inflate(R.layout.show_pic, null);
            popu = new PopupWindow(
                    customView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, true);
            popu.setFocusable(true);
            popu.setOutsideTouchable(true);
            // From API 21, the back key dismisses the popup, and the interceptor consumes touches
            // outside the content so they do not reach the popup's own handling.
            if (Build.VERSION.SDK_INT >= 21) {
                customView.setFocusableInTouchMode(true);
                customView.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            popu.dismiss();
                            return true;
                        }
                        return false;
                    }
                });

                popu.setTouchInterceptor(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        int x = (int) event.getX();
                        int y = (int) event.getY();
                        // A press outside the content's bounds is consumed. Example: with a
                        // content width of 1080, x = -5 and x = 1080 both count as outside, while
                        // x = 1079 does not.
                        if ((event.getAction() == MotionEvent.ACTION_DOWN)
                                && ((x < 0) || (x >= customView.getWidth())
                                || (y < 0) || (y >= customView
                                .getHeight()))) {
                            return true;
                        }
                        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                            L.e("拦截", "pop外部的触摸事件");
                            return true;
                        }
                        return false;
                    }
                });
            }
            WindowManager.LayoutParams lp = getWindow()
                    .getAttributes();
            // Dims the activity window while the popup shows; the dismiss listener below restores
            // alpha 1.
            lp.alpha = 0.6f;
            getWindow().setAttributes(lp);
            popu.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    WindowManager.LayoutParams lp = getWindow()
                            .getAttributes();
                    lp.alpha = 1f;
                    getWindow().setAttributes(lp);
                    popu = null;
                }
            });
            // A background drawable is set on the popup; here it is decoded from
            // R.drawable.edit_bg.
            popu.setBackgroundDrawable(new BitmapDrawable(getResources(),
                    BitmapFactory.decodeResource(getResources(),
                            R.drawable.edit_bg)));
        }
        // The popup is shown only while H.checkActivityActive accepts the activity; otherwise popu
        // is cleared.
        if (H.checkActivityActive(mContext)) {
            popu.showAtLocation(getWindow().getDecorView(),
                    Gravity.CENTER, 0, 0);
        } else {
            popu = null;
        }
        ImageView imageView = (ImageView) popu.getContentView().findViewById(R.id.full_image);
        // FIT_XY stretches the image to the view's full size without keeping its aspect ratio.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        return imageView;
    }

    /**
     * Used as the popup background by setPopupWindow() and recycled by trimBmp when that popup is
     * dismissed.
     */
    private Bitmap bmp;

    /**
     * Clears the stored vehicle id and empties the list; the vehicle name text is left as it is.
     * Both failure paths of the fetch call this.
     */
    public void resetView() {
        tv_vehcode.setTag(null);
        mDatas.clear();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Shows bmp as the popup's background and does nothing while bmp is null. Its dismiss listener
     * recycles bmp and restores window alpha but leaves popu set, so a later call reuses that
     * popup.
     */
    public void setPopupWindow() {
        if (bmp != null) {
            if (popu == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                final View customView = inflater.inflate(R.layout.show_pic, null);
                popu = new PopupWindow(
                        customView, ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT, true);
                popu.setFocusable(true);
                popu.setOutsideTouchable(true);
                popu.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        trimBmp(bmp);
                        WindowManager.LayoutParams lp = getWindow()
                                .getAttributes();
                        lp.alpha = 1f;
                        getWindow().setAttributes(lp);
                    }
                });
            }
            popu.setBackgroundDrawable(new BitmapDrawable(bmp));
            if (H.checkActivityActive(mContext)) {
                popu.showAtLocation(getWindow().getDecorView(),
                        Gravity.CENTER, 0, 0);
            } else {
                popu = null;
            }
        }
    }

    /**
     * 回收图片占用的内存资源
     *
     * @param bmp
     */
    private void trimBmp(Bitmap bmp) {
        if (bmp != null && !bmp.isRecycled()) {
            bmp.recycle();
            System.gc();
        }

    }

    /**
     * MyHandler is static, so it holds no implicit reference to the activity; it receives the
     * activity as ref through the NoLeakHandler constructor and handleMsg.
     */
    private final MyHandler ctrHnadler = new MyHandler(this);

    private static class MyHandler extends NoLeakHandler<LicenseCheckActivity> {
        MyHandler(LicenseCheckActivity activity) {
            super(activity);
        }

        @Override
        protected void handleMsg(final LicenseCheckActivity ref, Message msg) {
            // Message 0 shows an indeterminate "downloading original" dialog and message 1 hides
            // it. Both go through runOnUiThread and use the same progressDialog field as
            // startLoading, so each can hide the other's dialog.
            switch (msg.what) {
                case 0:
                    ref.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ref.progressDialog == null) {
                                ref.progressDialog = new ProgressDialog(ref);
                                ref.progressDialog.setIndeterminate(true);
                                ref.progressDialog.setCancelable(false);
                            }
                            ref.progressDialog.setTitle("正在下载原图...");
                            ref.progressDialog.show();
                        }
                    });
                    break;
                case 1:
                    ref.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ref.progressDialog != null
                                    && ref.progressDialog.isShowing()) {
                                ref.progressDialog.dismiss();
                            }
                        }
                    });
                    break;
            }
        }
    }

    /**
     * Runs the request off the UI thread; onPreExecute and onPostExecute run on the UI thread and
     * bracket it with the loading dialog.
     */
    class RequestLicensePicsTask extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            startLoading("获取证件照中...");
        }

        @Override
        protected String doInBackground(String... args) {
            String result = null;
            // Sent only on failure, with the user-facing text in msg.obj.
            Message msg = app.msgHandler.obtainMessage();
            try {
                // args[0] is the vehicle id chosen in onActivityResult. The reply bytes are
                // BZip2-decompressed and decoded with the platform default charset.
                String url = HttpRequestUtils.getLicensePicsByVehid(app.getUser_2(), args[0]);
                byte[] results = HttpRequestUtils.httpRequest(url,app.getUser_2().getHttp_address());
                results = BZip2Utils.decompress(results);
                result = new String(results);
            } catch (Exception e) {
                L.i(C.LOG_FLAG, e.getMessage());
                msg.obj = "获取证件照失败";
                app.msgHandler.sendMessage(msg);
                // C.FAIL_MSG marks a failed download, so onPostExecute skips parsing and the
                // current list stays shown.
                result = C.FAIL_MSG;
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Message msg = app.msgHandler.obtainMessage();
            if (result != null && !C.FAIL_MSG.equals(result)) {
                try {
                    JSONObject jsonObj = new JSONObject(result);
                    JSONObject content = jsonObj
                            .getJSONObject(C.CONTENT);
                    if (content.getInt(C.RESULT) == C.SUCCESS) {
                        // Empties the old list before the field points at the newly parsed one.
                        mDatas.clear();
                        mDatas = BeanUtil.licensePicsItemParse(content);
                        mAdapter.notifyDataSetChanged();
                    } else {
                        resetView();
                        msg.obj = "获取证件照失败！" + content.getString(C.DESCRIBE);
                        app.msgHandler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    resetView();
                    L.i(C.LOG_FLAG, e.getMessage());
                    msg.obj = "获取证件照出错" + e.getMessage();
                    app.msgHandler.sendMessage(msg);
                }
            }
            stopLoading();
        }

    }
}
