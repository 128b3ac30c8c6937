/*
 * Lists one level of the video platform's resource tree. onCreate starts a worker thread that runs
 * ResourceControl.reqResList; the result comes back through onMsg, which moves to the UI thread
 * and fills a string adapter with names.
 */
package com.resource;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.hikvision.vmsnetsdk.CameraInfo;
import com.hikvision.vmsnetsdk.ControlUnitInfo;
import com.hikvision.vmsnetsdk.RegionInfo;
import com.callback.MsgCallback;
import com.callback.MsgIds;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists one level of the video platform's resources: the children of the region given as
 * "region_id", or the top-level control units without it. The platform address comes under
 * "server", as for LiveView.
 */
public class ResourceListActivity extends ListActivity implements MsgCallback {
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        setListAdapter(adapter);
        // The mode depends on whether the extra exists, so a region id of 0 passed explicitly
        // still asks for a region; in root mode the id is not read.
        final boolean byRegion = getIntent().hasExtra("region_id");
        final int regionId = getIntent().getIntExtra("region_id", 0);
        final ResourceControl rc = new ResourceControl(getIntent().getStringExtra("server"));
        rc.setCallback(this);
        // reqResList blocks on the platform's calls, so it runs off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                rc.reqResList(byRegion ? ResourceControl.RES_TYPE_REGION : ResourceControl.RES_TYPE_ROOT, regionId);
            }
        }).start();
    }

    @Override
    public void onMsg(final int msg, final Object data) {
        // onMsg is called on the worker thread, and the adapter may be touched only on the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                // Only the root and region success codes carry a list. Every other code, including
                // the failures that come with a null list, ends here before the cast.
                if (msg != MsgIds.GET_C_F_NONE_SUC && msg != MsgIds.GET_SUB_F_R_SUC) {
                    Toast.makeText(ResourceListActivity.this, "获取资源列表失败", Toast.LENGTH_SHORT).show();
                    return;
                }
                adapter.clear();
                for (Object o : (List<?>) data) {
                    if (o instanceof ControlUnitInfo) {
                        adapter.add(((ControlUnitInfo) o).name);
                    } else if (o instanceof RegionInfo) {
                        adapter.add(((RegionInfo) o).name);
                    } else if (o instanceof CameraInfo) {
                        CameraInfo c = (CameraInfo) o;
                        // Offline cameras get a suffix, so a camera named Gate shows as Gate(离线).
                        adapter.add(c.name + (c.isOnline ? "" : "(离线)"));
                    }
                }
            }
        });
    }
}
