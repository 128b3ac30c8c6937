/*
 * Shows a grid of recorded videos and captured photos from two external-storage folders, and lets
 * the user start a photo or video capture, preview a file, pick files, and delete them or pass
 * them on for upload. The hosting ForensicsActivity gets every result through
 * onFragmentInteraction with a request code, and it also launches the camera and recording
 * activities. Selection state lives in three places that each handler keeps in step: every
 * entity's isSelect flag, the selectedFiles list of URI strings, and the isMultiChoise,
 * isMultiUpload and isAllSelected flags. onCreate must run before onCreateView, because it reads
 * the activity and builds the item listener that onCreateView gives the adapter. onResume checks
 * permissions and starts GPS updates, and onPause stops them.
 */
package com.cymeto.gps_dispatch.activity.fragment.forensicsactivity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.cj.videoeditor.activity.RecordActivity;
import com.cymeto.gps_dispatch.App;
import com.cymeto.gps_dispatch.L;
import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.activity.ForensicsActivity;
import com.cymeto.gps_dispatch.adapter.ImageAdapter;
import com.cymeto.gps_dispatch.bean.User;
import com.cymeto.gps_dispatch.utils.C;
import com.cymeto.gps_dispatch.utils.H;
import com.cymeto.gps_dispatch.viewwidget.EditableDialog;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 本地照片和视频的选择、拍摄与多图上传
 */
public class ImagePickFragment extends Fragment implements  View.OnClickListener {

    /**
     * fragment中自定义相关的字段名称和存储的目录
     */

    private static final MediaType MEDIA_TYPE_PNG = MediaType.parse("image/png");

    /**
     * Both paths are fixed once, when the class loads. loadImageSrcs lists the folders named by
     * the R.string routes but builds each item URL from these constants, so both must name the
     * same folders for the URLs to resolve.
     */
    private static final String DIR_PHOTOS = Environment.getExternalStorageDirectory() + "/cymeto/img/";
    private static final String DIR_VIDEO = Environment.getExternalStorageDirectory() + "/cymeto/video/";

    /***********************关联的activity类型********************/
    private ForensicsActivity activity;

    /************************多图上传模式相关对象**********************/
    private ImageAdapter mImageAdapter;
    // 多图上传的数据集合
    private ArrayList<ImageAdapter.ImageEntity> mImageEntities;
    //上传选中的文件集合
    private List<String> selectedFiles;
    //多选的标题栏相关对象
    private LinearLayout ll_tiltle;
    // 多图上传标题栏张数统计
    private TextView tv_total;
    /**
     * Select-all checkbox. onClick switches its label between the two texts and uses isAllSelected
     * to decide which branch runs.
     */
    private CheckBox allselected;
    //删除按钮对象
    private ImageButton delete;
    //多图上传
    private ImageButton multiupload;
    //等待进度条
    private ProgressBar progressBar;


    /*********************成员字段**************************/

    // 多图上传列表的显示
    private RecyclerView mRecyclerView;
    // fragment回调监听
    private  OnFragmentInteractionListener mListener;
    //pickerImage的列表点击监听,匿名内部类
    private ImageAdapter.OnItemClickListener mOnItemClickListener;
    //app获取
    private App app;
    // 多动作文件标识
    private boolean isMultiChoise;
    /**
     * deleteImgs and the second select-all click reset this to false, so the next click selects
     * everything again.
     */
    private boolean isAllSelected;    // 全/反选标识
    //fragment的参数
    private boolean isMultiUpload;
    /**
     * Set to the number of permissions askForPermission asks for. onRequestPermissionsResult only
     * acts on a result whose grantResults length equals this count.
     */
    private int deniedPermissionSize;//被拒绝的权限的数量
    //如果没有sdcard的权限就不能获取照片等
    private final String [] permissionsRequseted = new String[]{"android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.CAMERA"
            ,"android.permission.ACCESS_FINE_LOCATION"
            ,"android.permission.READ_PHONE_STATE"};

    // onCamera要求的实时拍照图片的名称
    private List<String> listImgNames;
    //定位相关的信息
    private Location lastLocation;
    /**
     * Non-null exactly while initGps(true) has GPS updates registered. initGps(false) unregisters
     * and nulls it, so the next initGps(true) builds a new manager and listener.
     */
    private LocationManager lm;
    private LocationListener locationListener;

