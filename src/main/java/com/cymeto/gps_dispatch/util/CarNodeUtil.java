/*
 * Turns a server JSON payload of group, line and vehicle items into CarNode objects and publishes
 * them on the App. treeParse links the nodes into a parent/child tree. It does this by matching
 * each node's group_id to the id of a node placed in the previous pass, one level per pass. It
 * gathers any leftovers under an extra root and computes vehicle counts for a preview map.
 * treeSimpleParse keeps only ids and codes in a flat map. Both make the first vehicle item the
 * App's last car node when none is set yet.
 */
package com.cymeto.gps_dispatch.util;

import com.amap.api.maps.model.LatLng;
import com.cymeto.gps_dispatch.App;
import com.cymeto.gps_dispatch.bean.CarNode;
import com.cymeto.gps_dispatch.utils.C;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarNodeUtil {

    /**
     * The App's roots, lines, tree map and preview map are replaced only after parsing finishes. A
     * JSONException or NumberFormatException thrown midway leaves them as they were, though
     * lastCarNode may already be set. Vehicles are nodes whose id, as a decimal string, starts
     * with C.CAR_FLAG.
     */
    public static void treeParse(App app, JSONObject o) throws JSONException, IllegalAccessException {

        List<CarNode> roots = new ArrayList<CarNode>();
        List<CarNode> lines = new ArrayList<CarNode>();
        Map<Integer, CarNode> treeMap = new HashMap<Integer, CarNode>();
        List<Integer> treeMapIds = new ArrayList<Integer>();
        List<Integer> rootIds = new ArrayList<Integer>();
        List<CarNode> extraNodes = new ArrayList<CarNode>();
        int alarmtype = 0;
        int onlineVehs = 0;
        int offlineVehs = 0;
        int speedoverVehs = 0;
        int speedoffVehs = 0;
        Map<String,Integer> map = new HashMap<String,Integer>();
        boolean firstCar = false;
        boolean hasLastCar = (app.getLastCarNode() == null) ? false:true;

        JSONArray jsonArray = o.getJSONArray(C.ITEMS);
        for (int i = 0; i < jsonArray.length(); i++) {

            JSONObject jsonObject = jsonArray.getJSONObject(i);
            CarNode newnode = new CarNode();
            newnode.setId(jsonObject.getInt(C.ID));
            newnode.setSelf_code(jsonObject.getString(C.SELF_CODE));
            newnode.setVehicle_code(jsonObject.getString(C.VEHICLE_CODE));
            if (jsonObject.has(C.VIDEO_IP)) {
                newnode.setVideo_ip(jsonObject.getString(C.VIDEO_IP));
            }
            if (jsonObject.has(C.VIDEO_PORT)) {
                newnode.setVideo_port(jsonObject.getString(C.VIDEO_PORT));
            }
            if (jsonObject.has(C.VIDEO_USERNAME)) {
                newnode.setVideo_username(jsonObject.getString(C.VIDEO_USERNAME));
            }
            if (jsonObject.has(C.VIDEO_PASSWORD)) {
                newnode.setVideo_password(jsonObject.getString(C.VIDEO_PASSWORD));
            }
            if (jsonObject.has(C.VIDEO_TERMINAL)) {
                newnode.setVideo_terminal(jsonObject.getString(C.VIDEO_TERMINAL));
            }
            if (jsonObject.has(C.VIDEO_TYPE)) {
                newnode.setVideo_type(jsonObject.getString(C.VIDEO_TYPE));
            }

            if (jsonObject.has(C.OWNERNAME)) {
                newnode.setOwnername(jsonObject.getString(C.OWNERNAME));
            }
            if (jsonObject.has(C.VEHLEN)) {
                newnode.setVehlen(jsonObject.getString(C.VEHLEN));
            }

            newnode.setGroup_id(jsonObject.getInt(C.GROUP_ID));
            newnode.setGroup_name(jsonObject.getString(C.GROUP_NAME));

            double latabc = jsonObject.getDouble(C.LAT_ABC);
            double lngabc = jsonObject.getDouble(C.LNG_ABC);
            // Any coordinate outside -180..180 resets both to 0; for example lat 200, lng 113
            // becomes (0, 0).
            if (latabc > 180 || latabc < -180 || lngabc > 180 || lngabc < -180) {
                latabc = 0;
                lngabc = 0;
            }

            newnode.setLatLng_abc(new LatLng(latabc, lngabc));
            // SPEED arrives as a string; a non-numeric value throws NumberFormatException out of
            // the method.
            float speed = Float.parseFloat(jsonObject.getString(C.SPEED));
            newnode.setSpeed(speed);
            // Vehicles under speed 1 count as stopped; duplicate items of the same id are counted
            // here too and subtracted later.
            if (speed < 1 && String.valueOf(newnode.getId()).startsWith(C.CAR_FLAG)) {
                speedoffVehs++;
            }

            newnode.setAngle(jsonObject.getInt(C.ANGLE));
            newnode.setTime(jsonObject.getString(C.GPS_TIME));
            newnode.setOil_quantity(Float.parseFloat(jsonObject.getString(C.OIL_QUANTITY)));
            newnode.setLine_id(jsonObject.getString(C.LINE));
            newnode.setStation_id(jsonObject.getString(C.STATION));
            newnode.setTelephone(jsonObject.getString(C.TELEPHONE));
            newnode.setSim_code(jsonObject.getString(C.SIM_CODE));
            newnode.setTerminal_code(jsonObject.getString(C.TERMINAL_CODE));


            // ONLINE equal to 0 means offline (STATE_2); any other value means online (STATE_1).
            if (jsonObject.getInt(C.ONLINE) == 0) {
                newnode.setState(C.STATE_2);
                if(String.valueOf(newnode.getId()).startsWith(C.CAR_FLAG)) offlineVehs++;
            } else {
                newnode.setState(C.STATE_1);
                if(String.valueOf(newnode.getId()).startsWith(C.CAR_FLAG)) onlineVehs++;
            }
            alarmtype = BeanUtil.getAlarmFlag( jsonObject.getInt(C.STATE) );
            newnode.setAlarm(alarmtype);
            if(alarmtype == C.ALARM_8 && String.valueOf(newnode.getId()).startsWith(C.CAR_FLAG)) speedoverVehs++;
            Integer nodeid = newnode.getId();
            // A root is a node whose group_id is below 100 and whose group name is empty; roots
            // start expanded.
            if (newnode.getGroup_id() < 100 && newnode.getGroup_name().equals("")) {
                roots.add(newnode);
                rootIds.add(nodeid);
                newnode.setExpand(true);
            }
            if (String.valueOf(newnode.getId()).startsWith(C.LINE_FLAG)) {
                lines.add(newnode);
            }
            // The first item with a given id owns the map entry. Later items with the same id go
            // to extraNodes, so they can be linked and un-counted after the tree is built.
            if (!treeMap.containsKey(nodeid)) {
                treeMap.put(nodeid, newnode);
                treeMapIds.add(nodeid);
            } else {
                extraNodes.add(newnode);
            }

            String tempstr = ""+newnode.getId();
            // Only the first vehicle in item order is considered, and it becomes the last car node
            // only if the App had none before parsing.
            if (!firstCar && tempstr.startsWith(C.CAR_FLAG)) {
                firstCar = true;
                if (!hasLastCar) app.setLastCarNode(newnode);
            }
        }

        int totalVehs = offlineVehs + onlineVehs;
        boolean flag = true;
        int level = 0;
        int i =0;
        int j =0;
        List<Integer> temp = new ArrayList<Integer>();
        // treeMapIds now holds only the non-root ids still waiting for a parent.
        treeMapIds.removeAll(rootIds);
        // Breadth-first attachment. Each pass links every waiting id whose group_id equals an id
        // placed in the previous pass and gives it the pass number as its level. Those ids become
        // the parents for the next pass. Example: with root 5, node 12 (group_id 5) gets level 1,
        // and node 30 (group_id 12) gets level 2 in the second pass. The loop ends on the first
        // pass that attaches nothing.
        while (flag) {
            flag = false;
            level = level + 1;
            Iterator<Integer> iterator_treeMap = treeMapIds.iterator();
            while (iterator_treeMap.hasNext()) {
                i++;
                Integer childid = iterator_treeMap.next();// get currentid
                Iterator<Integer> iterator_list = rootIds.iterator();
                while (iterator_list.hasNext()) {
                    j++;
                    Integer rootid = iterator_list.next();// get rootid

                    if (treeMap.get(childid).getGroup_id() == rootid) {
                        treeMap.get(childid).setParent(rootid);
                        treeMap.get(rootid).setChild(childid);
                        treeMap.get(childid).setLevel(level);
                        if (!flag) flag = true;
                        temp.add(childid);
                        // Removing through the iterator keeps the outer iteration valid, and break
                        // stops at the first matching parent.
                        iterator_treeMap.remove();// remove currentid
                        break;
                    }

                }
            }
            // The next pass looks only for children of the nodes attached in this pass.
            rootIds.clear();// clear rootids
            rootIds.addAll(temp);// add temp
            temp.clear();// clear temp
        }


        // A duplicate is listed as a child of its group's node unless already there. A duplicate
        // vehicle's contributions to the totals are then subtracted, so its id counts once.
        // Duplicates with group_id 0 or an unknown group keep their counts.
        if (extraNodes.size() > 0) {
            for (CarNode extranode : extraNodes) {
                int extra_father_id = extranode.getGroup_id();
                if (extra_father_id != 0 && treeMap.containsKey(extra_father_id) ) {
                    if (!treeMap.get(extra_father_id).getChildren().contains(extranode.getId())) {
                        treeMap.get(extra_father_id).setChild(extranode.getId());
                    }
                    if(String.valueOf(extranode.getId()).startsWith(C.CAR_FLAG)){
                        totalVehs--;
                        if (extranode.getSpeed() < 1) {
                            speedoffVehs--;
                        }
                        if (extranode.getAlarm() == C.ALARM_8){
                            speedoverVehs--;
                        }
                        if (extranode.getState() == C.STATE_2) {
                            offlineVehs--;
                        }else{
                            onlineVehs--;
                        }
                    }


                }
            }
        }

        // Ids left here never joined a chain from a root. A single leftover vehicle becomes a root
        // itself. Otherwise a new CarNode with a fixed self_code is added as a root and stored
        // under its own id, and every leftover becomes its child one level below it.
        if (treeMapIds.size() > 0) {
            if (treeMapIds.size() == 1 && treeMapIds.get(0).toString().startsWith(C.CAR_FLAG)) {
                roots.add(treeMap.get(treeMapIds.get(0)));
            }else{
                CarNode addcar = new CarNode();
                addcar.setSelf_code("未分组车辆");
                roots.add(addcar);
                treeMap.put(addcar.getId(),addcar);
                for(Integer id : treeMapIds){
                    CarNode cd = treeMap.get(id);
                    addcar.setChild(id);
                    cd.setParent(addcar.getId());
                    cd.setLevel(addcar.getLevel() + 1);
                }
            }

        }

        // Guarded because the rate divides by the online plus offline count, which equals
        // totalVehs after the duplicate adjustments.
        if(totalVehs > 0) {
            // Rate in percent, truncated: 45 online of 60 gives 45 * 100 / 60 = 75.
            int onlineRate = onlineVehs * 100 / (onlineVehs + offlineVehs);
            map.put("onlineRate", onlineRate);
        }else{
            map.put("onlineRate",0);
        }
        // The preview map holds onlineRate, totalVehs, onlineVehs, speedoffVehs and speedoverVehs;
        // the offline count is not stored.
        map.put("totalVehs",totalVehs);
        map.put("onlineVehs",onlineVehs);
        map.put("speedoffVehs",speedoffVehs);
        map.put("speedoverVehs",speedoverVehs);

        app.setRoots(roots);
        app.setLines(lines);
        app.setTreeMapAllParams(treeMap);
        app.setPreviewMap(map);
    }

    /**
     * Flat variant that stores only id, self_code and vehicle_code per item, keeping the first
     * item for each id, and publishes through setTreeMap. Roots are replaced only when the result
     * is a single vehicle; otherwise the App's roots stay unchanged.
     */
    public static void treeSimpleParse(App app, JSONObject o) throws JSONException, IllegalAccessException {
        List<CarNode> roots = new ArrayList<CarNode>();
        List<CarNode> lines = new ArrayList<CarNode>();
        Map<Integer, CarNode> treeMap = new HashMap<Integer, CarNode>();
        List<Integer> treeMapIds = new ArrayList<Integer>();
        List<Integer> rootIds = new ArrayList<Integer>();
        List<CarNode> extraNodes = new ArrayList<CarNode>();
        Map<String,Integer> map = new HashMap<String,Integer>();
        boolean firstCar = false;

        boolean hasLastCar = (app.getLastCarNode() == null) ? false:true;

        JSONArray jsonArray = o.getJSONArray(C.ITEMS);
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            CarNode newnode = new CarNode();
            Integer nodeid = jsonObject.getInt(C.ID);
            newnode.setId(nodeid);
            newnode.setSelf_code(jsonObject.getString(C.SELF_CODE));
            newnode.setVehicle_code(jsonObject.getString(C.VEHICLE_CODE));
            if (!treeMap.containsKey(nodeid)) {
                treeMap.put(nodeid, newnode);
                treeMapIds.add(nodeid);
            }

            if (!firstCar && String.valueOf(newnode.getId()).startsWith(C.CAR_FLAG)) {
                firstCar = true;
                if (!hasLastCar) app.setLastCarNode(newnode);

            }


        }

        app.setTreeMap(treeMap);
        if (treeMapIds.size() == 1 && treeMapIds.get(0).toString().startsWith(C.CAR_FLAG)) {
            roots.add(treeMap.get(treeMapIds.get(0)));
            app.setRoots(roots);
        }

    }


    /**
     * Returns false when self_code contains any of the listed substrings and true otherwise; a
     * null self_code throws NullPointerException.
     */
    private static boolean checkCSG(String self_code){
        if (self_code.contains("示例客户一") ||
            self_code.contains("示例客户二") ||
            self_code.contains("示例客户三") ||
            self_code.contains("示例客户四") ||
            self_code.contains("示例客户五") ||
            self_code.contains("维修车辆") ||
            self_code.contains("示例客户六") ||
            self_code.contains("示例客户七") ||
            self_code.contains("ceshi") ||
            self_code.contains("示例客户八") ||
            self_code.contains("测试") ||
            self_code.contains("示例客户九") ||
            self_code.contains("示例客户十") ||
            self_code.contains("示例客户十一")) {
            return false;
        }else{
            return true;
        }
    }
}
