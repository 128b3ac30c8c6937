/*
 * Tree node for the vehicle monitoring device hierarchy, holding ids, a TYPE, a name, an online
 * flag, a parent link and child nodes, and turning itself recursively into JSON.
 */
package com;

import android.text.TextUtils;

import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Node {
    public String id;
    public String deviceId;
    public TYPE type;
    public String name;
    public Node parent;
    public boolean isOnline;
    /**
     * CopyOnWriteArrayList lets the children be read by index in toJson while other threads add to
     * the list.
     */
    public CopyOnWriteArrayList<Node> childs;

    public Node() {
        childs = new CopyOnWriteArrayList<>();
    }

    /**
     * Skips empty id, deviceId and name and a null type, but writes isOnline and a childs array,
     * which is empty for a leaf. Parent is left out, so recursion only goes down the tree.
     */
    public JSONObject toJson() {
        JSONObject js = new JSONObject();
        try {
            if (!TextUtils.isEmpty(id))
                js.put("id", id);
            if (type != null)
                js.put("type", type.getValue());
            if (!TextUtils.isEmpty(deviceId))
                js.put("deviceId", deviceId);
            if (!TextUtils.isEmpty(name))
                js.put("name", name);
            js.put("isOnline", isOnline);
            JSONArray ja = new JSONArray();
            for (int i = 0; i < childs.size(); i++) {
                ja.put(childs.get(i).toJson());
            }
            js.put("childs", ja);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return js;
    }
    @Override
    public String toString() {
        String info = "车辆监控设备节点名:" + name + ",id:" + id + ",type:" + (type == null ? null : type.name()) + ",deviceId:" + deviceId + ",isOnline:" + isOnline + ",chillds:" + childs.size();
        return info;
    }
}