    //fragment的设值函数
    public void setMultiUpload(boolean multiUpload) {
        // Switches upload mode and resets the selection: both mode flags follow the argument, the
        // title bar hides, selectedFiles empties and every selected entity is cleared before a
        // full redraw. The adapter, views and lists come from onCreateView, so calling this before
        // the view exists throws a NullPointerException.
        this.isMultiUpload = multiUpload;
        isMultiChoise = multiUpload;
        mImageAdapter.setMulChoice(isMultiChoise);
        //这里而言刷新列表
        tv_total.setText("");
        ll_tiltle.setVisibility(View.GONE);
        selectedFiles.clear();
        for (ImageAdapter.ImageEntity it : mImageEntities) {
            if (it.isSelect == 1) {
                it.isSelect = 0;
            }
        }
        mImageAdapter.notifyDataSetChanged();
    }

    /**
     * The flag goes into the arguments Bundle under C.FLAG. onCreate reads the mode back from the
     * arguments.
     */
    public static ImagePickFragment newInstance(int flag) {
        ImagePickFragment fragment = new ImagePickFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(C.FLAG,flag);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so permissions revoked in settings are asked for again. If
        // location is already granted, this also starts GPS updates.
        this.askForPermission();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops GPS updates while the fragment is hidden. The check in onResume registers them
        // again.
        initGps(false);
    }

