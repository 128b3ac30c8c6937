/*
 * Shows the host activity's entries whose "i_kind" is "1" as collapsible groups and opens a tapped
 * entry's file in a document viewer. The host list is filtered in onCreate into a list of distinct
 * group names and a map from each name to its entries. The adapter and the child-click lookup both
 * use these, so their orders must agree. Only one group stays open at a time, and a single group
 * opens on its own.
 */
package com.cymeto.gps_dispatch.activity.fragment.studyonlineactivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.activity.StudyOnlineActivity;
import com.cymeto.gps_dispatch.activity.WordActivity;
import com.cymeto.gps_dispatch.adapter.MyExpanExpandableAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WordFragment extends Fragment {
    private StudyOnlineActivity mContext;
    /**
     * Starts as the host's full list and is replaced in onCreate by only the "1"-kind entries.
     */
    private List<Map<String, String>> mLists;
    /**
     * Distinct group names in HashSet iteration order; each index is the group's position in the
     * list view.
     */
    private List<String> spinner_data;
    private Map<String, List<Map<String, String>>> mapList;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof StudyOnlineActivity) {
            mContext = (StudyOnlineActivity) context;
        }
        // Read here because onCreate, which runs after onAttach, filters this list.
        mLists = mContext.getVideoList();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> stringStringMap : mLists) {
            String i_kind = stringStringMap.get("i_kind");
            if ("1".equals(i_kind)) {
                list.add(stringStringMap);
            }
        }
        mLists = new ArrayList<>(list);
        //处理数据
        Set<String> set_data = new HashSet<>();
        spinner_data = new ArrayList<>();

        for (Map<String, String> map : mLists) {
            String c_group = map.get("c_group");
            set_data.add(c_group);
        }
        // The set removes duplicate names, so each group appears once whatever the number of
        // entries in it.
        spinner_data.addAll(set_data);

        mapList = new HashMap<>();
        for (int i = 0; i < spinner_data.size(); i++) {
            String group = spinner_data.get(i);
            List<Map<String, String>> temp_list = new ArrayList<>();
            for (int j = 0; j < mLists.size(); j++) {
                String c_group = mLists.get(j).get("c_group");
                if (group.equals(c_group)) {
                    temp_list.add(mLists.get(j));
                }
            }
            // For example, entries with groups A, B, A give A to two entries and B to one.
            mapList.put(group, temp_list);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_word, container, false);
        final ExpandableListView exPanda_lv = view.findViewById(R.id.exPanda_lv);

        MyExpanExpandableAdapter wordAdapter = new MyExpanExpandableAdapter(mContext, spinner_data, mapList,"WORD");
        exPanda_lv.setAdapter(wordAdapter);
        // With exactly one group it opens at once, since nothing else could be chosen.
        if (spinner_data.size() == 1){
            exPanda_lv.expandGroup(0);
        }
        exPanda_lv.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                for (int i = 0; i < spinner_data.size(); i++) {
                    // Collapsing every other position keeps one group open at a time.
                    if(i != groupPosition){
                        exPanda_lv.collapseGroup(i);
                    }
                }
            }

        });
        exPanda_lv.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            // Only the entry's "c_file_path" is passed on, and unlike the video list the host
            // activity stays open underneath.
            startActivity(new Intent(mContext,WordActivity.class).putExtra("c_file_path",mapList.get(spinner_data.get(groupPosition)).get(childPosition).get("c_file_path")));
            return true;
        });
        return view;
    }
}
