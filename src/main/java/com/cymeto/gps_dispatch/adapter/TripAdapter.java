/*
 * Binds Trip records to rows of a wide table whose columns scroll sideways in step with a header
 * row. Each newly inflated row registers an OnScrollChangedListenerImp with the header's
 * ScrolleListView, so every header scroll is replayed on that row's scroller, and a post call
 * lines the new row up with the header's current offset. The row check box writes straight into
 * the Trip it currently shows, which it finds through its tag; getView resets that tag on every
 * bind. Each inflated holder is also added to the public mHolderList.
 */
package com.cymeto.gps_dispatch.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.bean.Trip;
import com.cymeto.gps_dispatch.viewwidget.ScrolleListView;

import java.util.ArrayList;
import java.util.List;

public class TripAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    /**
     * Grows by one holder per inflated row and is never trimmed in this class.
     */
    public List<ViewHolder> mHolderList = new ArrayList<ViewHolder>();
    private List<Trip> mShowNodes;
    /**
     * Must contain a ScrolleListView with id horizontalScrollView1; getView fails on the cast or
     * the call without it.
     */
    private RelativeLayout head;

    public TripAdapter(Context context, List<Trip> list, RelativeLayout head) {
        mInflater = LayoutInflater.from(context);
        this.head = head;
        mShowNodes = list;
    }

    @Override
    public int getCount() {
        return mShowNodes.size();
    }

    @Override
    public Trip getItem(int position) {
        return mShowNodes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the trip's code as the row id, so ids follow the data rather than the position.
        return mShowNodes.get(position).getCode();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Trip trip = getItem(position);
        ViewHolder viewholder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.fragment_trip_item, parent, false);
            final ScrolleListView scrolleListView = (ScrolleListView) convertView.findViewById(R.id.horizontalScrollView1);
            viewholder = new ViewHolder();
            viewholder.scrollView = scrolleListView;
            viewholder.driver = (TextView) convertView.findViewById(R.id.fti_tv_driver);
            viewholder.line = (TextView) convertView.findViewById(R.id.fti_tv_line);
            viewholder.code = (TextView) convertView.findViewById(R.id.fti_tv_code);
            viewholder.direction = (TextView) convertView.findViewById(R.id.fti_tv_direction);
            viewholder.stipulate_time = (TextView) convertView.findViewById(R.id.fti_tv_stipulate);
            viewholder.reality_time = (TextView) convertView.findViewById(R.id.fti_tv_reality);
            viewholder.select = (CheckBox) convertView.findViewById(R.id.fti_cb_check);
            final ViewHolder finalViewHolder = viewholder;
            viewholder.select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The Trip is read from the tag instead of being captured, because a recycled
                    // row shows a different Trip after each bind.
                    Trip temp = (Trip) finalViewHolder.select.getTag();
                    temp.setCheck(isChecked);
                }
            });
            ScrolleListView headSrcrollView = (ScrolleListView) head
                    .findViewById(R.id.horizontalScrollView1);
            // A header listener is added only when a row is inflated, so the header holds one
            // listener per inflated row, and recycled rows keep theirs.
            headSrcrollView.AddOnScrollChangedListener(new OnScrollChangedListenerImp(scrolleListView));
            // A new row starts at the header's current offset, once it is laid out.
            scrolleListView.post(() -> scrolleListView.scrollTo(headSrcrollView.getScrollX(), 0));
            convertView.setTag(viewholder);
            // The tag must be set before setChecked below, because setChecked fires the change
            // listener, which writes into whichever Trip the tag holds.
            viewholder.select.setTag(trip);
            mHolderList.add(viewholder);
        } else {
            viewholder = (ViewHolder) convertView.getTag();
            viewholder.select.setTag(trip);
        }
        final ViewHolder holder = viewholder;
        // Rows alternate backgrounds by position parity; row 0 gets R.color.odd.
        if (position % 2 == 0) {
            convertView.setBackgroundResource(R.color.odd);
        } else {
            convertView.setBackgroundResource(R.color.even);
        }
        holder.select.setChecked(trip.isCheck());
        holder.line.setText(trip.getLinename());
        holder.driver.setText(trip.getDriverName());
        holder.code.setText(trip.getVehicleCode());
        holder.direction.setText(trip.geteName());
        holder.stipulate_time.setText(trip.getaTimeSD());
        holder.reality_time.setText(trip.getaTimeAD());
        return convertView;
    }

    class ViewHolder {
        TextView line;
        TextView direction;
        TextView code, driver;
        TextView stipulate_time;
        TextView reality_time;
        CheckBox select;
        HorizontalScrollView scrollView;
    }

    class OnScrollChangedListenerImp implements ScrolleListView.OnScrollChangedListener {
        ScrolleListView mScrollViewArg;

        public OnScrollChangedListenerImp(ScrolleListView scrollViewar) {
            mScrollViewArg = scrollViewar;
        }

        @Override
        public void onScrollChanged(int l, int t, int oldl, int oldt) {
            // l and t are the header's new offsets, so the row is moved to the same scroll
            // position.
            mScrollViewArg.smoothScrollTo(l, t);
        }
    }
}
