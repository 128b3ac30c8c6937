/*
 * Splits the study items supplied by the host activity into collapsible groups and lets the user
 * open one as a video. It keeps only the entries whose "i_kind" is "0" and builds a list of
 * distinct group names, plus a map from each name to its entries, both shared with the adapter. On
 * open, it can expand the group that holds the video named in the host's intent. Tapping a row
 * saves the row's shown play time in milliseconds, starts the player with the row's details, and
 * closes the host activity.
 */
package com.cymeto.gps_dispatch.activity.fragment.studyonlineactivity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.activity.JsVideoActivity1;
import com.cymeto.gps_dispatch.activity.StudyOnlineActivity;
import com.cymeto.gps_dispatch.adapter.MyExpanExpandableAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VideoFragment extends Fragment {
    private StudyOnlineActivity mContext;
    /**
     * Holds the host activity's full list after onAttach; onCreate replaces it with only the
     * entries whose "i_kind" is "0".
     */
    private List<Map<String,String>> mLists;
    /**
     * Distinct "c_group" values; an index into this list is a group position in the expandable
     * list, and the same index is used to look up rows in mapList.
     */
    private List<String> spinner_data;
    /**
     * Maps each group name to its entries, in their order in the filtered list.
     */
    private Map<String,List<Map<String,String>>> mapList;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof StudyOnlineActivity) {
            mContext = (StudyOnlineActivity) context;
        }
        // onCreate reads mLists, so the host must be attached first; the fragment lifecycle calls
        // onAttach before onCreate.
        mLists = mContext.getVideoList();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<Map<String,String>> list = new ArrayList<>();
        for (int i = 0; i < mLists.size(); i++) {
            String i_kind = mLists.get(i).get("i_kind");
            if ("0".equals(i_kind)){
                list.add(mLists.get(i));
            }
        }
        // Later steps, including matching the intent's video, see only the "0"-kind entries.
        mLists = new ArrayList<>(list);
        //处理数据
        Set<String> set_data = new HashSet<>();
        spinner_data = new ArrayList<>();

        for (Map<String, String> map : mLists) {
            String c_group = map.get("c_group");
            set_data.add(c_group);
        }
        // Groups come out in HashSet iteration order, not in the order they first appear in the
        // source list.
        spinner_data.addAll(set_data);

        mapList = new HashMap<>();
        for (int i = 0; i < spinner_data.size() ; i++) {
            String group = spinner_data.get(i);
            List<Map<String,String>> temp_list = new ArrayList<>();
            for (int j = 0; j < mLists.size(); j++) {
                String c_group = mLists.get(j).get("c_group");
                // An entry lands in exactly one bucket: the one whose name equals its "c_group".
                if (group.equals(c_group)){
                    temp_list.add(mLists.get(j));
                }
            }
            mapList.put(group,temp_list);
        }

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video, container, false);
        final ExpandableListView exPanda_lv = view.findViewById(R.id.exPanda_lv);
        MyExpanExpandableAdapter videoAdapter = new MyExpanExpandableAdapter(mContext, spinner_data, mapList,"VIDEO");
        exPanda_lv.setAdapter(videoAdapter);

        // With a single group there is nothing to choose, so it opens at once.
        if (spinner_data.size() == 1){
            exPanda_lv.expandGroup(0);
        }
        Intent intent = mContext.getIntent();
        if (intent != null) {
            // 展开传入视频所在的分组
            String video_id = intent.getStringExtra("i_id");
            if (!TextUtils.isEmpty(video_id)){
                String group_id = intent.getStringExtra("group_id");
                String group_name = null;
                // The first match wins: when "group_id" is not "0" the entry is found by its group
                // id, otherwise by the video's own "i_id".
                for (Map<String,String> map : mLists){
                    if(!"0".equals(group_id)){
                        if (group_id.equals(map.get("group_id"))){
                            group_name = map.get("c_group");
                            break;
                        }
                    }else{
                        if (video_id.equals(map.get("i_id"))){
                            group_name = map.get("c_group");
                            break;
                        }
                    }
                }
                if (group_name != null){
                    // Group names are distinct, so at most one group is expanded here.
                    for (int i = 0; i < spinner_data.size(); i++) {
                        if (group_name.equals(spinner_data.get(i))){
                            exPanda_lv.expandGroup(i);
                        }
                    }
                }

            }
        }

        // Expanding a group collapses every other one, so only one stays open; it is attached
        // after the expansion above, so it does not run for that one.
        exPanda_lv.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                for (int i = 0; i < spinner_data.size(); i++) {
                    if(i != groupPosition){
                        exPanda_lv.collapseGroup(i);
                    }
                }
            }

        });
       exPanda_lv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
           @Override
           public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
               // Finds the tapped entry through the same name list and map that were given to the
               // adapter, so both must keep the same order.
               Map<String,String> map = mapList.get(spinner_data.get(groupPosition)).get(childPosition);
               TextView tv_i_play_time = v.findViewById(R.id.tv_i_play_time);
               TextView tv_i_play_kind = v.findViewById(R.id.tv_i_play_kind);
               String i_play_time = tv_i_play_time.getText().toString();
               SharedPreferences sp = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
               // The displayed play time, such as "1时2分3秒", is stored in milliseconds under
               // "set_position" in the preferences file named after the package.
               sp.edit().putInt("set_position",VideoFragment.parse(i_play_time)).apply();
               VideoFragment.this.startActivity(new Intent().setClass(mContext, JsVideoActivity1.class).setData(Uri.parse(map.get("c_file_path"))).putExtra("i_id", map.get("i_id")).putExtra("group_id",map.get("group_id")).putExtra("c_name",map.get("c_name")).putExtra("d_end_time",map.get("d_end_time")).putExtra("i_play_time",map.get("i_play_time")).putExtra("i_play_kind",tv_i_play_kind.getText()));
               // The host is finished right after the player starts, so going back from the player
               // does not return to this list.
               mContext.finish();
               return true;
           }
       });
        return view;
    }
    /**
     * Turns an hour/minute/second text into milliseconds; all three parts must be present, for
     * example "1时2分3秒" gives (3600 + 120 + 3) * 1000 = 3723000.
     */
    public static int parse(String s) {
        // Each unit character becomes a colon, so "1时2分3秒" becomes "1:2:3:".
        String s1 = s.replace("时",":").replace("分",":").replace("秒",":");

        // 把一个字符串解析成毫秒值
        String timeString1 = s1.substring(0,s1.lastIndexOf(":"));
        // 1.找到:的位置
        int index1 = timeString1.indexOf(":");
        int index2 = timeString1.indexOf(":",index1 + 1);

        // 2.截取时分秒(字符串)
        String hourString = timeString1.substring(0, index1);
        String minuteString = timeString1.substring(index1 + 1, index2);
        String secondString = timeString1.substring(index2 + 1);

        // 3.把字符串类型转为整型
        int hour = Integer.parseInt(hourString);
        int minute = Integer.parseInt(minuteString);
        int second = Integer.parseInt(secondString);

        // 4.转为毫秒值
        int hourMills = hour * 60 * 60;
        int minuteMills = minute * 60;

        int allMillis = (hourMills + minuteMills + second)*1000;
        return allMillis;
    }
}
