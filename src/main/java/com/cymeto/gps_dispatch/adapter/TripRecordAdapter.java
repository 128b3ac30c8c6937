/*
 * Binds TripRecord entries to read-only rows of a wide table that scroll sideways together with a
 * header. Each newly inflated row registers an OnScrollChangedListenerImp with the header's
 * ScrolleListView, so header scrolls are replayed on the row's scroller, and a post call starts
 * the row at the header's current offset. Each bind fills the text fields from the record, and
 * recycled rows reuse their holder from the view tag. Each inflated holder is also added to the
 * public mHolderList.
 */
package com.cymeto.gps_dispatch.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.bean.TripRecord;
import com.cymeto.gps_dispatch.viewwidget.ScrolleListView;

import java.util.ArrayList;
import java.util.List;

public class TripRecordAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<TripRecord> mShowNodes;
    /**
     * Must contain a ScrolleListView with id horizontalScrollView1, which every inflated row syncs
     * to.
     */
    private LinearLayout head;

    /**
     * Grows by one holder per inflated row and is never trimmed in this class.
     */
    public List<ViewHolder> mHolderList = new ArrayList<ViewHolder>();

    public TripRecordAdapter(Context context, List<TripRecord> list, LinearLayout head) {
        mInflater = LayoutInflater.from(context);
        this.head = head;
        mShowNodes = list;
    }

    @Override
    public int getCount() {
        return mShowNodes.size();
    }

    @Override
    public TripRecord getItem(int position) {
        return mShowNodes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The record's code serves as the row id, so ids follow the data rather than the position.
        return mShowNodes.get(position).getCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final TripRecord tripRecord = getItem(position);
        ViewHolder viewholder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.fragment_trip_record_item, parent, false);
            ScrolleListView scrolleListView = (ScrolleListView) convertView.findViewById(R.id.horizontalScrollView1);
            viewholder = new ViewHolder();
            viewholder.scrollView = scrolleListView;
            viewholder.vCode = (TextView) convertView.findViewById(R.id.ftri_tv_code);
            viewholder.sstation = (TextView) convertView.findViewById(R.id.ftri_tv_sstation);
            viewholder.estation = (TextView) convertView.findViewById(R.id.ftri_tv_estation);
            viewholder.stime = (TextView) convertView.findViewById(R.id.ftri_tv_stime);
            viewholder.etime = (TextView) convertView.findViewById(R.id.ftri_tv_etime);
            viewholder.late = (TextView) convertView.findViewById(R.id.ftri_tv_late);
            viewholder.speed = (TextView) convertView.findViewById(R.id.ftri_tv_speed);
            ScrolleListView headSrcrollView = (ScrolleListView) head
                    .findViewById(R.id.horizontalScrollView1);
            // Registered only when a row is inflated, so the header ends up with one listener per
            // inflated row.
            headSrcrollView.AddOnScrollChangedListener(new OnScrollChangedListenerImp(scrolleListView));
            // A new row starts at the header's current offset, once it is laid out.
            scrolleListView.post(() -> scrolleListView.scrollTo(headSrcrollView.getScrollX(), 0));
            convertView.setTag(viewholder);
            mHolderList.add(viewholder);
        } else {
            viewholder = (ViewHolder) convertView.getTag();
        }
        // Rows alternate backgrounds by position parity; row 0 gets R.color.odd.
        if (position % 2 == 0) {
            convertView.setBackgroundResource(R.color.odd);
        } else {
            convertView.setBackgroundResource(R.color.even);
        }
        viewholder.vCode.setText(tripRecord.getVehcode());
        viewholder.sstation.setText(tripRecord.getFromsname());
        viewholder.estation.setText(tripRecord.getTosname());
        viewholder.stime.setText(tripRecord.getStartime());
        viewholder.etime.setText(tripRecord.getEndtime());
        viewholder.late.setText(tripRecord.getLatetime());
        // The unit is appended with no space, so an average speed of 35 shows as "35km/h".
        viewholder.speed.setText(tripRecord.getAvgspeed() + "km/h");
        return convertView;
    }

    class ViewHolder {
        TextView vCode;
        TextView etime;
        TextView stime;
        TextView sstation;
        TextView estation;
        TextView late;
        TextView speed;
        HorizontalScrollView scrollView;
    }

    class OnScrollChangedListenerImp implements ScrolleListView.OnScrollChangedListener {
        ScrolleListView mScrollViewArg;

        public OnScrollChangedListenerImp(ScrolleListView scrollViewar) {
            mScrollViewArg = scrollViewar;
        }

        @Override
        public void onScrollChanged(int l, int t, int oldl, int oldt) {
            // Moves this row to the header's new offsets l and t.
            mScrollViewArg.smoothScrollTo(l, t);
        }
    }
}
