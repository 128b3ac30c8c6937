/*
 * Lets the user pick a vehicle from a search box, logs into that vehicle's DPSDK video server,
 * walks the server's group tree for the vehicle's channels and lists them; tapping a channel opens
 * PlayActivity with its name, id and the vehicle code. A selection logs out any earlier session,
 * clears the list and channel index, then starts LoginTask. LoginTask logs in and loads group info
 * off the main thread, then calls getGroupList on the main thread with szCoding and rootNode. The
 * methods share ret (the last SDK return code, read by throwException), mDatas, channelNodeIndex
 * and hasFindDev. Login state lives in app: it is set to 1 after a successful login and reset to 0
 * by a successful Logout.
 */
package com.cymeto.gps_dispatch.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dh.DpsdkCore.Dep_Info_Ex_t;
import com.dh.DpsdkCore.Dep_Info_t;
import com.dh.DpsdkCore.Device_Info_Ex_t;
import com.dh.DpsdkCore.Enc_Channel_Info_Ex_t;
import com.dh.DpsdkCore.Get_Channel_Info_Ex_t;
import com.dh.DpsdkCore.Get_Dep_Count_Info_t;
import com.dh.DpsdkCore.Get_Dep_Info_t;
import com.dh.DpsdkCore.IDpsdkCore;
import com.dh.DpsdkCore.Login_Info_t;
import com.dh.DpsdkCore.Return_Value_ByteArray_t;
import com.dh.DpsdkCore.Return_Value_Info_t;
import com.dh.DpsdkCore.fDPSDKDevStatusCallback;
import com.dh.DpsdkCore.fDPSDKDeviceChangeCallback;
import com.dh.DpsdkCore.fDPSDKNVRChnlStatusCallback;
import com.dh.DpsdkCore.fDPSDKStatusCallback;
import com.dh.exception.IDpsdkCoreException;
import com.dh.groupTree.bean.ChannelInfoExt;
import com.dh.groupTree.bean.DHDeviceInfo;
import com.dh.groupTree.bean.TreeNode;
import com.dh.util.Utils;
import com.cymeto.gps_dispatch.App;
import com.cymeto.gps_dispatch.L;
import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.adapter.VehicleFilterAdapter;
import com.cymeto.gps_dispatch.bean.CarNode;
import com.cymeto.gps_dispatch.viewwidget.MyAutoCompleteTextView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 大华网络摄像头
 */
public class WebcamActivity extends Activity {
    private static final String TAG = "WebcamActivity";
    /**
     * Timeout handed to DPSDK_LoadDGroupInfo in loadDGroupInfoLayered, the only place it is used.
     */
    private static final int DPSDK_CORE_DEFAULT_TIMEOUT = 600000;
    private ImageView back;
    private MyAutoCompleteTextView autoCompleteTextView;
    private ListView lsvChannels;
    private ArrayAdapter arrayAdapter;
    private ImageView loading;
    private ImageView clear_actv;
    private Animation animation;

    //大华参数
    private int ret = -1;
    /**
     * GetDeviceListStr appends each device with a nonblank id that it scans, and nothing in this
     * class clears the list, so entries pile up across selections.
     */
    private List<Device_Info_Ex_t> deviceExList;
    /**
     * Coding of the root department; loadDGroupInfoLayered writes it on the background thread, and
     * onPostExecute then passes it to getGroupList.
     */
    private byte[] szCoding = null;
    /**
     * Root of the tree built for the current login; the device status callback walks down from it.
     */
    private TreeNode rootNode = null;
    /**
     * Count holder that is overwritten by every group query, including the recursive ones in
     * getGroupList and those in GetDeviceListStr.
     */
    private Get_Dep_Count_Info_t gdcInfo = null;
    /**
     * Sized from gdcInfo's counts so that DPSDK_GetDGroupInfo can fill its department and device
     * arrays; it is rebuilt for every query.
     */
    private Get_Dep_Info_t gdInfo = null;
    /**
     * Backing list of lsvChannels; only channel nodes are ever added to it, so every row is a
     * playable channel.
     */
    private List<TreeNode> mDatas;
    private App app;
    /**
     * Vehicle picked in the search box: GetDeviceListStr matches its terminal code against device
     * names, and its self code is passed to PlayActivity.
     */
    private CarNode curCarNode;
    /**
     * Reset for each selection and set once any channel is listed; because it is a field, a find
     * in a recursive getGroupList call stops the outer calls from showing the no-data toast.
     */
    private boolean hasFindDev;
    /**
     * Set in onDestroy so that a LoginTask finishing after the activity is gone logs out instead
     * of building the list.
     */
    private boolean destroyed;

