/*
 * Shows the forensic history as a list: creating the view starts RequestImgTask, which fetches the
 * records off the main thread, sorts them newest first and swaps them into pictureList for
 * PictureAdapter. Tapping a row's thumbnail opens a local copy, or downloads it on a plain thread
 * while MyHandler shows the progress field as a percentage. An image is then shown in a
 * full-screen PopupWindow that can be swiped between neighbouring records, and a video is handed
 * to JsVideoActivity. The delete button runs DelImgTask only within three minutes of the row's
 * InsertTime, and a successful delete drops the matching row. The activity field must be set by
 * onAttach before onCreateView, because the loading animation, the adapter and the popup all use
 * it.
 */
package com.cymeto.gps_dispatch.activity.fragment.forensicsactivity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.cymeto.gps_dispatch.App;
import com.cymeto.gps_dispatch.L;
import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.activity.ForensicsActivity;
import com.cymeto.gps_dispatch.activity.JsVideoActivity;
import com.cymeto.gps_dispatch.util.BeanUtil;
import com.cymeto.gps_dispatch.utils.BZip2Utils;
import com.cymeto.gps_dispatch.utils.C;
import com.cymeto.gps_dispatch.utils.H;
import com.cymeto.gps_dispatch.utils.HttpRequestUtils;
import com.cymeto.gps_dispatch.utils.NoLeakHandler;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 实施取证 历史取证记录的界面逻辑
 */

public class ForensicHisFragment extends Fragment {
    private View view;

    /**
     * Set in onAttach only when the host is a ForensicsActivity; otherwise it stays null, and
     * every use below assumes it is set.
     */
    private ForensicsActivity activity;
    private TextView tv_progress;  // 显示进度条
    private ImageView loading;
    private Animation animation;
    private ListView listView;
    private PictureAdapter mAdapter;
    /**
     * One map per record, read through the keys "SqlID", "ServerPath", "ThumbServerPath",
     * "InsertTime" and "describe". RequestImgTask replaces the whole list, and DelImgTask removes
     * single rows from it.
     */
    private List<Map<String, Object>> pictureList;
    private App app;
    /**
     * The user's HTTP address, used as the request endpoint for both tasks; media URLs are built
     * from the same address with its last path segment cut off.
     */
    private String http;
    /**
     * Written by the download thread as a whole percentage and read by MyHandler on the main
     * thread; MyHandler resets it to 0 once it reaches 100.
     */
    private int progress;
    /**
     * Built once by setPopupWindow and reused until a dismiss that recycles bmp sets it back to
     * null.
     */
    private PopupWindow popu;
    /**
     * The full-size bitmap decoded by showBitmap, used as the popup background; the popup's
     * dismiss listener recycles it.
     */
    private Bitmap bmp;


    /**
     * Created before any download can start, because the download thread sends a message through
     * it for every buffer it reads.
     */
    private MyHandler ctrHandler;
    /**
     * Blocks a second thumbnail tap while one open or download is running. It is cleared when the
     * download thread finishes, after a local file is opened, or when no path is available.
     */
    private boolean isRun ;

    public static ForensicHisFragment newInstance() {
        ForensicHisFragment fragment = new ForensicHisFragment();
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        L.i("forensicsFragment", "onCreate()");
        super.onCreate(savedInstanceState);
        // The handler is built from the fragment itself, and its handleMsg receives the fragment
        // back as ref.
        ctrHandler = new MyHandler(ForensicHisFragment.this); //单独专门处理进度
        app = App.get();
        // Read once here, so a later change to the user's address reaches requests made through
        // http only after the fragment is created again.
        http = app.getUser_2().getHttp_address();
        pictureList = new ArrayList<>();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        L.i("forensicsFragment", "onCreateView()");
        view = inflater.inflate(R.layout.fragment_forensics, container, false);
        tv_progress = (TextView) view.findViewById(R.id.ff_tv_progress);
        listView = (ListView) view.findViewById(R.id.ff_lv_list);
        mAdapter = new PictureAdapter();
        listView.setAdapter(mAdapter);
        loading = (ImageView) view.findViewById(R.id.ff_anim_loading);
        // A new query is started every time the view is created, so returning to this fragment
        // reloads the list from the server.
        new RequestImgTask().execute();
        return view;
    }

