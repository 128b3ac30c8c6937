/*
 * Lists vehicle rows under a fixed header whose columns scroll sideways together. Each row has its
 * own horizontal scroll view, registered as a listener on the header's scroll view when the row is
 * first inflated, so scrolling the header moves every row. A newly made row also jumps to the
 * header's current offset once it is laid out. Rows show a 1-based index, code, speed, time,
 * direction text and state text, with backgrounds that alternate by position.
 */
package com.cymeto.gps_dispatch.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.bean.CarNode;
import com.cymeto.gps_dispatch.util.BeanUtil;
import com.cymeto.gps_dispatch.viewwidget.ScrolleListView;

import java.util.ArrayList;
import java.util.List;

public class DataAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    /**
     * The caller's list is used directly; changes to it appear after notifyDataSetChanged.
     */
    private List<CarNode> mShowNodes;

    private RelativeLayout head;
    /**
     * Collects one holder for each row view inflated; recycled views do not add another.
     */
    private List<ViewHolder> mHolderList = new ArrayList<>();

    public DataAdapter(Context context, List<CarNode> mShowNodes, RelativeLayout head) {
        mInflater = LayoutInflater.from(context);
        this.head = head;
        this.mShowNodes = mShowNodes;
    }

    @Override
    public int getCount() {
        return mShowNodes.size();
    }

    @Override
    public Object getItem(int position) {
        return mShowNodes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The item id is the vehicle's own id, not its position.
        return mShowNodes.get(position).getId();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {

            convertView = mInflater.inflate(R.layout.fragment_realtime_item, parent, false);
            ScrolleListView ScrolleListView1 = (ScrolleListView) convertView.findViewById(R.id.horizontalScrollView1);
            viewHolder = new ViewHolder();
            viewHolder.scrollView = ScrolleListView1;
            viewHolder.index = (TextView) convertView.findViewById(R.id.fi_tv_index);
            viewHolder.speed = (TextView) convertView.findViewById(R.id.fi_tv_speed);
            viewHolder.time = (TextView) convertView.findViewById(R.id.fi_tv_time);
            viewHolder.selfcode = (TextView) convertView.findViewById(R.id.fi_tv_selfcode);
            viewHolder.direction = (TextView) convertView.findViewById(R.id.fi_tv_direction);
            viewHolder.state = (TextView) convertView.findViewById(R.id.fi_tv_state);
            // The header is searched with the same id as the row, so both layouts must give their
            // scroll view the id horizontalScrollView1.
            ScrolleListView headSrcrollView = (ScrolleListView) head.findViewById(R.id.horizontalScrollView1);
            //控制内容与头view的横向滑动同步
            headSrcrollView.AddOnScrollChangedListener(new OnScrollChangedListenerImp(ScrolleListView1));
            // A new row starts at the header's current offset, once it is laid out.
            ScrolleListView1.post(() -> ScrolleListView1.scrollTo(headSrcrollView.getScrollX(), 0));

            convertView.setTag(viewHolder);
            mHolderList.add(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Position 0 is the first shown row, numbered 1, so even positions get the "odd" color.
        if (position % 2 == 0) {
            convertView.setBackgroundResource(R.color.odd);// 设置奇数行底色
        } else {
            convertView.setBackgroundResource(R.color.even);// 设置偶数行底色
        }
        CarNode carNode = mShowNodes.get(position);
        // Shown numbers are 1-based: position 0 shows "1".
        viewHolder.index.setText(String.valueOf(position + 1));
        viewHolder.selfcode.setText(carNode.getSelf_code());
        viewHolder.speed.setText(String.valueOf(carNode.getSpeed()));
        viewHolder.time.setText(carNode.getTime());
        viewHolder.direction.setText(BeanUtil.direction(carNode.getAngle()));
        viewHolder.state.setText(BeanUtil.getStateText(carNode.getState()));
        return convertView;
    }

    class ViewHolder {
        HorizontalScrollView scrollView;
        TextView index;
        TextView selfcode;
        TextView speed;
        TextView direction;
        TextView state;
        TextView time;
    }


    // 滚动类
    class OnScrollChangedListenerImp implements ScrolleListView.OnScrollChangedListener {
        ScrolleListView mScrollViewArg;

        public OnScrollChangedListenerImp(ScrolleListView scrollViewar) {
            mScrollViewArg = scrollViewar;
        }

        @Override
        public void onScrollChanged(int l, int t, int oldl, int oldt) {
            // Moves the row to the header's new offset with smooth scrolling, so the row eases
            // into place rather than jumping.
            mScrollViewArg.smoothScrollTo(l, t);
        }

    }
}
