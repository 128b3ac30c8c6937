/*
 * Shows a list of CarNode entries, one row per node displaying its self code, narrowed by typed
 * text. The shown list starts empty and is filled only by MyFilter: performFiltering scans the
 * full map on a worker thread, then publishResults replaces the shown list on the UI thread and
 * calls notifyDataSetChanged. A filter exists only when the constructor gets a non-empty map.
 */
package com.cymeto.gps_dispatch.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.bean.CarNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 基于过滤器实现车牌号过滤
 */
public class GroupFilterAdapter extends BaseAdapter implements Filterable {

    /**
     * 过滤器
     */
    private MyFilter filter;

    /**
     * 分组的所有元素
     */
    private Map<Integer, CarNode> allNodes;

    private Context context;

    private int resource;

    private List<CarNode> nodes = new ArrayList<>();

    public GroupFilterAdapter(Context context, int resource, Map<Integer, CarNode> nodes) {
        this.context = context;
        this.resource = resource;
        this.allNodes = nodes;
        // A null or empty map gets no filter, so getFilter returns null and the shown list stays
        // empty.
        this.filter = allNodes != null && allNodes.size() > 0 ? new MyFilter() : null;
        if (filter != null) {
            H.initFilterDelayer(filter, 200L);
        }
    }

    @Override
    public int getCount() {
        return nodes == null ? 0 : nodes.size();
    }

    @Override
    public CarNode getItem(int position) {
        // An empty list yields null for any position instead of throwing; a non-empty list still
        // throws for out-of-range positions.
        return nodes.size() == 0 ? null : nodes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Rows are inflated once and then reused; the holder caches the text view so findViewById
        // runs only for new rows.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(resource, parent, false);
            holder.item_txt_tip = (TextView) convertView.findViewById(R.id.i_info);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.item_txt_tip.setText(nodes.get(position).getSelf_code());
        return convertView;
    }

    @Override
    public android.widget.Filter getFilter() {
        return filter;
    }

    static class ViewHolder {
        private TextView item_txt_tip;
    }

    /**
     * 定义过滤器
     */
    class MyFilter extends android.widget.Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            // A null or empty-string constraint takes the else branch.
            if (constraint != null && !"".equals(constraint)) {
                List<CarNode> newValues = new ArrayList<>();
                for (CarNode s : allNodes.values()) {
                    // Both tests must pass: the id's decimal text must start with C.GROUP_FLAG,
                    // and the constraint must occur anywhere, case-sensitively, in the vehicle
                    // code or the self code; typing "12" matches a self code "A123".
                    if (String.valueOf(s.getId()).startsWith(C.GROUP_FLAG) &&
                            (s.getVehicle_code().contains(constraint) || s.getSelf_code().contains(constraint))) {
                        newValues.add(s);
                    }
                }
                // The shown list is replaced in publishResults, on the UI thread.
                results.values = newValues;
                results.count = newValues.size();

            } else {

                // 如果输入的是空，则返回原始数据
                results.values = allNodes;
                // This result is the Map itself, not a List, so publishResults leaves the shown
                // nodes as they were.
                results.count = allNodes.size();
            }
            return results;
        }

        // 发布筛选结果
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // 查询，并得到结果就刷新界面
            if (results.values instanceof List) {
                // Only List results, from a non-empty constraint, replace the shown nodes.
                nodes.clear();
                nodes.addAll((List<CarNode>) results.values);
            }
            notifyDataSetChanged();
        }
    }
}