    private void startLoadingAnimation() {
        // Loaded from the activity, so this needs onAttach to have run; RequestImgTask calls it
        // from onPreExecute, before any call to cancelLoadingAnimation.
        animation = AnimationUtils.loadAnimation(activity, R.anim.rotate);
        loading.setVisibility(View.VISIBLE);
        loading.startAnimation(animation);
    }

    private void cancelLoadingAnimation() {
        // Relies on startLoadingAnimation having assigned animation first, which the
        // onPreExecute/onPostExecute order of RequestImgTask guarantees.
        animation.cancel();
        loading.setVisibility(View.GONE);
    }

    /**
     * Close failures are swallowed, so this can be called from finally blocks that must go on to
     * release other resources.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Decodes the file at uri through the activity's ContentResolver into the bmp field and opens
     * the popup at the given list position. A missing file shows a toast and an out-of-memory
     * error is caught; in both cases bmp stays null and no popup opens.
     */
    private void showBitmap(Uri uri,int position) {
        if (!uri.equals(null)) {
            bmp = null;
            try {
                ContentResolver cr = activity.getContentResolver();
                BitmapFactory.Options options = new BitmapFactory.Options();
                InputStream in = cr.openInputStream(uri);
                try {
                    // Decoded at full size with default options, so a large photo may raise the
                    // OutOfMemoryError handled below.
                    bmp = BitmapFactory.decodeStream(in, null, options);
                } finally {
                    closeQuietly(in);
                }
            } catch (FileNotFoundException e) {
                bmp = null;
                L.e("Exception", e.getMessage());
                app.popToast(app, "打开指定文件失败...");
            } catch (OutOfMemoryError e) {
                //内存不够
                e.printStackTrace();
                bmp = null;
            }
            // The popup opens only when H.checkActivityActive(activity) returns true and a bitmap
            // was decoded.
            if (H.checkActivityActive(activity) && bmp != null) {
                setPopupWindow(position);
            }
        }
    }
    @Override
    public void onResume() {
        L.i("forensicsFragment", "onResume()");
        super.onResume();

    }