    /**
     * Maps a trimmed channel id to its node; addChannelInfoNode writes it and the NVR channel
     * status callback reads it, both under a lock on the map itself.
     */
    private HashMap<String, TreeNode> channelNodeIndex;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set before Logout so that a LoginTask still running sees it in onPostExecute and logs
        // out the session it completes.
        destroyed = true;
        Logout();
    }

    /**
     * Tree queries use this handle, while login and logout use app.getDpsdkCreatHandle.
     */
    private int getDpsdkHandle() {
        return app.getDpsdkHandle();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webcam);
        app = App.get();

        deviceExList = new ArrayList<Device_Info_Ex_t>();
        channelNodeIndex = new HashMap<>();

        back = (ImageView) findViewById(R.id.aw_ib_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        clear_actv = (ImageView) findViewById(R.id.aw_clear_actv);
        loading = (ImageView) findViewById(R.id.aw_anim_loading);
        lsvChannels = (ListView) findViewById(R.id.aw_lsv_channals);
        mDatas = new ArrayList<TreeNode>();
        // Inflates a new row on every call without reusing convertView, and shows the node text.
        arrayAdapter = new ArrayAdapter(this, R.layout.item, mDatas) {
            @NonNull
            @Override
            public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                convertView = getLayoutInflater().inflate(R.layout.item, null);
                TextView textView = (TextView) convertView.findViewById(R.id.i_info);

                textView.setText(mDatas.get(position).getText());
                return convertView;
            }

        };
        lsvChannels.setAdapter(arrayAdapter);

        lsvChannels.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // List entries come from addChannelInfoNode, which gives every node channel info;
                // without it the extras would be left out, but PlayActivity would still start.
                ChannelInfoExt chnlInfoExt = mDatas.get(position).getChannelInfo();

                if (chnlInfoExt != null) {
                    intent.putExtra("channelName", chnlInfoExt.getSzName());
                    intent.putExtra("channelId", chnlInfoExt.getSzId());
                    intent.putExtra("vehcode", curCarNode.getSelf_code());
                }

                intent.setClass(WebcamActivity.this, PlayActivity.class);
                startActivity(intent);
            }
        });

        autoCompleteTextView = (MyAutoCompleteTextView) findViewById(R.id.aw_actv);
        // Suggestions come from app.getTreeMap(), and getItem returns the CarNode that the
        // selection handler reads.
        final VehicleFilterAdapter adapter = new VehicleFilterAdapter(this, R.layout.item, app.getTreeMap());
        autoCompleteTextView.setAdapter(adapter);
        autoCompleteTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button is shown only while there is text to clear.
                if (autoCompleteTextView.getText().toString().length() > 0) {
                    clear_actv.setVisibility(View.VISIBLE);
                } else {
                    clear_actv.setVisibility(View.GONE);
                }
            }
        });

        clear_actv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (autoCompleteTextView.getText().length() != 0) {
                    autoCompleteTextView.setText("");
                }
            }
        });

        autoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A new selection ends the previous session and empties the index, so status
                // callbacks no longer reach nodes from the old tree.
                hasFindDev = false;
                Logout();
                channelNodeIndex.clear();

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
                }

                // The old channel list is emptied at once, before the new login starts.
                mDatas.clear();
                arrayAdapter.notifyDataSetChanged();

                curCarNode = adapter.getItem(position);
                // Setting the text triggers afterTextChanged, which shows the clear button.
                autoCompleteTextView.setText(curCarNode.getSelf_code());
                Login_Info_t loginInfo = new Login_Info_t();
                // getBytes uses the platform default charset, as do the username and password
                // below.
                loginInfo.szIp = curCarNode.getVideo_ip().getBytes();
                // An empty or non-numeric video port attempts no login.
                try {
                    loginInfo.nPort = Integer.parseInt(curCarNode.getVideo_port());
                } catch (NumberFormatException e) {
                    return;
                }
                loginInfo.szUsername = curCarNode.getVideo_username().getBytes();
                loginInfo.szPassword = curCarNode.getVideo_password().getBytes();
                loginInfo.nProtocol = 2; // 0-UDP 1-多播 2-TCP

                // DPSDK_Login runs in doInBackground, so the main thread does not block during
                // login or group loading.
                new LoginTask().execute(loginInfo);
            }
        });
    }

    private void startLoadingAnimation() {
        // A new animation is loaded for each start; cancelLoadingAnimation stops the most recent
        // one, so it must not run before the first start.
        animation = AnimationUtils.loadAnimation(this, R.anim.rotate);
        loading.setVisibility(View.VISIBLE);
        loading.startAnimation(animation);
    }

    private void cancelLoadingAnimation() {
        animation.cancel();
        loading.setVisibility(View.GONE);
    }

    public void Logout() {
        // Runs only while a login is recorded; a successful logout sets the handler to 0, so
        // repeated calls do nothing. A failed logout leaves it set, so the next call tries again.
        if (app.getLoginHandler() != 0) {
            int nRet = IDpsdkCore.DPSDK_Logout(app.getDpsdkCreatHandle(), 30000);
            if (nRet == 0) {
                app.setLoginHandler(0);
                L.i(TAG, "登出大华视频成功");
            } else {
                L.i(TAG, "登出大华视频失败");
            }
        }
    }

    /**
     * 加载当前车辆对应的通道列表
     */
    public synchronized void getGroupList(byte[] coding, TreeNode curNode) {
        if (curNode != null) {
            //Logic group目录结构
            Boolean hasLogicorg = IDpsdkCore.DPSDK_HasLogicOrg(getDpsdkHandle());
            if (!hasLogicorg) {
                gdcInfo = new Get_Dep_Count_Info_t();
                gdcInfo.szCoding = coding;
                // The count query comes first so that Get_Dep_Info_t can be sized; throwException
                // only logs and logs out, and the code continues with whatever gdInfo holds.
                ret = IDpsdkCore.DPSDK_GetDGroupCount(getDpsdkHandle(), gdcInfo);
                throwException("DPSDK_GETDGROUPCOUNT_EXCEPTION");
                gdInfo = new Get_Dep_Info_t(gdcInfo.nDepCount, gdcInfo.nDeviceCount);
                gdInfo.szCoding = coding;
                ret = IDpsdkCore.DPSDK_GetDGroupInfo(getDpsdkHandle(), gdInfo);
                throwException("DPSDK_GETDGROUPINFO_EXCEPTION");
                Dep_Info_t[] dInfo = gdInfo.pDepInfo;
                for (Dep_Info_t aDInfo : dInfo) {
                    TreeNode depNode = new TreeNode(new String(aDInfo.szDepName).trim(), new String(aDInfo.szCoding).trim());
                    // Only the first department whose name matches is followed, because of the
                    // break after the recursive call; other departments are never added to the
                    // tree.
                    if (depNode.getText().equals(app.getUser_2().getServer_name())) {
                        depNode.setType(1);
                        depNode.setParent(curNode);
                        curNode.addChildren(depNode);
                        getGroupList(depNode.getValue().getBytes(), depNode);
                        break;
                    }
                }
                // Runs after the recursion returns as well, so devices at this level are searched
                // even when a deeper level has already listed channels.
                if (GetDeviceListStr(coding, curNode)) {
                    hasFindDev = true;
                    return;
                }
            } else {
                L.e("hasLogicorg", "true");
                Return_Value_Info_t depNum = new Return_Value_Info_t();
                // Here node-type argument 0 counts sub-departments; the call at 298 passes 2 to
                // count channels.
                ret = IDpsdkCore.DPSDK_GetLogicDepNodeNum(getDpsdkHandle(), coding, 0, depNum);
                throwException("DPSDK_GetLogicDepNodeNum_EXCEPTION");
                // One holder is reused for every index; each TreeNode gets its text from new
                // Strings built in that iteration, so later calls do not change earlier nodes.
                Dep_Info_Ex_t dep_Info_Ex_t = new Dep_Info_Ex_t();

                for (int i = 0; i < depNum.nReturnValue; i++) {
                    IDpsdkCore.DPSDK_GetLogicSubDepInfoByIndex(getDpsdkHandle(), coding, i, dep_Info_Ex_t);
                    TreeNode logicDepNode = new TreeNode(new String(dep_Info_Ex_t.szDepName).trim(), new String(dep_Info_Ex_t.szCoding).trim());
                    // Node types set in this class are 1 for a department, 2 for a device
                    // and 3 for a channel.
                    logicDepNode.setType(1);
                    // Sub-departments are attached but not searched further, so only channels
                    // directly under coding are listed.
                    logicDepNode.setParent(curNode);
                    curNode.addChildren(logicDepNode);
                    L.i(TAG, "name of logicDepNode" + new String(dep_Info_Ex_t.szDepName) + "number of logicDepNode" + depNum.nReturnValue);
                }
                Return_Value_Info_t channelNum = new Return_Value_Info_t();
                ret = IDpsdkCore.DPSDK_GetLogicDepNodeNum(getDpsdkHandle(), coding, 2, channelNum);
                Return_Value_ByteArray_t return_Value_ByteArray_t = new Return_Value_ByteArray_t();
                //根据获取到的设备ID，然后在channelInfo中获取到对应的设备信息
                int cNum = channelNum.nReturnValue;
                Enc_Channel_Info_Ex_t[] ecInfo = new Enc_Channel_Info_Ex_t[cNum];
                for (int j = 0; j < cNum; j++) {
                    Enc_Channel_Info_Ex_t enc_Channel_Info_Ex_t = new Enc_Channel_Info_Ex_t();
                    // Fills return_Value_ByteArray_t.szCodeID with the id of channel j, which the
                    // next call uses to fetch that channel's details.
                    IDpsdkCore.DPSDK_GetLogicID(getDpsdkHandle(), coding, j, true, return_Value_ByteArray_t);
                    IDpsdkCore.DPSDK_GetChannelInfoById(getDpsdkHandle(), return_Value_ByteArray_t.szCodeID, enc_Channel_Info_Ex_t);
                    ecInfo[j] = enc_Channel_Info_Ex_t;
                }
                L.i(TAG, "cNum" + cNum);
                addChannelInfoNode(ecInfo, curNode);
                // ret still holds the code from the channel-count call, since the loop calls above
                // do not assign it.
                throwException("DPSDK_GetLogicDepNodeNum_EXCEPTION");
                // Only type-3 children (channels) are listed; the department children added above
                // are skipped.
                for (TreeNode child : curNode.getChildren()) {
                    if (child.getType() == 3) {
                        mDatas.add(child);
                        hasFindDev = true;
                    }
                }
                arrayAdapter.notifyDataSetChanged();
            }
            // Reached only when no level found a channel; it tells the user there is no data and
            // ends the session.
            if (!hasFindDev) {
                app.popToast(app, "无数据...");
                Logout();
            }
        }
    }

    /**
     * 查找与当前车辆终端号对应的设备并加载其通道
     */
    private boolean GetDeviceListStr(byte[] coding, TreeNode curNode) {
        gdcInfo = new Get_Dep_Count_Info_t();
        gdcInfo.szCoding = coding;
        ret = IDpsdkCore.DPSDK_GetDGroupCount(getDpsdkHandle(), gdcInfo);
        throwException("DPSDK_GETDGROUPCOUNT_EXCEPTION");

        gdInfo = new Get_Dep_Info_t(gdcInfo.nDepCount, gdcInfo.nDeviceCount);
        gdInfo.szCoding = coding;

        ret = IDpsdkCore.DPSDK_GetDGroupInfo(getDpsdkHandle(), gdInfo);
        throwException("DPSDK_GETDGROUPINFO_EXCEPTION");

        Device_Info_Ex_t[] dInfo1 = gdInfo.pDeviceInfo;
        List<Device_Info_Ex_t> dInfo2 = new ArrayList<>();
        // Despite its name, port is the insertion index for devices whose nStatus is not 2.
        // Example: A(2), B(1), C(2), D(1) becomes B, D, A, C, so those devices are checked first,
        // in their original order.
        int port = 0;
        for (Device_Info_Ex_t aDInfo1 : dInfo1) {
            if (aDInfo1.nStatus == 2) {
                dInfo2.add(aDInfo1);
            } else {
                dInfo2.add(port, aDInfo1);
                port++;
            }
        }

        for (int k = 0; k < dInfo2.size(); k++) {
            String szid = new String(dInfo2.get(k).szId).trim();
            if (!szid.equals("")) {
                deviceExList.add(dInfo2.get(k));
                String devName = new String(dInfo2.get(k).szName).trim();
                if (devName.equals(curCarNode.getTerminal_code())) {//判断设备是否有对应的通道
                    TreeNode devNode = new TreeNode(devName, szid);
                    DHDeviceInfo DHDeviceInfo1 = new DHDeviceInfo();
                    DHDeviceInfo1.setDeviceId(szid);
                    DHDeviceInfo1.setDeviceName(devName);
                    // Unlike the id and name, the IP, user and password strings are not trimmed.
                    DHDeviceInfo1.setDeviceIp(new String(dInfo2.get(k).szIP));
                    DHDeviceInfo1.setDevicePort(dInfo2.get(k).nPort);
                    DHDeviceInfo1.setUserName(new String(dInfo2.get(k).szUser));
                    DHDeviceInfo1.setPassWord(new String(dInfo2.get(k).szPassword));
                    DHDeviceInfo1.setChannelCount(dInfo2.get(k).nEncChannelChildCount);
                    DHDeviceInfo1.setFactory(dInfo2.get(k).nFactory);
                    DHDeviceInfo1.setStatus(dInfo2.get(k).nStatus);
                    DHDeviceInfo1.setdeviceType(dInfo2.get(k).nDevType);
                    devNode.setDHDeviceInfo(DHDeviceInfo1);

                    // Sized by the device's encoder channel count so that DPSDK_GetChannelInfoEx
                    // can fill pEncChannelnfo.
                    Get_Channel_Info_Ex_t gcInfo = new Get_Channel_Info_Ex_t(dInfo2.get(k).nEncChannelChildCount);
                    gcInfo.szDeviceId = dInfo2.get(k).szId;
                    ret = IDpsdkCore.DPSDK_GetChannelInfoEx(getDpsdkHandle(), gcInfo);
                    throwException("DPSDK_GetChannelInfoEx_EXCEPTION");
                    Enc_Channel_Info_Ex_t[] ecInfo = gcInfo.pEncChannelnfo;
                    addChannelInfoNode(ecInfo, devNode);
                    // A matching device with no kept channels is skipped, and the scan goes on to
                    // later devices with the same name.
                    if (devNode.getChildren().size() > 0) {
                        //获取一个设备下的所有通道
                        devNode.setType(2);
                        devNode.setParent(curNode);
                        curNode.addChildren(devNode);
                        mDatas.addAll(devNode.getChildren());
                        arrayAdapter.notifyDataSetChanged();
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Turns each encoder channel into a type-3 child of devNode and indexes it by id. A channel is
     * kept only if its id is nonblank and either Utils.getChannelRight(nRight, 1L) or
     * Utils.getChannelRight(nRight, 2L) passes.
     */
    private void addChannelInfoNode(Enc_Channel_Info_Ex_t[] ecInfo, TreeNode devNode) {
        for (Enc_Channel_Info_Ex_t anEcInfo : ecInfo) {
            String name = new String(anEcInfo.szName).trim();
            String szId = new String(anEcInfo.szId).trim();
            if (!szId.equals("")
                    && (Utils.getChannelRight(anEcInfo.nRight, 1L) || Utils.getChannelRight(anEcInfo.nRight, 2L))) {
                TreeNode chanNode = new TreeNode(name, szId);
                ChannelInfoExt channelInfo = new ChannelInfoExt();

                // 64-byte buffer that DPSDK_GetDevIdByChnId fills with the channel's device id.
                final byte[] szDevId = new byte[64];
                final Return_Value_Info_t return_Value_Info_t = new Return_Value_Info_t();
                IDpsdkCore.DPSDK_GetDevIdByChnId(getDpsdkHandle(), anEcInfo.szId, szDevId);
                IDpsdkCore.DPSDK_GetChannelStatus(getDpsdkHandle(), anEcInfo.szId, return_Value_Info_t);

                // Starting state from DPSDK_GetChannelStatus; updateNVRChnlStatus later changes it
                // through channelNodeIndex.
                channelInfo.setState(return_Value_Info_t.nReturnValue);
                channelInfo.setDeviceId(new String(szDevId));
                channelInfo.setDevType(anEcInfo.nCameraType);

                channelInfo.setSzId(szId);
                channelInfo.setSzName(name);
                channelInfo.setRight(anEcInfo.nRight);
                chanNode.setChannelInfo(channelInfo);
                chanNode.setType(3);
                chanNode.setParent(devNode);
                // A repeated channel id replaces the earlier entry, so status callbacks then reach
                // only the newest node.
                synchronized (channelNodeIndex) {
                    channelNodeIndex.put(szId.trim(), chanNode);
                }
                devNode.addChildren(chanNode);
                byte[] szLatitude = anEcInfo.szLatitude;
                byte[] szLongitude = anEcInfo.szLongitude;
                try {
                    // The coordinates are decoded as UTF-8 and used only for logging.
                    String Latitude = new String(szLatitude, "UTF-8").trim();
                    String Longitude = new String(szLongitude, "UTF-8").trim();
                    if (!Latitude.equals("") && !Longitude.equals("")) {
                        L.i(TAG, "chnlname = " + name);
                    }
                    L.i(TAG, "Latitude:" + Latitude + "|" + "Longitude:" + Longitude);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                L.i(TAG, "name of logicChannelNode" + name + "number of logicChannelNode" + ecInfo.length);
            }
        }
    }

    /**
     * Reads the field ret, so it must be called right after the SDK call whose code is stored
     * there. On a nonzero code it builds the exception and catches it at once, then logs it and
     * calls Logout; the caller keeps running.
     */
    private void throwException(String message) {
        if (ret != 0) {
            try {
                throw new IDpsdkCoreException(message, ret);
            } catch (IDpsdkCoreException e1) {
                L.e(TAG, e1.toString());
                e1.printStackTrace();
                Logout();
            }
        }
    }

    /**
     * Runs on the LoginTask background thread. It registers the status callbacks before loading so
     * that changes are reported against the new tree, then loads group info and reads the root
     * department, either plain or logical depending on DPSDK_HasLogicOrg. It sets szCoding and
     * rootNode and returns szCoding.
     */
    public synchronized byte[] loadDGroupInfoLayered() {
        IDpsdkCore.DPSDK_SetDPSDKDeviceChangeCallback(getDpsdkHandle(), fDevCallback);
        IDpsdkCore.DPSDK_SetDPSDKDeviceStatusCallback(getDpsdkHandle(), fDevStatusCallback);//设备状态变化的回调函数，需要对设备树里的节点状态进行更新。
        IDpsdkCore.DPSDK_SetDPSDKNVRChnlStatusCallback(getDpsdkHandle(), fNvrChnlStatusCallback);
        Return_Value_Info_t rvInfo2 = new Return_Value_Info_t();
        ret = IDpsdkCore.DPSDK_LoadDGroupInfo(getDpsdkHandle(), rvInfo2, DPSDK_CORE_DEFAULT_TIMEOUT);
        // The code from DPSDK_LoadDGroupInfo is overwritten by the root query below before any
        // check reads ret.
        Boolean hasLogicorg = IDpsdkCore.DPSDK_HasLogicOrg(getDpsdkHandle());

        if (!hasLogicorg) {
            Dep_Info_t dInfo = new Dep_Info_t();
            ret = IDpsdkCore.DPSDK_GetDGroupRootInfo(getDpsdkHandle(), dInfo);
            szCoding = dInfo.szCoding;
            rootNode = new TreeNode(new String(dInfo.szDepName), new String(dInfo.szCoding));
            L.i("loadDGroupInfoLayered", new String(dInfo.szDepName) + new String(dInfo.szCoding) + ret);
        } else {
            Dep_Info_Ex_t dInfoExt = new Dep_Info_Ex_t();
            ret = IDpsdkCore.DPSDK_GetLogicRootDepInfo(getDpsdkHandle(), dInfoExt);
            szCoding = dInfoExt.szCoding;
            rootNode = new TreeNode(new String(dInfoExt.szDepName), new String(dInfoExt.szCoding));
            L.i("loadDGroupInfoLayered", new String(dInfoExt.szDepName) + new String(dInfoExt.szCoding) + ret);
        }
        return szCoding;
    }

    fDPSDKStatusCallback fCallback = new fDPSDKStatusCallback() {
        @Override
        public void invoke(int nPDLLHandle, int nStatus) {
        }
    };
    fDPSDKDeviceChangeCallback fDevCallback = new fDPSDKDeviceChangeCallback() {
        @Override
        public void invoke(int nPDLLHandle, int nChangeType, byte[] szDeviceId, byte[] szDepCode, byte[] szNewOrgCode) {
        }
    };
    /**
     * Converts the id and walks the tree from rootNode to update the matching device node.
     */
    fDPSDKDevStatusCallback fDevStatusCallback = new fDPSDKDevStatusCallback() {
        @Override
        public void invoke(int nPDLLHandle, byte[] szDeviceId, int nStatus) {
            String deviceId = new String(szDeviceId).trim();
            updateDevStatus(deviceId, nStatus, rootNode);
        }
    };
    /**
     * Finds the channel through channelNodeIndex rather than walking the tree from rootNode.
     */
    fDPSDKNVRChnlStatusCallback fNvrChnlStatusCallback = new fDPSDKNVRChnlStatusCallback() {
        @Override
        public void invoke(int nPDLLHandle, byte[] szChnlId, int nStatus) {
            String chnlId = new String(szChnlId).trim();
            updateNVRChnlStatus(chnlId, nStatus, rootNode);
        }
    };

    private void dPSDKDeviceChangeCallback(int nPDLLHandle, int nChangeType, byte[] szDeviceId, byte[] szDepCode, byte[] szNewOrgCode) {
        switch (nChangeType) {
            default:
                return;
        }
    }

    /**
     * Recursive: a type-2 node with a matching device id gets the new status, type-1 and type-0
     * nodes are searched through, and channel nodes end the branch. A null node ends the branch
     * too.
     */
    public void updateDevStatus(String deviceId, int nStatus, TreeNode curNode) {
        if (curNode != null) {
            if (curNode.getType() == 2 && curNode.getDHDeviceInfo().getDeviceId().equals(deviceId)) {
                curNode.getDHDeviceInfo().setStatus(nStatus);
            } else if (curNode.getType() == 1 || curNode.getType() == 0) {
                for (int i = 0; i < curNode.getChildren().size(); i++) {
                    updateDevStatus(deviceId, nStatus, curNode.getChildren().get(i));
                }
            }
        }
    }

    /**
     * The lookup holds the map's lock, the same lock addChannelInfoNode takes when it writes, so
     * it never reads the map in the middle of an update.
     */
    public void updateNVRChnlStatus(String chnlId, int nStatus, TreeNode curNode) {
        TreeNode chnlNode;
        synchronized (channelNodeIndex) {
            chnlNode = channelNodeIndex.get(chnlId);
        }
        if (chnlNode != null) {
            chnlNode.getChannelInfo().setState(nStatus);
        }
    }

    /**
     * onPreExecute and onPostExecute run on the main thread and doInBackground on a worker. Login,
     * compression setup and the possibly long group load all happen off the main thread, and the
     * result code decides what onPostExecute does.
     */
    class LoginTask extends AsyncTask<Login_Info_t, Integer, Integer> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            startLoadingAnimation();
        }

        @Override
        protected Integer doInBackground(Login_Info_t... params) {
            Login_Info_t loginInfo = params[0];
            // The login uses the create handle with a 30000 timeout; the compress type is set and
            // group info loaded only when login returns 0.
            int nRet = IDpsdkCore.DPSDK_Login(app.getDpsdkCreatHandle(), loginInfo, 30000);
            if (nRet == 0) {
                IDpsdkCore.DPSDK_SetCompressType(app.getDpsdkCreatHandle(), 0);
                loadDGroupInfoLayered();
            }

            return nRet;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Recording login handler 1 is what lets Logout act on this session later.
            if (result == 0) {
                // Group loading, which can wait up to DPSDK_CORE_DEFAULT_TIMEOUT, already ran in
                // doInBackground, so only the tree walk runs here on the main thread.

                app.setLoginHandler(1);
                // The activity may have been destroyed while the background work ran; the session
                // is then ended instead of the views being updated.
                if (destroyed) {
                    Logout();
                } else {
                    // loadDGroupInfoLayered set szCoding and rootNode in doInBackground.
                    getGroupList(szCoding, rootNode);
                }

            } else {
                L.d("DpsdkLogin failed:", "" + result);
                Toast.makeText(app, "login failed" + result, Toast.LENGTH_SHORT).show();
                // Logout does nothing unless a handler is already recorded; setting it to 0
                // afterwards leaves the recorded login state cleared either way.
                Logout();
                app.setLoginHandler(0);
            }
            // Runs on both the success and the failure path, so the spinner stops whatever the
            // login result.
            cancelLoadingAnimation();
        }
    }

}
