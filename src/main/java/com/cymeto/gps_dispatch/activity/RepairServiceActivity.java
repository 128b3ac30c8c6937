/*
 * Shows a fixed list of repair shops taken from three parallel string-array resources: name, area
 * and phone. initData zips the arrays into one map per shop, keyed by field name. An inline
 * BaseAdapter with a view holder binds each map to a row, and each row's phone text is made
 * tappable. The back button closes the screen.
 */
package com.cymeto.gps_dispatch.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cymeto.gps_dispatch.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Description:维修服务
 */
public class RepairServiceActivity extends Activity {
    private List<Map<String, String>> lists;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_repair_service);
        // The back button only finishes the activity.
        findViewById(R.id.an_ib_back).setOnClickListener(v -> finish());
        ListView listView = (ListView) findViewById(R.id.listView);
        // Must run before the adapter is set, because getCount reads lists.
        initData();
        BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return lists.size();
            }

            @Override
            public Map<String, String> getItem(int position) {
                return lists.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder;
                // Recycled rows reuse the holder stored in their tag, which avoids repeated
                // findViewById calls.
                if (convertView == null) {
                    holder = new ViewHolder();
                    convertView = LayoutInflater.from(RepairServiceActivity.this).inflate(R.layout.item_repair_message, parent, false);
                    holder.repair_name = (TextView) convertView.findViewById(R.id.repair_name);
                    holder.repair_area = (TextView) convertView.findViewById(R.id.repair_area);
                    holder.repair_phone = (TextView) convertView.findViewById(R.id.repair_phone);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                Map<String, String> item = getItem(position);
                holder.repair_name.setText(item.get("repair_name"));
                holder.repair_area.setText(item.get("repair_area"));
                holder.repair_phone.setText(item.get("repair_phone"));
                // The autolink mask together with LinkMovementMethod lets phone numbers detected
                // in the text respond to taps.
                holder.repair_phone.setAutoLinkMask(Linkify.PHONE_NUMBERS);
                holder.repair_phone.setMovementMethod(LinkMovementMethod.getInstance());
                return convertView;
            }

            class ViewHolder {
                TextView repair_name;
                TextView repair_area;
                TextView repair_phone;
            }
        };
        listView.setAdapter(adapter);

    }

    private void initData() {
        String[] repair_name = getResources().getStringArray(R.array.repair_name);
        String[] repair_phone = getResources().getStringArray(R.array.repair_phone);
        String[] repair_area = getResources().getStringArray(R.array.repair_area);


        lists = new ArrayList<>();
        // The arrays are indexed in parallel by the name count, so for 3 names the area and phone
        // arrays need at least 3 entries each.
        for (int i = 0; i < repair_name.length; i++) {
            Map<String, String> map = new HashMap<>();
            map.put("repair_name", repair_name[i]);
            map.put("repair_area", repair_area[i]);
            map.put("repair_phone", repair_phone[i]);
            lists.add(map);
        }
    }
}
