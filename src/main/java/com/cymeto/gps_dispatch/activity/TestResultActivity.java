/*
 * Lists the exam results handed over by TestOnlineActivity. onCreate reads the
 * VideoListSerializable stored under "test_list" in the Intent extras and unwraps its list of
 * string maps. It binds that list to the ListView through an anonymous BaseAdapter, and each row
 * shows four values from its map: test name, driver name, creation time and score.
 */
package com.cymeto.gps_dispatch.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.utils.VideoListSerializable;

import java.util.List;
import java.util.Map;

//在线考试结果
public class TestResultActivity extends Activity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_result);

        findViewById(R.id.af_ib_back).setOnClickListener(v->finish());
        ListView lv_testResult = (ListView)findViewById(R.id.lv_testResult);

        Bundle bundle = getIntent().getExtras();
        assert bundle != null;
        // The key must match the one TestOnlineActivity uses when it builds the Intent.
        VideoListSerializable list = (VideoListSerializable) bundle.getSerializable("test_list");
        assert list != null;
        List<Map<String, String>> testList = list.getLists();

        lv_testResult.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return testList.size();
            }

            @Override
            public Map<String , String> getItem(int position) {
                return testList.get(position);
            }

            @Override
            public long getItemId(int position) {
                // Rows have no ids of their own, so the position serves as the id.
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder;
                // A row is inflated and its four TextViews looked up only when no recycled view is
                // offered; the holder stored as the view's tag lets recycled rows skip
                // findViewById.
                if (convertView == null) {
                    convertView = LayoutInflater.from(TestResultActivity.this)
                            .inflate(R.layout.item_test_result, parent, false);

                    holder = new ViewHolder();
                    holder.tv_test_name = (TextView) convertView.findViewById(R.id.tv_test_name);
                    holder.tv_driver_name = (TextView) convertView.findViewById(R.id.tv_driver_name);
                    holder.tv_create_time = (TextView) convertView.findViewById(R.id.tv_create_time);
                    holder.tv_score = (TextView) convertView.findViewById(R.id.tv_score);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                // A key missing from the map gives null, which TextView.setText shows as empty
                // text.
                Map<String , String > map = getItem(position);

                holder.tv_test_name.setText(map.get("test_name"));
                holder.tv_driver_name.setText(map.get("drivername"));
                holder.tv_create_time.setText(map.get("d_create_time"));
                holder.tv_score.setText(map.get("score"));
                return convertView;
            }

            class ViewHolder{
                private TextView tv_test_name, tv_driver_name, tv_create_time, tv_score;
            }
        });
    }
}
