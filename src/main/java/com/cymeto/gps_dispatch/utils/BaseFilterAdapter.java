/*
 * Shows a fixed String array in a list-style view and narrows it by substring as the user types.
 * The full array stays in stringArray, and resultArray holds the rows on screen now; getCount,
 * getItem and getView read only resultArray, which takes the place of ArrayAdapter's own list.
 * MyFilter builds the matching rows, and publishResults swaps them in and redraws.
 */
package com.cymeto.gps_dispatch.utils;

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

import java.util.ArrayList;

public class BaseFilterAdapter extends ArrayAdapter<String> implements Filterable{
    private Context context;
    private int resource;
    private String[] stringArray;
    private String[] resultArray;
    private MyFilter filter;

    public BaseFilterAdapter(Context context, int resource, String[] stringArray) {
        super(context, resource,stringArray);
        this.context=context;
        this.resource=resource;
        this.stringArray=stringArray;
        this.resultArray=stringArray;
        // An empty source array gets no filter, so getFilter returns null for it; only a non-empty
        // one is passed to H.initFilterDelayer.
        filter=stringArray.length<=0?null:new MyFilter();
        if(filter!=null)
        {
            H.initFilterDelayer(filter, 200L);
        }
    }

    public int getCount() {
        return resultArray==null?0:resultArray.length;
    }

    public String getItem(int position) {
        // An empty result gives null; otherwise position must lie inside resultArray or an index
        // exception is thrown.
        return resultArray.length==0 ? null : resultArray[position];
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        BaseFilterAdapter.ViewHolder viewHolder = null;
        if (convertView == null)
        {
            convertView = LayoutInflater.from(context).inflate(resource, parent, false);
            viewHolder = new BaseFilterAdapter.ViewHolder();
            viewHolder.item_txt_tip = (TextView) convertView.findViewById(R.id.i_info);
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (BaseFilterAdapter.ViewHolder) convertView.getTag();
        }
        // Guards positions past the current results; such a row keeps whatever text its recycled
        // view already had.
        if(resultArray.length>position)
        {
            viewHolder.item_txt_tip.setText(resultArray[position]);
        }
        return convertView;
    }

    static class ViewHolder {
        private TextView item_txt_tip;

    }

    public Filter getFilter() {
        return filter;
    }

    class MyFilter extends Filter
    {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            if (!TextUtils.isEmpty(constraint)) {
                ArrayList<String> resultArrayList = new ArrayList<>();
                // Case-sensitive substring match that keeps source order: for ["A12","B1","C3"]
                // and constraint "1" the result is ["A12","B1"] with count 2.
                for (String str : stringArray)
                {
                    if (str.contains(constraint))
                    {
                        resultArrayList.add(str);
                    }
                }
                String[] filtered = new String[resultArrayList.size()];
                resultArrayList.toArray(filtered);
                filterResults.values = filtered;
                filterResults.count = resultArrayList.size();
            } else {
                // A null or empty constraint restores the source array object itself, not a copy.
                filterResults.values = stringArray;
                filterResults.count = stringArray.length;
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Filter delivers results on the UI thread, so resultArray is replaced there just
            // before the view is told to redraw.
            resultArray = (String[]) results.values;
            notifyDataSetChanged();
        }
    }
}