    /**
     * 弹出显示全部大图
     *
     */
    public void setPopupWindow(int position)
    {
        // Does nothing without a decoded bmp, so showBitmap is the expected caller.
        if (bmp != null) {
            if (popu == null) {
                final View contentView = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.show_pic, null);

                popu = new PopupWindow(contentView,
                        WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, true);

                popu.setFocusable(true);
                popu.setOutsideTouchable(true);
                // On dismiss, bmp is recycled and both fields are cleared, so the next open
                // inflates a fresh popup instead of reusing one whose bitmap is gone.
                popu.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        if (bmp != null && !bmp.isRecycled()) {
                            bmp.recycle();
                            bmp = null;
                            popu = null;
                            System.gc();
                        }

                        // Resets the window alpha to fully opaque whether or not a bitmap was
                        // recycled.
                        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                        lp.alpha = 1F;
                        activity.getWindow().setAttributes(lp);
                    }
                });
            }

            // The root of R.layout.show_pic is used directly as the ImageView that shows the
            // picture.
            final ImageView imageView = (ImageView) popu.getContentView();

            popu.setBackgroundDrawable(null);

            // The bitmap is set as a background drawable rather than an image source, so it is
            // stretched to the full-screen popup.
            imageView.setBackground(new BitmapDrawable(getResources(), bmp));

            // When the H check fails, the popup is not shown and popu is cleared so the next call
            // builds a new one.
            if (H.checkActivityActive(activity)) {
                popu.setAnimationStyle(R.style.PopPermissionSetting);
                imageView.requestFocus();
                imageView.setClickable(true);
                imageView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        popu.dismiss();
                    }
                });
                // Anchored to the decor view at the centre with no offset, so the match-parent
                // popup covers the whole window.
                popu.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);

                //给弹出窗的谈起图片添加左右滑动的监听
                final float[] x = {0};
                // One-element arrays let the anonymous listener keep the touch-down X and the
                // current index across events. Each time the popup opens, the index starts at the
                // tapped row.
                final int[] currIndex = {position};
                popu.getContentView().setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        boolean isScroll = false;
                        switch (event.getAction()) {
                            // Only the down event returns true, which keeps the up event of the
                            // same gesture coming to this listener.
                            case MotionEvent.ACTION_DOWN:
                                x[0] = event.getX();
                                isScroll = true;
                                break;
                            case MotionEvent.ACTION_UP:
                                // A move of more than 20 pixels to the right steps to the previous
                                // row. For example, a down at x=100 and an up at x=150 gives 50,
                                // so the previous row is tried.
                                if (event.getX() - x[0] > 20) {
                                    int cur = Integer.parseInt((String) pictureList.get(currIndex[0]).get("SqlID"));
                                    // At the first row, break leaves the switch at once, so no new
                                    // image is loaded and the listener returns true.
                                    if (currIndex[0] == 0) {
                                        isScroll = true;
                                        break;
                                    }
                                    int previes = Integer.parseInt((String) pictureList.get(currIndex[0] - 1).get("SqlID"));
                                    // The step is taken only when the neighbouring SqlID differs
                                    // by exactly 1. With cur "42" and previous "41", the index
                                    // moves back; with "42" and "39", it stays but the current
                                    // image is reloaded, because isScroll is still true.
                                    if (Math.abs(cur - previes) == 1) {
                                        currIndex[0]--;
                                        isScroll = true;

                                    }

                                } else if (event.getX() - x[0] < -20) {
                                    int cur = Integer.parseInt((String) pictureList.get(currIndex[0]).get("SqlID"));
                                    // At the last row, a left swipe likewise breaks out with true
                                    // and changes nothing.
                                    if (currIndex[0] == pictureList.size()-1) {
                                        isScroll = true;
                                        break;
                                    }
                                    int next = Integer.parseInt((String) pictureList.get(currIndex[0] + 1).get("SqlID"));
                                    // The same rule applies forwards: the index moves on only when
                                    // the next row's SqlID is one away from the current one.
                                    if (Math.abs(next - cur) == 1) {
                                        currIndex[0]++;
                                        isScroll = true;

                                    }
                                }

                                // Clears the background to white, then loads the new row's
                                // ThumbServerPath at the popup's current size, with a placeholder
                                // shown meanwhile.
                                if (isScroll){

                                    //更新当前显示的新图片
                                    imageView.setBackground(new ColorDrawable(0xffffffff));
                                    // The base URL is the user's HTTP address up to its last '/'.
                                    // For an address ending in "/svc", that segment is dropped and
                                    // ThumbServerPath is appended straight after.
                                    Glide.with(activity)
                                            .setDefaultRequestOptions(RequestOptions.placeholderOf(R.drawable.img_placeholder)
                                                    .override(popu.getContentView().getWidth(),popu.getContentView().getHeight()))
                                            .load(app.getUser_2().getHttp_address().substring(0, app.getUser_2().getHttp_address().lastIndexOf("/")) + pictureList.get(currIndex[0]).get("ThumbServerPath"))
                                            .into(imageView);
                                }
                                // 抬起事件继续交给默认分支处理，不拦截
                            default:
                                // The up case falls through to here, so an up event and any other
                                // action return false. An up also returns false whenever it loaded
                                // a new image.
                                isScroll = false;
                                break;
                        }
                        return isScroll; //滑动事件拦截
                    }
                });
            } else {
                popu = null;
            }
        }

    }
    @Override
    public void onAttach(Context context) {
        L.i("forensicsFragment","onAttach()");
        super.onAttach(context);
        // Any other host leaves activity null.
        if (context instanceof ForensicsActivity) {
            activity = (ForensicsActivity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }
    /**
     * Turns each empty message sent by the download loop into a percentage label, based on
     * whatever the shared progress field holds at the time it is handled.
     */
    private static class MyHandler extends NoLeakHandler<ForensicHisFragment> {

        MyHandler(ForensicHisFragment f) {
            super(f);
        }

        @Override
        protected void handleMsg(ForensicHisFragment ref, Message msg) {
            //进度处理
            if (ref.progress < 100 && ref.progress > 0) {
                ref.tv_progress.setText(ref.progress + "%");
            } else if (ref.progress >= 100) {
                // At 100 or more, the label is cleared and the counter is reset, so the next
                // download starts from an empty label.
                ref.progress = 0;
                ref.tv_progress.setText("");
            }
        }
    }

    /**
     * Caches one row's views in the row's tag, so recycled rows skip findViewById.
     */
    class ViewHolder {
        ImageView img;
        public AppCompatImageView flag;
        TextView time;
        TextView info;
        TextView seq;
        ImageButton del;
    }

    /**
     * Renders pictureList straight from the fragment field. Whichever task changes that list must
     * call notifyDataSetChanged afterwards.
     */
    class PictureAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return pictureList.size();
        }

        @Override
        public Object getItem(int position) {
            // The adapter never looks rows up through getItem or getItemId; getView reads
            // pictureList by position directly.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
                ViewHolder viewHolder;
                // A new row view is inflated only when the ListView has none to recycle; otherwise
                // the cached holder is reused.
                if (convertView == null) {
                    convertView = LayoutInflater.from(activity).inflate(R.layout.picture_item, parent, false);
                    viewHolder = new ViewHolder();
                    viewHolder.img = (ImageView) convertView.findViewById(R.id.pi_iv_img);
                    viewHolder.flag = (AppCompatImageView) convertView.findViewById(R.id.pi_iv_flag);
                    viewHolder.time = (TextView) convertView.findViewById(R.id.pi_tv_time);
                    viewHolder.info = (TextView) convertView.findViewById(R.id.pi_tv_info);
                    viewHolder.seq = (TextView) convertView.findViewById(R.id.pi_tv_seq);
                    viewHolder.del = (ImageButton) convertView.findViewById(R.id.pi_ib_del);

                    convertView.setTag(viewHolder);

                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }

                final Map<String, Object> map = pictureList.get(position);

                String path = (String) map.get("ServerPath");
                // A row is a video when its ServerPath ends with R.string.VIDEO_SUFFIX. That
                // choice controls the flag icon, the thumbnail source and the placeholder.
                boolean isVideo = path.endsWith(getString(R.string.VIDEO_SUFFIX));

                viewHolder.flag.setVisibility(isVideo ? View.VISIBLE : View.GONE);

                // A video row shows the server thumbnail at base address plus ThumbServerPath,
                // while an image row loads ServerPath as given; both are centre-cropped.
                Glide.with(activity)
                        .load(isVideo ? app.getUser_2().getHttp_address().substring(0, app.getUser_2().getHttp_address().lastIndexOf("/")) + (String) map.get("ThumbServerPath")
                                : (String) map.get("ServerPath"))
                        .apply(RequestOptions.placeholderOf(isVideo ? R.drawable.video_placeholder : R.drawable.img_placeholder))
                        .apply(RequestOptions.centerCropTransform())
                        .into(viewHolder.img);

                viewHolder.time.setText((String) map.get("InsertTime"));
                // The five leading spaces indent the description text inside its view.
                viewHolder.info.setText("     " + map.get("describe"));
                // Numbers rows in reverse, so with 5 rows the top row shows "5" and the bottom row
                // shows "1".
                viewHolder.seq.setText(String.valueOf(pictureList.size() - position));

                final String[] inserttime = new String[1];
                viewHolder.del.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //判断当前时间是否超过3分钟
                        inserttime[0] = ((String) map.get("InsertTime")).replace("/", "-");
                        // Deletion is allowed only within 180000 ms (3 minutes) of InsertTime.
                        // Slashes are turned into dashes before the string is parsed with
                        // C.TIME_FORMAT.
                        Date now = new Date();
                        Date insertdate = null;
                        try {
                            insertdate = new SimpleDateFormat(C.TIME_FORMAT).parse(inserttime[0]);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        if (now.getTime() - insertdate.getTime() > 1000 * 60 * 3) {
                            app.popToast(app, "上传已经超过三分钟，无法删除...");
                        } else {
                            // Passes the row's SqlID, and onPostExecute removes the row by that id
                            // when the server reports success.
                            new DelImgTask((String) map.get("SqlID"), position).execute();
                        }
                    }
                });


                // Opens the record's full media: a file already in the local media folder is used
                // directly, otherwise it is downloaded on a background thread first.
                viewHolder.img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!isRun) {
                            isRun = true;
// 本地有图片存在，则直接显示，没有则联网获取并保存到本地显示
                            final String fullImagePath = (String) map.get("ThumbServerPath");
                            // Here the video test is a ".mp4" ending on ThumbServerPath, not the
                            // ServerPath suffix used when drawing the row.
                            boolean isVideo = fullImagePath.endsWith(".mp4");

                            // Videos and images are kept in separate folders under external
                            // storage, and the folder is created on first use.
                            File dir;
                            if (isVideo) {
                                dir = new File(Environment.getExternalStorageDirectory() + activity.getString(R.string.VIDEO_ROUTE)); //视频目录
                            } else {
                                dir = new File(Environment.getExternalStorageDirectory() + activity.getString(R.string.IMG_ROUTE)); //图片目录
                            }
                            if (!dir.exists()) {
                                dir.mkdirs();
                            }
                            // Arrays.toString gives text such as "[a.jpg, b.jpg]" ("null" if the
                            // listing fails), and the check is a substring search on that text,
                            // not an exact name match.
                            String fileslist = Arrays.toString(dir.list());
                            // The local file is named from InsertTime plus the video or JPG
                            // suffix. getName() keeps only the part after the last '/', so that
                            // part alone is looked up and used as the file name.
                            final File f = new File(isVideo ? (String) map.get("InsertTime") + activity.getString(R.string.VIDEO_SUFFIX)
                                    : (String) map.get("InsertTime") + activity.getString(R.string.JPG_SUFFIX));
                            if (!fileslist.contains(f.getName())) {
                                // With no server path there is nothing to download, so the flag is
                                // released straight away.
                                if (TextUtils.isEmpty(fullImagePath)) {
                                    app.popNotify(app, "原图地址不存在!", App.NOTIFY);
                                    isRun = false;
                                } else {
                                    //下载图片并显示
                                    final File file = new File(dir, f.getName());
                                    // Networking runs off the main thread. UI work is posted back
                                    // through activity.runOnUiThread, except the video launch,
                                    // which calls startActivity from this thread.
                                    new Thread() {
                                        public void run() {
                                            HttpURLConnection conn = null;
                                            InputStream in = null;
                                            FileOutputStream out = null;
                                            boolean saved = false;
                                            try {
                                                // Uses the same base URL as the thumbnails (the
                                                // address up to its last '/') followed by
                                                // ThumbServerPath.
                                                URL url = new URL(app.getUser_2().getHttp_address().substring(0, app.getUser_2().getHttp_address().lastIndexOf("/")) + fullImagePath);
                                                conn = (HttpURLConnection) url.openConnection();
                                                conn.setRequestMethod("GET");
                                                conn.setConnectTimeout(15000);

                                                int length = conn.getContentLength();  //获取数据总长度
                                                // Goes ahead only when a positive Content-Length is
                                                // reported and the status is 200. A response of
                                                // unknown length (-1) takes the error branch, like a
                                                // failed request.
                                                if (length > 0 && conn.getResponseCode() == 200) {
                                                    //连接成功 =200
                                                    in = conn.getInputStream();
                                                    out = new FileOutputStream(file);
                                                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

                                                    byte[] buffer = new byte[1024];
                                                    int len;
                                                    double count = 0;
                                                    // The whole body is collected in memory, and each
                                                    // chunk updates progress and sends a message to
                                                    // ctrHandler. For example, 512 of 2048 bytes gives
                                                    // (int)(512/2048*100) = 25.
                                                    while ((len = in.read(buffer)) != -1) {
                                                        //循环读取
                                                        // 计算下载进度
                                                        count += len;
                                                        progress = (int) (count / length * 100);
                                                        Message msg = ctrHandler.obtainMessage();
                                                        ctrHandler.sendMessage(msg);

                                                        outputStream.write(buffer, 0, len);
                                                    }
                                                    // close
                                                    in.close();
                                                    // The collected bytes are written out only after the
                                                    // whole body has arrived, so a partial read never
                                                    // produces a file that is kept.
                                                    final byte[] result = outputStream.toByteArray();
                                                    // A video is saved byte for byte and then opened in
                                                    // JsVideoActivity, but only while the fragment is
                                                    // still attached, hosted and not being removed.
                                                    if (isVideo) {
                                                        out.write(result);
                                                        //close
                                                        outputStream.flush();
                                                        outputStream.close();
                                                        out.flush();
                                                        out.close();
                                                        saved = true;

                                                        Uri uri = Uri.fromFile(file);
                                                        if (activity != null && getHost() != null && H.checkActivityActive(activity) &&
                                                                !ForensicHisFragment.this.isDetached() && !ForensicHisFragment.this.isRemoving())

                                                            startActivity(new Intent(activity, JsVideoActivity.class).setData(uri));
                                                    } else {
                                                        // An image is decoded and re-encoded as JPEG at
                                                        // quality 100 into the file. If decoding or
                                                        // compressing fails, saved stays false and the
                                                        // finally block deletes the file.
                                                        final Bitmap bitmap = BitmapFactory.decodeByteArray(result, 0, result.length);

                                                        //将图片存入到本地
                                                        if (bitmap != null && bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                                                            //close
                                                            outputStream.flush();
                                                            outputStream.close();
                                                            out.flush();
                                                            out.close();
                                                            saved = true;

                                                            // Once the file is saved, the UI thread reopens it
                                                            // from disk through showBitmap to display it at this
                                                            // row's position.
                                                            activity.runOnUiThread(new Runnable() {

                                                                @Override
                                                                public void run() {
                                                                    activity.runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            if (bitmap != null) {
                                                                                Uri uri = Uri.fromFile(file);

                                                                                showBitmap(uri, position);
                                                                            } else {
                                                                                app.popToast(app, "获取图片出现异常!");
                                                                            }
                                                                        }
                                                                    });
                                                                }
                                                            });
                                                        } else {
                                                            L.i("ForensicHisFragment::", "请求网络图片失败");
                                                        }
                                                    }
                                                } else {
                                                    // Any other response length or status only shows an
                                                    // error notice, and nothing is written to the file.
                                                    activity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            app.popNotify(app, "请求出错!", App.NOTIFY);
                                                        }
                                                    });
                                                }
                                            } catch (FileNotFoundException e) {
                                                e.printStackTrace();
                                            } catch (ProtocolException e) {
                                                e.printStackTrace();
                                            } catch (MalformedURLException e) {
                                                e.printStackTrace();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            } finally {
                                                closeQuietly(in);
                                                closeQuietly(out);
                                                if (conn != null) {
                                                    conn.disconnect();
                                                }
                                                // A file that was not fully saved is removed, so a
                                                // later tap does not find a broken local copy and
                                                // open it.
                                                if (!saved) {
                                                    file.delete();
                                                }
                                            }
                                            // Released only after cleanup, so a second tap during
                                            // a download is ignored until this point.
                                            isRun = false;
                                        }
                                    }.start();
                                }
                            } else {
                                // A local copy is opened at once: videos in JsVideoActivity,
                                // images in the popup.
                                Uri uri = Uri.fromFile(new File(dir, f.getName()));
                                if (isVideo)
                                    startActivity(new Intent(activity, JsVideoActivity.class).setData(uri));
                                else
                                    showBitmap(uri, position);
                                isRun = false;
                            }
                        }
                    }
                });
            return convertView;
        }
    }

    //删除图片
    class DelImgTask extends AsyncTask<Integer, Integer, String> {

        /**
         * The server-side id of the record to delete, also used to find its row after success.
         */
        String itemId;
        int position;

        /**
         * 有参构造函数，传入item的sql的id
         */
        public DelImgTask(String itemId, int position) {
            this.itemId = itemId;
            this.position = position;
        }

        @Override
        protected String doInBackground(Integer... params) {
            String s;
            Message m2 = app.msgHandler.obtainMessage();
            // The delete request is built from the current user and the record id, then sent to
            // the http endpoint below.
            String msg = HttpRequestUtils.delImg(app.getUser_2(), itemId);//删除请求的组装
            try {

                // This reply is parsed as plain JSON, while the list query decompresses its reply
                // with BZip2 first.
                byte[] result = HttpRequestUtils.httpRequest(msg, http);         //请求网络
                JSONObject jsonObj = new JSONObject(new String(result));

                JSONObject content = jsonObj.getJSONObject(C.CONTENT);

                // Every path posts a status text to app.msgHandler. Only C.SUCCESS in the C.RESULT
                // field returns C.SUCCESS_MSG, which is what makes onPostExecute remove the row.
                if (content.getInt(C.RESULT) == C.SUCCESS) {     //删除成功
                    m2.obj = ("文件删除成功！");
                    app.msgHandler.sendMessage(m2);
                    s = C.SUCCESS_MSG;
                } else {
                    m2.obj = ("文件删除失败！响应代码：" + content.getInt(C.RESULT));
                    app.msgHandler.sendMessage(m2);
                    s = C.FAIL_MSG;
                }
            } catch (Exception e) {
                // Network, JSON and other exceptions all end up here and return C.FAIL_MSG, so the
                // list is left unchanged.
                m2.obj = ("服务器请求出错……");   //请求出错
                app.msgHandler.sendMessage(m2);
                L.i(C.LOG_FLAG, e.getMessage());
                s = C.FAIL_MSG;

            }
            return s;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Runs on the main thread, so changing pictureList and notifying the adapter here
            // cannot race with getView.
            if (s != null && C.SUCCESS_MSG.equals(s)) {
                if (pictureList.size() > 0) {
                    // The row removed is the one whose SqlID matches the deleted record.
                    for (int i = 0; i < pictureList.size(); i++) {
                        // Only the first row whose SqlID matches is removed; if none matches, the
                        // list keeps its rows and the adapter is still notified.
                        if (itemId.equals(pictureList.get(i).get("SqlID"))) {
                            pictureList.remove(i);
                            break;
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    //获取历史图片
    class RequestImgTask extends AsyncTask<Integer, Integer, String> {

        /**
         * Filled in doInBackground and published only when the query succeeds; after a failure it
         * stays null and is never assigned.
         */
        private List<Map<String, Object>> loaded;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Starts the spinner on the main thread before the request is sent; onPostExecute
            // stops it whatever the result.
            startLoadingAnimation();
        }

        @Override
        protected String doInBackground(Integer... params) {
            String s;
            Message m1 = app.msgHandler.obtainMessage();
            String msg = HttpRequestUtils.requestImg(app.getUser_2(), C.GET_PICTURE);//查询请求的组装
            try {

                // The raw response is BZip2-decompressed before being read as UTF text and parsed
                // as JSON with a C.CONTENT object inside.
                byte[] result = BZip2Utils.decompress(HttpRequestUtils.httpRequest(msg, http));        //请求网络
                JSONObject jsonObj = new JSONObject(new String(result));

                JSONObject content = jsonObj.getJSONObject(C.CONTENT);
                L.i(getTag(), "RequestImgTask:" + jsonObj.toString());
                // Only C.SUCCESS in C.RESULT fills loaded. Any other code posts the code and
                // C.DESCRIBE text to app.msgHandler and returns C.FAIL_MSG.
                if (content.getInt(C.RESULT) == C.SUCCESS) {     //查询成功
                    L.i("RequestImgTask", content.toString());
                    // The list is built on the background thread; it replaces pictureList and the
                    // adapter is told about it on the main thread in onPostExecute.
                    loaded = BeanUtil.pictureParse(content, http);
                    Collections.sort(loaded, new Comparator<Map<String, Object>>() {
                        @Override
                        public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                            // InsertTime strings are compared in reverse text order, so rows whose
                            // timestamps share one fixed-width format come out newest first.
                            return ((String) o2.get("InsertTime")).compareTo((String) o1.get("InsertTime"));
                        }
                    });
                    s = C.SUCCESS_MSG;
                } else {
                    m1.obj = ("查询失败:" + content.getInt(C.RESULT) + " ," + content.getString(C.DESCRIBE));
                    app.msgHandler.sendMessage(m1);
                    s = C.FAIL_MSG;
                }
            } catch (Exception e) {
                // Any exception, including a failed decompress or bad JSON, posts its message text
                // and returns C.FAIL_MSG.
                m1.obj = ("服务器请求出错……" + e.getMessage());   //请求出错
                app.msgHandler.sendMessage(m1);
                L.i(C.LOG_FLAG, e.getMessage());
                s = C.FAIL_MSG;

            }
            return s;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (s != null && C.SUCCESS_MSG.equals(s)) {
                // The list is replaced only on success; after a failure the rows already shown are
                // kept.
                pictureList = loaded;
                mAdapter.notifyDataSetChanged();
            }
            // Always called, so the spinner stops after both success and failure.
            cancelLoadingAnimation();
        }
    }
}
