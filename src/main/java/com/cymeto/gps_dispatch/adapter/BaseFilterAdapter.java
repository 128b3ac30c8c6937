/*
 * Backs a text completion list with a fixed array of strings, showing only those that contain the
 * typed text. The filter computes a new array off the UI thread and swaps it into resultArray when
 * it publishes. An empty query brings back the whole array. When built with an empty array there
 * is no filter at all, and getFilter returns null.
 */
package com.cymeto.gps_dispatch.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.utils.H;

import java.util.ArrayList;

/***
 * 执行autoTextCompletion的adapter
 */

public class BaseFilterAdapter extends ArrayAdapter<String> implements Filterable {

    private Context context;
    /**
     * Starts as the full array and is replaced each time the filter publishes.
     */
    private String[] resultArray;//过滤后的结果
    private int resource;
    private String[] stringArray;//完整的数据
    private MyFilter filter;

    public BaseFilterAdapter(Context context, int resource, String[] stringArray) {
        super(context, resource, stringArray);
        this.context = context;
        this.resource = resource;
        this.stringArray = stringArray;
        this.resultArray = stringArray;
        // No filter object is made for an empty array, so getFilter returns null in that case.
        this.filter = (stringArray.length <= 0) ? null : new MyFilter();
        if (filter != null){
            H.initFilterDelayer(filter, 200L);
        }
    }

    @Override
    public int getCount() {
        // The count follows the filtered array, not the array handed to the parent ArrayAdapter.
        return resultArray == null ? 0 : resultArray.length;
    }

    @Override
    public String getItem(int position) {
        // An empty result gives null for any position.
        return resultArray.length == 0 ? null : resultArray[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null){

            // Rows use the layout id passed to the constructor, which must contain a view with id
            // i_info.
            convertView = LayoutInflater.from(context).inflate(resource, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.item_txt_tip = convertView.findViewById(R.id.i_info);
            convertView.setTag(viewHolder);
        }else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The filter replaces resultArray when it publishes, so position is checked against the
        // array in hand at bind time.
        if (resultArray.length > position) {
            viewHolder.item_txt_tip.setText(resultArray[position]);
        }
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
                ArrayList<String> list = new ArrayList<>();
                for (String s : stringArray) {
                    // Matching is a case-sensitive substring test anywhere in the string; "ab"
                    // matches both "cab" and "abc".
                    if (s.contains(charSequence)) {
                        list.add(s);
                    }
                }
                // The adapter's data is swapped in publishResults, on the UI thread.
                String[] filtered = new String[list.size()];
                list.toArray(filtered);
                //返回结果
                results.values = filtered;
                results.count = list.size();
            } else {
                // An empty or null query brings back the full array, so clearing the text shows
                // everything again.
                results.values = stringArray;
                results.count = stringArray.length;
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Any earlier array is dropped; getCount and getView then read the new one.
            resultArray = (String[]) filterResults.values;
            notifyDataSetChanged();
        }
    }

}