    //fragment的生命周期
    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener, or attaching fails with a RuntimeException.
        if(context instanceof OnFragmentInteractionListener){mListener = (OnFragmentInteractionListener) context;}else{
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mListener = null;
    }
    //获取参数与确定当前的模式是单图上传还是多图上传
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //获取活动
        app = App.get();
        // The host must be a ForensicsActivity. onAttach has already run, so getActivity is
        // non-null here.
        activity = (ForensicsActivity)getActivity();
        // A stored value of 1 starts multi-choice upload mode; any other value starts single mode.
        // Bundle.getInt returns 0 for an absent key, which also gives single mode. Both flags
        // start equal.
        isMultiChoise = (getArguments().getInt(activity.getString(R.string.FORENSIC_FLAG)) == 1);
        isMultiUpload = isMultiChoise;
        //多图上传的关键代码
        mOnItemClickListener = new ImageAdapter.OnItemClickListener(){
            @Override
            public void onItemClick(View view, int position, boolean isSelected, int type) {
                //isAdded()决定了是否是fragment是新建好了的,只有绑定了activity,才是onCreate完成了;
                if (ImagePickFragment.this.isAdded()) {
                    switch (type) {
                        // In multi-upload mode the host is first told about a camera request with
                        // a null uri, and the code then falls through to the same location checks
                        // as single mode. In multi-choice delete mode the tap does nothing.
                        case 0:// 相机onCamera
                            // 如果开启多图模式,就多图综合上传
                            if(isMultiChoise&&isMultiUpload){
                                //多选模式中加入了多张拍照的功能,添加进来了列表中
                                activity.onFragmentInteraction(null,C.REQUEST_CODE_CAMERA,null);
                            }else if(isMultiChoise){
                                // 多选删除模式下不拍照
                                break;
                            }
                            // 有网络时使用App的定位信息,否则使用当前的GPS信息
                            if(H.isNetworkConnected(activity)){
                                // When the activity reports a server state error, capture still
                                // goes ahead, with plain timestamp names (normal = true).
                                if(activity.isServerStateError()){
                                    showChoiceDialoge(true);
                                }else if( app.getLocation()!=null) {
                                    // The app's location object exists, but capture only opens
                                    // once it has a non-empty city. Otherwise the user is told to
                                    // wait.
                                    if(!TextUtils.isEmpty(app.getLocation().getCity())){
                                        showChoiceDialoge(true);
                                    }else {
                                        app.popToast(app,"定位中,请稍候或打开GPS...");
                                    }
                                }else {
                                    // No app location at all: the only requirement is an enabled
                                    // GPS provider. Names still carry no coordinates, because
                                    // lastLocation is not checked on this path.
                                    LocationManager mLocMgr = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
                                    //判断GPS模块是否开启
                                    boolean bool = mLocMgr.isProviderEnabled(LocationManager.GPS_PROVIDER);
                                    if(!bool){
                                        app.popToast(app,"定位失败,请开启GPS...");
                                        break;
                                    }
                                    showChoiceDialoge(true);
                                }
                            }else {//无网络时使用原生GPS定位
                                // Offline branch. It needs the GPS provider enabled and a fix in
                                // lastLocation from the initGps listener. Only then does the
                                // dialog open with normal = false, so the photo name embeds
                                // coordinates.
                                LocationManager mLocMgr = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
                                //判断GPS模块是否开启
                                boolean bool = mLocMgr.isProviderEnabled(LocationManager.GPS_PROVIDER);
                                if(!bool){
                                    app.popToast(app,"请开启GPS");
                                    break;
                                }
                                if(lastLocation!=null){
                                    showChoiceDialoge(false);
                                }else {
                                    // No fix yet: show the spinner. onLocationChanged hides it
                                    // when the first fix arrives.
                                    if(progressBar.getVisibility()== View.GONE)progressBar.setVisibility(View.VISIBLE);
                                    app.popToast(app,"暂未获取到GPS信息...请稍等");
                                }
                            }
                            break;
                        case 1://多张图片选择按钮
                            // Toggles isSelect between 0 and 1 and mirrors the change in
                            // selectedFiles. List.remove drops the first equal URL string.
                            // Example: a tap at adapter position 3 toggles mImageEntities index 2.
                            ImageAdapter.ImageEntity item =  mImageEntities.get(position-1);// 这里position-1是因为相机占一个item
                            if (item.isSelect == 0) {
                                item.isSelect = 1;
                                selectedFiles.add(item.url);
                                tv_total.setText("已选中" + selectedFiles.size() + "项");
                            }
                            else if (item.isSelect == 1) {
                                item.isSelect = 0;
                                selectedFiles.remove(item.url);
                                tv_total.setText("已选中" + selectedFiles.size() + "项");
                            }
                            //如果大于0显示上传按钮
                            if(selectedFiles.size()>0&&isMultiUpload){
                                // The upload button shows only in upload mode and only with at
                                // least one selected file. Deselecting the last file hides it
                                // again.
                                multiupload.setVisibility(View.VISIBLE);//多图上传
                            }else {
                                multiupload.setVisibility(View.GONE);
                            }
                            // Uses the adapter position, not the list index, and passes a payload
                            // so the adapter can rebind just the selection state.
                            mImageAdapter.notifyItemChanged(position, Boolean.valueOf(true));
                            break;
                        case 2:// 单张上传和多张图片拍照的照片起到一个预览图片的作用
                            // Preview: a name ending in VIDEO_SUFFIX is looked up under
                            // VIDEO_ROUTE; any other name under IMG_ROUTE.
                            ImageAdapter.ImageEntity item1 = mImageEntities.get(position-1);// 这里position-1是因为相机占一个item
                            File photo ;
                            if(item1.picName.endsWith(ImagePickFragment.this.getString(R.string.VIDEO_SUFFIX))){
                                photo = new File(Environment.getExternalStorageDirectory() + activity.getString(R.string.VIDEO_ROUTE) + item1.picName);
                            }else{
                                photo = new File(Environment.getExternalStorageDirectory() + activity.getString(R.string.IMG_ROUTE) + item1.picName);
                            }
                            // listImgNames is shared with takePhone. For a preview it holds only
                            // this file's name, with every occurrence of the JPG_SUFFIX text
                            // removed.
                            listImgNames.clear();//剪掉后缀
                            listImgNames.add(item1.picName.replace(activity.getString(R.string.JPG_SUFFIX),""));
                            activity.onFragmentInteraction(Uri.fromFile(photo), C.REQUEST_CODE_IMAGE, listImgNames);
                            break;
                    }
                }
            }
            //长按列表的回调
            @Override
            public void onItemLongClick(View view, int position) {
                // Long press is ignored in upload mode. Otherwise it toggles multi-choice delete
                // mode and always unchecks select-all.
                if (ImagePickFragment.this.isAdded()&&!isMultiUpload) {
                    allselected.setChecked(false);
                    // Leaving multi-choice clears every entity's flag. Entering it shows the title
                    // bar with a zero count.
                    if ((isMultiChoise)) {// 退出多选模式
                        isMultiChoise = false;
                        ll_tiltle.setVisibility(View.GONE);
                        //如果没有全选的话长按就分别取消
                        for (ImageAdapter.ImageEntity it : mImageEntities) {
                            if (it.isSelect == 1) {
                                it.isSelect = 0;
                            }
                        }
                    } else {
                        isMultiChoise = true;
                        // 开启多动作文件选择标志时显示标题栏
                        tv_total.setText("已选中0项");
                        ll_tiltle.setVisibility(View.VISIBLE);
                    }
                    // Both branches empty selectedFiles, so the count restarts at zero whichever
                    // way the mode changed.
                    selectedFiles.clear();
                    mImageAdapter.setMulChoice(isMultiChoise);
                    mImageAdapter.notifyDataSetChanged();
                }
            }
        };
    }

    /**
     * 拍照点击的两种方式
     * @param normal 为true时照片名不带经纬度
     */
    private void showChoiceDialoge(final boolean normal) {
        // Offers a photo button and a video button. normal only affects how the photo is named;
        // the video path builds its own address text.
        new EditableDialog.Builder().setTitle("提示:如果没有位置信息,可能不被采信!")
                .setTitleTextColor(ContextCompat.getColor(activity, R.color.colorRedAccent))
                .setCancellable(true)
                .setPositiveButton("拍照片", new DialogInterface.OnClickListener() {
                    @SuppressLint("SimpleDateFormat")
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NumberFormat nf = H.getNumberFormat(6);
                        String photoName ;
                        if (normal) {
                            photoName = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
                        }else{
                            // Name is the 14-digit timestamp, then "-latitude-longitude" formatted
                            // by nf. lastLocation must be non-null, which the offline caller
                            // checks before passing normal = false.
                            photoName = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())+"-"+nf.format(lastLocation.getLatitude())+"-"+nf.format(lastLocation.getLongitude());
                        }
                        // takePhone does nothing unless the fragment is attached and storage is
                        // mounted.
                        takePhone(photoName);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("拍视频", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String address ;
                        // The address is "city-district-street//username" when the app location
                        // has a city, otherwise just the username. It goes to RecordActivity as
                        // the C.ADDRESS extra, and the result reaches the host under
                        // C.REQUEST_CODE_RECORD.
                        if((app.getLocation()!=null)&&!TextUtils.isEmpty(app.getLocation().getCity())){
                                address = app.getLocation().getCity()+"-"+ app.getLocation().getDistrict()
                                    +"-"+app.getLocation().getStreet()+"//"+ app.getUser_2().getUsername();
                        }else {
                            address = app.getUser_2().getUsername();
                        }
                        //录像交给RecordActivity
                        ImagePickFragment.this.activity.startActivityForResult(new Intent(activity, RecordActivity.class).putExtra(C.ADDRESS, address), C.REQUEST_CODE_RECORD);
                        dialog.dismiss();
                    }
                })
                .create(activity).show();
    }


    /**
     * @param file 文件
     * @return 对应的MIMEType
     */
    public String getMIMEType(File file) {
        // Takes the text after the last dot, lower-cased, and looks it up in MimeTypeMap. With no
        // dot, lastIndexOf gives -1 and the whole name is used. Unknown extensions give null.
        // Example: "clip.MP4" gives "mp4", then "video/mp4".
        String fName = file.getName();
    /* 获取文件的后缀名 */
        String end = fName.substring(fName.lastIndexOf(".") + 1, fName.length()).toLowerCase();
        //在MIME和文件类型的匹配表中找到对应的MIME类型。
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(end);
        return type;
    }

    /**
     * With true, registers a GPS listener only when none exists (lm == null), asking for updates
     * every 1000 ms with a 0 m minimum distance. Repeated calls from onResume and the permission
     * callback do not stack listeners. With false, unregisters. The suppression relies on callers
     * reaching this only after a location-permission check or grant.
     */
    @SuppressLint("MissingPermission")
    private void initGps(boolean state) {
        if(state){
            if (lm == null) {
                // Uses the application context, so the manager does not hold the activity.
                lm = (LocationManager)getActivity().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
                    locationListener = new LocationListener() {
                        @Override
                        public void onStatusChanged(String provider, int status, Bundle extras) {
                            L.d("ImagePickFragment", "onStatusChanged" );
                        }
                        @Override
                        public void onProviderEnabled(String provider) {
                            L.d("ImagePickFragment", "onStatusChanged" );
                        }
                        @Override
                        public void onProviderDisabled(String provider) {
                            L.d("ImagePickFragment", "onStatusChanged" );
                        }

                        // 当坐标改变时触发此函数，如果Provider传进相同的坐标，它就不会被触发
                        @Override
                        public void onLocationChanged(Location location) {

                            // Keeps the latest fix for offline photo naming and hides the waiting
                            // spinner shown by the camera tap.
                            if (location != null) {
                                if(progressBar.getVisibility()== View.VISIBLE) progressBar.setVisibility(View.GONE);
                                lastLocation = location;
                            }
                        }
                    };
                // 每隔1s刷新位置
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L,
                        0.0f, locationListener);
                }
        }else{
            // lm is set to null on every false call, registered or not. lastLocation is kept, so
            // an old fix can still name photos after resume.
            if (lm != null)  lm.removeUpdates(locationListener);lm = null;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //构建view
        View view = inflater.inflate(R.layout.activity_pic_list, container, false);
        // The multi-choice title bar starts hidden and appears only on long press or select-all.
        ll_tiltle = (LinearLayout) view.findViewById(R.id.piclist_ll_title);
        ll_tiltle.setVisibility(View.GONE);
        tv_total = (TextView) view.findViewById(R.id.piclist_total);
        allselected = (CheckBox) view.findViewById(R.id.piclist_allselect);
        allselected.setOnClickListener(this);
        delete = (ImageButton) view.findViewById(R.id.af_bt_delete);
        delete.setOnClickListener(this);
        // The upload button is found in the activity's layout, not this fragment's view, so the
        // host layout must contain it.
        multiupload = (ImageButton) activity.findViewById(R.id.fip_ib_multiupload);
        multiupload.setOnClickListener(this);
        progressBar = (ProgressBar) view.findViewById(R.id.ip_waitting_pb);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.pic_list);
        // Three-column vertical staggered grid.
        mRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
        //picker对象
        mImageEntities = new ArrayList<>();
        selectedFiles = new ArrayList<>();
        listImgNames = new ArrayList<>();
        multiupload.setOnClickListener(this);
        // The adapter receives mImageEntities itself. Every later change to that list in this
        // class is followed by a notify call.
        mImageAdapter = new ImageAdapter(activity, mImageEntities, isMultiUpload);
        mRecyclerView.setAdapter(mImageAdapter);
        // Files load before the click listener is attached, so no tap can reach an empty list
        // mid-load.
        loadImageSrcs();      //加载文件数据
        mImageAdapter.setOnItemClickListener(mOnItemClickListener);
        return view;
    }


    /***
     * 用于显示图片和视频
     * 加载显示图片或目录
     */
    private void loadImageSrcs() {
        // Rebuilds the list from disk: videos first, then photos, each group newest first.
        // Selection flags start at 0, so any earlier selection is lost.
        mImageEntities.clear();
//      读取视频List
        File dirVideo = new File(Environment.getExternalStorageDirectory()+getString(R.string.VIDEO_ROUTE));
        if (dirVideo.exists()&&dirVideo.isDirectory()) {
            // The filter also deletes zero-length files. It drops videos whose duration from
            // H.getDurationByUri is 0. If reading the duration throws, the file is still shown.
            File[] videos = dirVideo.listFiles(new FileFilter() {
                @Override
                public boolean accept(File f) {
                    if(f.length()==0){
                        f.delete();
                    }else {
                        try {
                            if (H.getDurationByUri(activity, Uri.fromFile(f))==0){//跳过时长为0的视频
                                return false;
                            }
                        } catch (Exception e) {
                            // 读取时长失败时照常显示
                        }
                    }
                    // A file just deleted reads a length of 0 here, so it is excluded too.
                    return !f.isHidden() && f.length() > 0;
                }
            });
            // Arrays.asList is backed by the array, so sorting the list reorders videos in place
            // before the loop.
            sortFilesByLastModifyTime(Arrays.asList(videos));
            for (File video : videos) {
                // The URL comes from DIR_VIDEO plus the file name, so it matches the form
                // deleteImgs and uploadTask later turn back into a File.
                String path = Uri.fromFile(new File(DIR_VIDEO + video.getName())).toString();
                ImageAdapter.ImageEntity videoentity = new ImageAdapter.ImageEntity();
                videoentity.url = path;
                videoentity.picName = video.getName();//直接为文件名称
                videoentity.isSelect = 0;
                mImageEntities.add(videoentity);
            }
        }

        // Photo folder. Unlike the video folder, it is only checked with isDirectory.
        File dirCapture = new File(
                Environment.getExternalStorageDirectory() + getString(R.string.IMG_ROUTE));
        List<Map<String, Object>> list = new ArrayList<>();

        // delete empty photo files, skip hidden ones
       if (dirCapture.isDirectory()){
        File[] pics = dirCapture.listFiles(new FileFilter()
        {
            @Override
            public boolean accept(File f) {
                if (f.length() == 0) {
                        f.delete();
                }
                return !f.isHidden() && f.length() > 0;
            }
        });
        // listFiles returns null on an I/O error. In that case only the videos already added are
        // shown.
        if (pics == null) {
            mImageAdapter.notifyDataSetChanged();
            return;
        }
        List<File> picsList = Arrays.asList(pics);
        sortFilesByLastModifyTime(picsList);
        for (final File pic : picsList) {
            Map<String, Object> map = new HashMap<>();
            map.put("picName", pic.getName());
            map.put("file", pic);
            list.add(map);
            // Built from DIR_PHOTOS, the same folder takePhone writes to under IMG_ROUTE when both
            // paths agree.
            String path = Uri.fromFile(new File(DIR_PHOTOS + pic.getName())).toString();

            ImageAdapter.ImageEntity entity = new ImageAdapter.ImageEntity();
                entity.url = path;    // url携带文件uri信息
                entity.picName = pic.getName();   //照片的名称需要存进去
                entity.isSelect = 0;
                mImageEntities.add(entity);
        }
       }

        mImageAdapter.notifyDataSetChanged();
        // More than 50 files, videos and photos together, triggers a notice asking the user to
        // clean up.
        if(mImageEntities.size()>50){
            app.popNotify(app,"文件较多,请注意清理!",2,2000);
        }
    }

    /**
     * 图片排序 最近的始终显示在前方
     * @param picsList 待排序的文件列表
     */
    private void sortFilesByLastModifyTime(List<File> picsList) {
        // Sorts newest first. Example: lastModified values 200 and 100 compare as -1, so the file
        // at 200 comes first.
        Collections.sort(picsList, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                long l1 = ((File) o1).lastModified();
                long l2 = ((File) o2).lastModified();
                // 降序
                return l1 > l2 ? -1 : (l1 == l2 ? 0 : 1);
            }
        });
    }

    //此方法需要在列表被回调得到已拍的照片信息的时候调用，相当于更新数据
    public void setPicked(List<String> urls, boolean isMultiUpload) {
            // Each URL is inserted at index 0 in turn, so the last URL ends up on top. Example:
            // [a, b] gives b, a, then the older items. In upload mode the URL joins selectedFiles
            // once; a repeat call still adds another entity.
            for (String url : urls) {
                ImageAdapter.ImageEntity item = new ImageAdapter.ImageEntity();
                item.url = url;
                item.picName = new File(url).getName();
                boolean flag = selectedFiles.contains(url);//防止预览进行重复上传
                if (isMultiUpload) {
                    item.isSelect = 1;
                    if(!flag) selectedFiles.add(url);
                } else {
                    item.isSelect = 0;
                }
                mImageEntities.add(0, item);
            }
            mImageAdapter.notifyDataSetChanged();
            // In upload mode, new captures arrive already selected, so the upload button is shown
            // and the count refreshed.
            if (isMultiUpload) {
                multiupload.setVisibility(View.VISIBLE);
                tv_total.setText(String.format("已选中%d项",selectedFiles.size()));
            }
    }

    /**
     * For each selected URI, removes every matching entity, then deletes the file it names. A
     * string that is not a valid URI is logged and its file left alone. Afterwards the mode resets
     * and the list reloads from disk, so the grid shows what is really stored.
     */
    private void deleteImgs() {
        // Taken before selectedFiles is cleared. The toast reports this count of selected entries.
        int num = selectedFiles.size();
        for (int i = 0 ; i < num ; i ++) {
            String uri = selectedFiles.get(i);
            Iterator<ImageAdapter.ImageEntity> iter = mImageEntities.iterator();
            while (iter.hasNext()) {
                ImageAdapter.ImageEntity selectPhotoEntity = iter.next();
                if (selectPhotoEntity.url.equals(uri)) {
                    iter.remove();
                }
            }
            // 从文件系统删除文件
            try {
                URI wrapUri = new java.net.URI(uri);
                File file = new File(wrapUri);
                file.delete();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
        selectedFiles.clear();
        this.allselected.setChecked(false);
        this.isAllSelected = false;
        this.ll_tiltle.setVisibility(View.GONE);
        // Assigns false to isMultiChoise and passes the same value to the adapter in one step.
        this.mImageAdapter.setMulChoice(this.isMultiChoise = false);
        this.mImageAdapter.notifyDataSetChanged();
        // 文件删除后重新加载数据
        app.popToast(app,num+"个文件被删除");
        loadImageSrcs();
    }

    /**
     * Creates the IMG_ROUTE folder if needed and targets photoName plus JPG_SUFFIX there. The host
     * is told the target uri and name before the camera starts, so the name is known when the
     * result comes back. The host gets listImgNames itself, which the next preview or capture
     * clears.
     */
    public void takePhone(String photoName){
        if (this.isAdded() && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            listImgNames.clear();
            //通过传值方式回调相机相关的参数
            listImgNames.add(photoName);
            File dir = new File(Environment.getExternalStorageDirectory() + getString(R.string.IMG_ROUTE));
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File f = new File(dir, photoName+getString(R.string.JPG_SUFFIX));
            Uri uri = H.getUriByFile(f,activity);// 本地文件转换为Uri
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            //启动相机应用，并将图片存在指定位置
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            activity.onFragmentInteraction(uri,// List的第一位是照片的名称
                    C.REQUEST_CODE_CAMERA, listImgNames);
            activity.startActivityForResult(intent, C.REQUEST_CODE_CAMERA);
        }
    }

    /**
     * Handles the title-bar buttons and the host's upload button.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.af_bt_delete:
                // Delete needs a non-empty selection and a confirmation dialog that cannot be
                // dismissed by tapping outside it.
                if (selectedFiles.size() > 0) {
                    new AlertDialog.Builder(activity)
                            .setTitle("删除提示: 共选中" + selectedFiles.size() + "项")
                            .setCancelable(false)
                            .setIcon(R.drawable.amap_bus)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface Dialog, int which) {
                                    deleteImgs();
                                }
                            })
                            .setNegativeButton("取消", null)
                            .create().show();
                }else{
                    app.popToast(app,"请确认是否选中");
                }
                break;
            case R.id.fip_ib_multiupload:
                // Hands the host the selectedFiles list itself, not a snapshot.
                if(selectedFiles.size()>0){
                    //开启上传多图上传的回调通道
                    activity.onFragmentInteraction(null, C.REQUEST_CODE_IMAGES, selectedFiles);
                }
                break;
            case R.id.piclist_allselect:
                // First click rebuilds selectedFiles from every entity, so the count equals the
                // list size. Second click leaves multi-choice mode entirely rather than just
                // clearing the marks.
                if (!this.isAllSelected) {
                    this.isAllSelected = true;
                    this.allselected.setText("取消");
                    selectedFiles.clear();
                    for (ImageAdapter.ImageEntity item : this.mImageEntities) {
                        selectedFiles.add(item.url);
                        item.isSelect = 1;
                    }
                    tv_total.setText("已选中" + selectedFiles.size() + "项");
                }else {
                    isMultiChoise = false;
                    ll_tiltle.setVisibility(View.GONE);
                    mImageAdapter.setMulChoice(isMultiChoise);
                    allselected.setText("全选");
                    selectedFiles.clear();
                    tv_total.setText("已选中0项");
                    this.isAllSelected = false;
                    for (ImageAdapter.ImageEntity item : mImageEntities) {
                        item.isSelect = 0;
                    }
                }
                mImageAdapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
    }

    /**
     * 权限存在与否
     * @return 是否所有权限都已授予
     */
    private boolean askForPermission() {
        // Returns true only when every listed permission is granted, or on SDK levels below M.
        // Denied names are joined with "/", the trailing slash is cut and the text split again.
        // Example: two denied gives "a/b/", then "a/b", then [a, b], and deniedPermissionSize 2. A
        // granted location permission (index 3) starts GPS.
        boolean rejected = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StringBuilder sb = new StringBuilder();
            for (String permission : permissionsRequseted) {//如果权限没有全部被满足
                if (app.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    rejected = false;
                    sb.append(permission).append("/");
                }else if(permission.equals(permissionsRequseted[3])){
                    initGps(true);
                }
            }
            String permissionDeniedList = sb.toString();
            // Length above 1 means at least one name plus "/" was appended, so at least one
            // permission was denied.
            if( permissionDeniedList.length()>1){
                String[] requiredPermissions = permissionDeniedList.substring(0,permissionDeniedList.length()-1).split("/");
                deniedPermissionSize = requiredPermissions.length;
                requestPermissions(requiredPermissions,
                        C.REQUEST_CODE_PERMISSION_MUST);}
        }
        return rejected;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Acts only when the result count matches the request. Any denial opens the settings
        // dialog. Full approval starts GPS; initGps ignores the call if updates already run.
        if(requestCode ==  C.REQUEST_CODE_PERMISSION_MUST){
            List<String> deniedPermissions = new ArrayList<>();
            if(grantResults.length == deniedPermissionSize){
                for (int i = 0 ; i < grantResults.length ; i ++) {
                    int grantResult = grantResults[i];
                    String permission = permissions[i];
                    if (grantResult != PackageManager.PERMISSION_GRANTED&&!deniedPermissions.contains(permission)) {
                        deniedPermissions.add(permission);
                    }
                }
                if (!deniedPermissions.isEmpty()){
                    popPermissionDialoge();
                }else {
                    initGps(true);
                }
            }

        }
    }

    /**
     * Either button dismisses the dialog, and the dismiss listener calls askForPermission again.
     * Permissions still denied are therefore requested again each time. The settings button first
     * tries the explicit app-details component and falls back to the plain action if that activity
     * is missing.
     */
    private void popPermissionDialoge() {
        new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setTitle("检测到有必需权限未授予!")
                .setPositiveButton("去开启",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface Dialog, int which) {
                        //当前应用详情
                        Intent i = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:"+activity.getPackageName()));
                        try {
                            startActivity(new Intent(i).setComponent(new ComponentName("com.android.settings", "com.android.settings.applications.InstalledAppDetails")));
                        } catch (ActivityNotFoundException e) {
                            startActivity(i);
                        }
                    }
            }).setNegativeButton("知道了",null).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface Dialog) {
                ImagePickFragment.this.askForPermission();
            }
        }).show();
    }

    /**
     * Builds a multipart form with the user's id, server and session fields, plus one "pic_upload"
     * part for each selected URI that parses and exists, all typed image/png. j counts the
     * attached files. The client uses 15 s connect and 20 s read and write timeouts. The POST runs
     * asynchronously, and each callback shows a toast.
     */
    private void uploadTask(List<String> selectedFiles) {
        //上传多张图片,文件key为"pic_upload"
        File sdcache = this.activity.getExternalCacheDir();
        // 10 * 1024 * 1024 = 10485760 bytes of response cache in the external cache folder.
        int cacheSize = 10 * 1024 * 1024;
        OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .cache(new Cache(sdcache.getAbsoluteFile(), cacheSize))
                .build();
        MultipartBody.Builder mbody=new MultipartBody.Builder().setType(MultipartBody.FORM);
        File file;
        int j = 0;
        User user=app.getUser_2();
        mbody.addFormDataPart("userid", String.valueOf(user.getUser_id()));
        mbody.addFormDataPart("server", user.getServer_ip());
        mbody.addFormDataPart("session", user.getSession_id());
        mbody.addFormDataPart("txt_wrong","");
        for (String selectFile : selectedFiles) {
            try {
                file=new File(new URI(selectFile));
                if (file.exists()){
                    L.i("imageName:", file.getName());
                    mbody.addFormDataPart("pic_upload", file.getName(), RequestBody.create(MEDIA_TYPE_PNG, file));
                    j++;
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }


        final RequestBody requestBody =mbody.build();

        final Request request = new Request.Builder().url("http://upload-server.example/weixin/page/UploadImage.aspx")
                .post(requestBody)
                .build();

        // enqueue returns at once. OkHttp runs the request and both callbacks on its own
        // background thread, not the main thread.
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Looper.getMainLooper();
                Looper.prepare();
                app.popToast(app,"上传任务失败...");
                Looper.loop();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Looper.getMainLooper();
                Looper.prepare();
                app.popToast(app,"上传成功...");
                Looper.loop();
            }
        });

    }


    
    /***********************允许实现此接口的activity根据请求码来获取文件标识******************/

    public interface OnFragmentInteractionListener {
        /**
         * The host receives a uri that may be null, a request code choosing the action, and a list
         * of names or URL strings that may also be null.
         */
        void onFragmentInteraction(Uri uri,int requestCode,List<String> listNames);
    }
}
