/*
 * Lists the images added to the device media store within the last two hours whose display name
 * contains "screen", in a three-column grid, so the user can select, delete or hand them to the
 * hosting ForensicsActivity. getShots queries the media store and refills mDatas, the list the
 * ImageAdapter draws. Taps and buttons keep selectedFiles, the chosen file URI strings, in step
 * with each entry's isSelect flag. A content observer registered in onCreate reruns getShots
 * whenever the images table changes and is unregistered in onDestroy. onCreate must run before
 * onCreateView, because it sets activity and creates both lists.
 */
package com.cymeto.gps_dispatch.activity.fragment.forensicsactivity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.cymeto.gps_dispatch.App;
import com.cymeto.gps_dispatch.L;
import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.activity.ForensicsActivity;
import com.cymeto.gps_dispatch.adapter.ImageAdapter;
import com.cymeto.gps_dispatch.util.ScreenshotContentObserver;
import com.cymeto.gps_dispatch.utils.C;
import com.cymeto.gps_dispatch.utils.H;
import com.cymeto.gps_dispatch.viewwidget.WaveLoadingView;
import com.squareup.leakcanary.RefWatcher;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 图片展示
 */
public class RoadStatusFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "RoadStatusFragment";
    private static String ADDRESS = "";

    private ForensicsActivity activity;
    private App app;
    private TextView fl_tv_txt_addr;
    private EditText area;

    private LinearLayout ll_tiltle;
    private TextView tv_total;
    private CheckBox allselected;
    private ImageButton delete;
    private ImageButton multiupload;

    private Button upload;
    /**
     * Chooses the branch of the select-all checkbox click: false selects every entry, true clears
     * them all; deleteImgs resets it to false.
     */
    private boolean isAllSelected;//全选开关
    private RecyclerView mRecyclerView;
    /**
     * The adapter gets this same list instance, so getShots clears and refills it in place rather
     * than replacing it; the adapter only shows the new contents after a notify call.
     */
    private ArrayList<ImageAdapter.ImageEntity> mDatas;
    private ImageAdapter mAdapter;
    private Unbinder unbinder;
    private ForensicsActivity mContext;
    private ProgressDialog progressDialog;
    private SharedPreferences shpref;
    private View view;

    private ScreenshotContentObserver mScreenObserver;

    TextView start,transit,end;
    private ImageView imageView;

    /**
     * Holds the file URI strings of selected entries, matched by string equality against
     * ImageEntity.url when deleting and when restoring selection after a refresh.
     */
    private List<String> selectedFiles;
    private int progress;
    private WaveLoadingView wvw;
    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment RoadStatusFragment.
     */
    public static RoadStatusFragment newInstance() {

        RoadStatusFragment fragment = new RoadStatusFragment();
        return fragment;
    }

    /**
     * One dialog is created on first use and reused afterwards; only its title changes between
     * calls, and setCancelable(false) keeps the back key from closing it.
     */
    private void startLoading(String title) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setCancelable(false);
            progressDialog.setIcon(R.drawable.logo);

        }
        progressDialog.setTitle(title);
        progressDialog.show();
    }

    /**
     * Does nothing if the dialog was never created or is already hidden, so onDestroy can call it
     * unconditionally.
     */
    private void stopLoading() {
        if ((progressDialog != null) && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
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
        // mContext stays null if the host is not a ForensicsActivity.
        if (context instanceof ForensicsActivity) {
            mContext = (ForensicsActivity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The direct cast requires the host to be a ForensicsActivity; any other host throws
        // ClassCastException here.
        activity = (ForensicsActivity) getActivity();
        app = App.get();
        mDatas = new ArrayList<>();
        selectedFiles = new ArrayList<>();
        shpref = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        // The observer is registered here and released in onDestroy, so it outlives view
        // recreation between onDestroyView and onCreateView.
        listenMediaDB();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.activity_pic_list, container, false);

        unbinder = ButterKnife.bind(this, view);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.pic_list);
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);

        mRecyclerView.setLayoutManager(layoutManager);
        ll_tiltle = (LinearLayout) view.findViewById(R.id.piclist_ll_title);
        ll_tiltle.setVisibility(View.VISIBLE);
        tv_total = (TextView) view.findViewById(R.id.piclist_total);
        allselected = (CheckBox) view.findViewById(R.id.piclist_allselect);
        allselected.setOnClickListener(this);
        delete = (ImageButton) view.findViewById(R.id.af_bt_delete);
        delete.setOnClickListener(this);
        // This button is looked up in the activity's layout, not the fragment's view, so the host
        // must already have inflated it.
        multiupload = (ImageButton) activity.findViewById(R.id.fip_ib_multiupload);
        multiupload.setOnClickListener(this);


        // mDatas is filled before the adapter is built, so the first layout pass already shows the
        // screenshots.
        getShots();
        mAdapter = new ImageAdapter(activity, mDatas, true, true);

        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new ImageAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, boolean isSelected, int flag) {
                // Ignores clicks delivered after the fragment was detached, when activity and the
                // views may no longer be usable.
                if (isAdded()) {
                    ImageAdapter.ImageEntity photoItem;
                    switch (flag) {

                        // Flag 1 toggles one entry; e.g. selecting two items then deselecting one
                        // shows "已选中1项" and keeps the upload button visible, which hides again
                        // only when the count reaches zero.
                        case 1://选中
                            photoItem = mDatas.get(position);
                            if (photoItem.isSelect == 0) {
                                photoItem.isSelect = 1;
                                selectedFiles.add(photoItem.url);
                                tv_total.setText("已选中" + selectedFiles.size() + "项");
                            } else if (photoItem.isSelect == 1) {
                                photoItem.isSelect = 0;
                                selectedFiles.remove(photoItem.url);
                                tv_total.setText("已选中" + selectedFiles.size() + "项");
                            }
                            if (selectedFiles.size() > 0) {
                                multiupload.setVisibility(View.VISIBLE);
                            } else {
                                multiupload.setVisibility(View.GONE);
                            }
                            // Rebinds only the tapped item; the non-null payload lets the adapter
                            // update it without a full rebind.
                            mAdapter.notifyItemChanged(position, true);
                            break;
                        case 2://单击图片查看
                            photoItem = mDatas.get(position);
                            activity.onFragmentInteraction(Uri.parse(photoItem.url), C.REQUEST_CODE_IMAGE, null);
                            break;
                    }
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {


            }
        });
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.af_bt_delete:
                // Deletion happens only after the dialog's positive button; the negative button
                // just closes the dialog.
                if (selectedFiles.size() > 0) {
                    new AlertDialog.Builder(activity)
                            .setTitle("删除提示: 共选中" + selectedFiles.size() + "项")
                            .setCancelable(false)
                            .setIcon(R.drawable.amap_bus)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    deleteImgs();
                                }
                            })
                            .setNegativeButton("取消", null)
                            .create().show();
                } else {
                    app.popToast(app, "请确认是否选中");
                }
                break;
            case R.id.fip_ib_multiupload:
                if (selectedFiles.size() > 0){
                    // Passes the fragment's own selectedFiles list, so later changes here, such as
                    // the clear in deleteImgs, act on that same object.
                    activity.onFragmentInteraction(null, C.REQUEST_CODE_IMAGES, selectedFiles);
                }
                break;
            case R.id.piclist_allselect:
                if (!isAllSelected) {
                    isAllSelected = true;
                    allselected.setText("取消");
                    // Clearing first keeps the list free of duplicates; with five entries the
                    // label reads "已选中5项".
                    selectedFiles.clear();
                    for (ImageAdapter.ImageEntity photoItem : mDatas) {
                        selectedFiles.add(photoItem.url);
                        photoItem.isSelect = 1;

                    }
                    tv_total.setText("已选中" + selectedFiles.size() + "项");
                } else {
                    allselected.setText("全选");
                    selectedFiles.clear();
                    tv_total.setText("已选中0项");
                    isAllSelected = false;
                    for (ImageAdapter.ImageEntity photoItem : mDatas) {
                        photoItem.isSelect = 0;
                    }
                }
                // Every entry's isSelect may have changed, so the whole list is redrawn instead of
                // single items.
                mAdapter.notifyDataSetChanged();
                break;
            default:
                break;
        }

    }

    /**
     * size is taken before selectedFiles is cleared; the toast reports how many files were
     * actually deleted.
     */
    private void deleteImgs() {
        int size = selectedFiles.size();
        int deleted = 0;
        for (int i = 0; i < size; i++) {
            final String uri=selectedFiles.get(i);
            // Removes every entry whose url matches, so the grid loses the item even when the file
            // itself cannot be deleted.
            for (Iterator<ImageAdapter.ImageEntity> it = mDatas.iterator(); it.hasNext();) {
                ImageAdapter.ImageEntity value = it.next();
                if (value.url.equals(uri)) {
                    it.remove();
                }
            }
            try {
                // Entries built by getShots use Uri.fromFile, so these strings are file: URIs, the
                // form File(URI) accepts.
                URI fileUri = new URI(uri);
                File file = new File(fileUri);
                // Only successful deletions are counted; e.g. three selected with one failing
                // removes three grid entries but the toast reports 2.
                if (file.delete()) {
                    deleted++;
                }
            } catch (URISyntaxException ex) {
                ex.printStackTrace();
            }
        }
        selectedFiles.clear();
        allselected.setChecked(false);
        isAllSelected = false;
        // Leaves multi-select mode after deletion: the title bar is hidden and the adapter's
        // multi-choice is switched off.
        ll_tiltle.setVisibility(View.GONE);
        mAdapter.setMulChoice(false);
        mAdapter.notifyDataSetChanged();
        app.popToast(app, deleted+"个文件被删除");
    }

    /**
     * Rebuilds the entry list from the media store; entries that were already selected keep their
     * selection.
     */
    private void getShots() {
        ArrayList<ImageAdapter.ImageEntity> list = new ArrayList<>();

        // 原图的列名
        final String orginColumns[] = new String[]{
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATE_ADDED,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATE_MODIFIED
        };

        // 查询最近2小时内文件名含 screen 的图片
        Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                orginColumns, MediaStore.Images.Media.DATE_ADDED + " > ? and " +  MediaStore.Images.Media.DISPLAY_NAME+" like '%"+"screen"+"%'",
                new String[]{(System.currentTimeMillis()-2 * 3600000)/1000+""}, MediaStore.Images.Media.DATE_ADDED + " desc", null);
        // DATE_ADDED is stored in seconds, so the cutoff converts milliseconds; e.g. now =
        // 1,700,000,000,000 ms minus 7,200,000 gives 1,699,992,800,000, divided by 1000 is
        // 1,699,992,800. Results come newest first.
        if (cursor!=null){
            L.i("查询结果", cursor.getCount()+"");
        while (cursor.moveToNext()) {

            ImageAdapter.ImageEntity imageEntity = new ImageAdapter.ImageEntity();

            String origin_id = cursor.getString(cursor.getColumnIndex(orginColumns[0]));

            // Rows without an id are skipped.
            if (origin_id == null) {
                continue;
            }

            String originUri = cursor.getString(cursor.getColumnIndex(orginColumns[3]));
            File file = new File(originUri);
            // Media-store rows whose file no longer exists on disk are dropped, so the grid shows
            // only readable files.
            if (file.exists()) {
                L.i("获取到图片对应的文件", originUri);
                String bucketName = cursor.getString(cursor.getColumnIndex(orginColumns[5]));
                String picName=cursor.getString(cursor.getColumnIndex(orginColumns[2]));

                imageEntity.picName=picName;
                imageEntity.url = Uri.fromFile(file).toString();
                // Restores the tick for a file that was selected before this refresh, since the
                // entries are rebuilt from scratch.
                if (selectedFiles.contains(imageEntity.url)) {
                    imageEntity.isSelect = 1;
                }
                list.add(imageEntity);
            }


        }
        cursor.close();
        }
        // Runs even when the query returned a null cursor; mDatas then becomes empty and the
        // notice below is shown.
        mDatas.clear();
        mDatas.addAll(list);
        if (list.size()==0) {
            app.popNotify(app, "未检测到最近2小时内的截图!", App.NOTIFY);
        }


    }

    @Override
    public void onResume() {
        super.onResume();

        H.interceptChildViewFocus(view);
        // Redraws the grid on return, so selection flags changed while paused are shown.
        if ((mAdapter != null)) {
            mAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopLoading();
        // LeakCanary is told to watch this fragment after destruction and reports it if it stays
        // reachable.
        RefWatcher refWatcher = App.getRefWatcher(activity);
        refWatcher.watch(this);

        // Unregistering and dropping the listener stops media-store changes from calling getShots
        // on a destroyed fragment.
        if (mScreenObserver != null) {
            // 注销监听
            activity.getContentResolver().unregisterContentObserver(mScreenObserver);
            mScreenObserver.setOnChangeListener(null);
            mScreenObserver = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the ButterKnife bindings made in onCreateView, since the view is gone while the
        // fragment may live on.
        unbinder.unbind();
    }


    /**
     * 监听媒体库的改变
     */
    private void listenMediaDB() {
        // The null check keeps a fragment instance from creating or registering more than one
        // observer.
        if (mScreenObserver == null) {
            ScreensHandler sHandler = new ScreensHandler();
            mScreenObserver = new ScreenshotContentObserver(sHandler);
            registerContentObserver();
        }

    }

    /**
     * 注册媒体库监听
     */
    private void registerContentObserver() {
        if (mScreenObserver != null) {
            // 注册监听
            Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // With notifyForDescendants false, notifications for URIs below the images collection
            // are not matched, only those for this URI itself.
            activity.getContentResolver().registerContentObserver(imageUri, false, mScreenObserver);
            mScreenObserver.setOnChangeListener(new ScreenshotContentObserver.onChangeListener() {
                @Override
                public void onChange(Uri photoUri) {
                    // The changed photoUri is not used; the full query runs again, and mDatas is
                    // refilled even when the adapter is not notified.
                    getShots();
                    if (H.checkActivityActive(activity)){
                        mAdapter.notifyDataSetChanged();
                    }
                }

            });

        }
    }

    /**
     * Being static, the handler holds no reference to the fragment; its handleMessage adds nothing
     * beyond the superclass.
     */
    static class ScreensHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

        }
    }


}
