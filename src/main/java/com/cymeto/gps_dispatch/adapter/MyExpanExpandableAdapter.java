/*
 * Feeds an ExpandableListView of documents or videos grouped by name. Group titles come from list,
 * and each group's children are the maps stored under that title in map, so every title needs an
 * entry there. The type string set at construction decides the wording of the group count. It also
 * decides whether child rows show play time and completion state with a thumbnail loaded from
 * c_file_path, or a fixed document icon. Child rows read the keys c_name, d_end_time, i_play_time,
 * i_play_kind and, for videos, c_file_path.
 */
package com.cymeto.gps_dispatch.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.cymeto.gps_dispatch.R;

import java.util.List;
import java.util.Map;

public class MyExpanExpandableAdapter extends BaseExpandableListAdapter {
    private List<String> list;
    private Context mContext;
    private Map<String, List<Map<String, String>>> map;
    /**
     * "WORD" selects document display; any other value, including null, selects video display.
     */
    private String type = "";

    public MyExpanExpandableAdapter(Context mContext, List<String> list, Map<String, List<Map<String, String>>> map, String type) {
        this.mContext = mContext;
        this.list = list;
        this.map = map;
        this.type = type;
    }

    @Override
    public int getGroupCount() {
        return list.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Looks the group title up in map; a title with no entry there gives null, and this call
        // then fails.
        return map.get(list.get(groupPosition)).size();
    }

    @Override
    public String getGroup(int groupPosition) {
        return list.get(groupPosition);
    }

    @Override
    public Map<String, String> getChild(int groupPosition, int childPosition) {
        return map.get(list.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupHolder groupHolder = null;
        if (convertView == null) {
            //取分组布局文件
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_expand, parent, false);
            groupHolder = new GroupHolder();
            groupHolder.i_info = (TextView) convertView.findViewById(R.id.i_info);
            groupHolder.tv_childCount = (TextView) convertView.findViewById(R.id.tv_childCount);
            convertView.setTag(groupHolder);
        } else {
            groupHolder = (GroupHolder) convertView.getTag();
        }
        groupHolder.i_info.setText(list.get(groupPosition));
        // Count label, e.g. a group with 3 children shows (3个文档) for WORD and (3个视频) otherwise.
        if ("WORD".equals(type)) {
            groupHolder.tv_childCount.setText("(" + getChildrenCount(groupPosition) + "个文档)");
        } else {
            groupHolder.tv_childCount.setText("(" + getChildrenCount(groupPosition) + "个视频)");
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildHolder childHolder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.video_list, parent, false);
            childHolder = new ChildHolder();
            childHolder.tv_c_name = (TextView) convertView.findViewById(R.id.tv_c_name);
            childHolder.tv_i_play_time = (TextView) convertView.findViewById(R.id.tv_i_play_time);
            childHolder.tv_d_end_time = (TextView) convertView.findViewById(R.id.tv_d_end_time);
            childHolder.tv_i_play_kind = (TextView) convertView.findViewById(R.id.tv_i_play_kind);
            childHolder.ll_i_play_time = (LinearLayout) convertView.findViewById(R.id.ll_i_play_time);
            childHolder.ll_i_play_kind = (LinearLayout) convertView.findViewById(R.id.ll_i_play_kind);
            childHolder.iv_img = (ImageView) convertView.findViewById(R.id.iv_img);
            convertView.setTag(childHolder);
        } else {
            childHolder = (ChildHolder) convertView.getTag();
        }
        Map<String, String> child = getChild(groupPosition, childPosition);
        childHolder.tv_c_name.setText(child.get("c_name"));
        childHolder.tv_d_end_time.setText(child.get("d_end_time"));
        // i_play_time is treated as seconds and turned into milliseconds by appending three zeros,
        // e.g. "75" becomes 75000 and shows as 0时1分15秒. It is parsed for documents too, so every
        // child needs a numeric i_play_time no larger than Integer.MAX_VALUE once the zeros are
        // added.
        String playTime = child.get("i_play_time") + "000";
        childHolder.tv_i_play_time.setText(formatTime(Integer.parseInt(playTime)));
        // Only the exact string 0 means unfinished and shows red; any other value shows finished
        // in blue, and a missing key fails on the null.
        childHolder.tv_i_play_kind.setText(child.get("i_play_kind").equals("0") ? "未完成" : "已完成");
        childHolder.tv_i_play_kind.setTextColor(child.get("i_play_kind").equals("0") ? Color.RED : Color.BLUE);

        // Only the WORD branch hides the time and kind rows; type is fixed for the adapter's life,
        // so reused rows stay consistent.
        if ("WORD".equals(type)) {
            childHolder.ll_i_play_time.setVisibility(View.GONE);
            childHolder.ll_i_play_kind.setVisibility(View.GONE);
            childHolder.iv_img.setBackground(ContextCompat.getDrawable(mContext, R.drawable.word_list));
        } else {
            childHolder.iv_img.setBackground(ContextCompat.getDrawable(mContext, R.drawable.video_list));
            // The icon set as background stays behind the view, while Glide puts the loaded image
            // in front, using the same icon as placeholder and on error.
            Glide.with(mContext).load(child.get("c_file_path")).apply(RequestOptions.placeholderOf(R.drawable.video_list))
                    .apply(RequestOptions.errorOf(R.drawable.video_list))
                    .into(childHolder.iv_img);
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    class GroupHolder {
        TextView i_info;
        TextView tv_childCount;
    }

    //孩子的Holder
    class ChildHolder {
        ImageView iv_img;
        TextView tv_c_name;
        TextView tv_d_end_time;
        TextView tv_i_play_time;
        TextView tv_i_play_kind;
        LinearLayout ll_i_play_time;
        LinearLayout ll_i_play_kind;
    }

    /**
     * 毫秒转时分秒 小时：分钟：秒
     */
    public static String formatTime(long ms) {
        // Splits milliseconds into days, hours, minutes and seconds, then leaves the days out of
        // the text, e.g. 90061000 ms is 1 day 1 h 1 min 1 s and comes out as 1时1分1秒. Fields are
        // not zero-padded, because both branches of each ternary build the same text.
        int ss = 1000;
        int mi = ss * 60;
        int hh = mi * 60;
        int dd = hh * 24;

        long day = ms / dd;
        long hour = (ms - day * dd) / hh;
        long minute = (ms - day * dd - hour * hh) / mi;
        long second = (ms - day * dd - hour * hh - minute * mi) / ss;

        String strHour = hour < 10 ? "" + hour : "" + hour;//小时
        String strMinute = minute < 10 ? "" + minute : "" + minute;//分钟
        String strSecond = second < 10 ? "" + second : "" + second;//秒
        return strHour + "时" + strMinute + "分" + strSecond + "秒";
    }
}
