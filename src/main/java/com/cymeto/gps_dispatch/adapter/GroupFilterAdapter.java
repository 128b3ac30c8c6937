/*
 * Offers vehicle group entries from a map keyed by id for text completion. Nothing is shown until
 * a non-empty query is filtered: the filter picks nodes whose id begins with C.GROUP_FLAG and
 * whose vehicle code or self code contains the text. It then copies them into the shown list on
 * the UI thread. An empty map gives no filter, so getFilter returns null.
 */
package com.cymeto.gps_dispatch.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.bean.CarNode;
import com.cymeto.gps_dispatch.utils.C;
import com.cymeto.gps_dispatch.utils.H;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GroupFilterAdapter extends BaseAdapter implements Filterable {

    private Context context;
    private Map<Integer, CarNode> allNodes; //完整数据
    /**
     * Starts empty, so getCount is 0 until the first non-empty query publishes.
     */
    private List<CarNode> nodes = new ArrayList<>(); //过滤后的结果
    private int resource;
    private MyFilter filter;

    public GroupFilterAdapter(Context context, int resource, Map<Integer, CarNode> allNodes) {
        this.context = context;
        this.resource = resource;
        this.allNodes = allNodes;
        // A null or empty map gives no filter, and getFilter then returns null.
        this.filter = (allNodes == null || allNodes.size() <= 0) ? null : new MyFilter();
        if (filter != null){
            H.initFilterDelayer(filter, 200L);
        }
    }

    @Override
    public int getCount() {
        return nodes == null ? 0 : nodes.size();
    }

    @Override
    public CarNode getItem(int position) {
        // An empty list gives null for any position.
        return nodes.size() == 0 ? null : nodes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null){

            convertView = LayoutInflater.from(context).inflate(resource, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.item_txt_tip = convertView.findViewById(R.id.i_info);
            convertView.setTag(viewHolder);
        }else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Each row shows only the node's self code, in the view with id i_info.
        viewHolder.item_txt_tip.setText(nodes.get(position).getSelf_code());
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    static class ViewHolder {
        private TextView item_txt_tip;
    }

    class MyFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            FilterResults results = new FilterResults();

            if (!TextUtils.isEmpty(charSequence)) {
                CharSequence str = charSequence;

                List<CarNode> list = new ArrayList<>();
                for (CarNode node : allNodes.values()) {
                    // The id is compared as text, so an id like 12345 matches a flag "12"; either
                    // code may contain the query anywhere.
                    if (String.valueOf(node.getId()).startsWith(C.GROUP_FLAG) && (node.getVehicle_code().contains(str) || node.getSelf_code().contains(str))) {
                        list.add(node);
                    }
                }
                // The shown list is replaced in publishResults, on the UI thread.
                //返回结果
                results.values = list;
                results.count = list.size();
            } else {
                // An empty query returns the map itself, not a list.
                results.values = allNodes;
                results.count = allNodes.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Only list results replace the shown nodes; the map from an empty query fails this
            // test, so the earlier list stays shown.
            if (filterResults.values instanceof List) {
                nodes.clear();
                // Clearing and refilling keeps the same list object, so nothing outside holds an
                // old copy.
                nodes.addAll((List<CarNode>) filterResults.values);
            }
            notifyDataSetChanged();
        }

    }

}
