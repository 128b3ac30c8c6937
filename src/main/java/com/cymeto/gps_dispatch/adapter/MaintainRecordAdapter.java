/*
 * Backs a ListView of maintenance records whose rows share one horizontal scroll position with a
 * header row. Each time a new row view is inflated, a listener is added to the header's
 * ScrolleListView that copies the header's scroll changes to that row. The row is also moved to
 * the header's current offset after layout. Recycled rows keep their listener, so on reuse only
 * the field text and the alternating background are reset.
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
import com.cymeto.gps_dispatch.bean.MaintainRecord;
import com.cymeto.gps_dispatch.viewwidget.ScrolleListView;

import java.util.ArrayList;
import java.util.List;

public class MaintainRecordAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	/**
	 * Every holder created so far, in creation order; entries are added here and never removed.
	 */
	public List<ViewHolder> mHolderList = new ArrayList<>();
	private List<MaintainRecord>mShowNodes;
	private LinearLayout head;//头部，其横向滚动同步到各行
	public MaintainRecordAdapter(Context context, List<MaintainRecord> mShowNodes, LinearLayout head) {
		mInflater = LayoutInflater.from(context);
		this.head = head;
		this.mShowNodes = mShowNodes;
	}

	@Override
	public int getCount() {
		return mShowNodes.size();
	}

	@Override
	public MaintainRecord getItem(int position) {
		return mShowNodes.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Record ids must parse as a decimal long; any other string makes Long.parseLong throw
		// NumberFormatException.
		return Long.parseLong(mShowNodes.get(position).getId());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MaintainRecord node = getItem(position);

		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.fragment_maintainrecord_item,
					parent, false);
			ScrolleListView scrollView = (ScrolleListView) convertView
					.findViewById(R.id.horizontalScrollView1);

			viewHolder = new ViewHolder();
			viewHolder.scrollView = scrollView;
			viewHolder.vehcode = (TextView) convertView
					.findViewById(R.id.fm_tv_vehcode);
			viewHolder.type=(TextView)convertView.findViewById(R.id.fm_tv_type);
			viewHolder.fee=(TextView)convertView.findViewById(R.id.fm_tv_fee);
			viewHolder.time=(TextView)convertView.findViewById(R.id.fm_tv_time);
			viewHolder.status=(TextView)convertView.findViewById(R.id.fm_tv_status);
			viewHolder.bz=(TextView)convertView.findViewById(R.id.fm_tv_bz);
			ScrolleListView headSrcrollView = (ScrolleListView) head
					.findViewById(R.id.horizontalScrollView1);
			// One listener per inflated row is added to the header and never removed, so the
			// header drives every row created so far.
			headSrcrollView
					.AddOnScrollChangedListener(new OnScrollChangedListenerImp(
							scrollView));
			// A new row starts at the header's current offset, once it is laid out.
			scrollView.post(() -> scrollView.scrollTo(headSrcrollView.getScrollX(), 0));
			convertView.setTag(viewHolder);
			mHolderList.add(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Positions 0, 2, 4 and so on take R.color.odd, which matches counting rows from one.
		if (position%2==0){
			convertView.setBackgroundResource(R.color.odd);
		} else convertView.setBackgroundResource(R.color.even); //给行设置单双数背景色
		viewHolder.vehcode.setText(node.getVehcode());
		viewHolder.type.setText(node.getType());
		// The fee is shown with 元 appended, e.g. 120 becomes 120元.
		viewHolder.fee.setText(node.getFee()+"元");
		viewHolder.time.setText(node.getEndtime());
		viewHolder.status.setText(node.getStatus());
		viewHolder.bz.setText(node.getBz());
		return convertView;
	}

	class ViewHolder {
		HorizontalScrollView scrollView;
		TextView vehcode,type,fee,time,status,bz;
	}

	class OnScrollChangedListenerImp implements
			ScrolleListView.OnScrollChangedListener {
		ScrolleListView mScrollViewArg;

		public OnScrollChangedListenerImp(ScrolleListView scrollViewar) {
			mScrollViewArg = scrollViewar;
		}
		@Override
		public void onScrollChanged(int l, int t, int oldl, int oldt) {
			// Copies both of the header's offsets, so the row follows its scroll with a smooth
			// animation rather than a jump.
			mScrollViewArg.smoothScrollTo(l, t);
		}
	};
}
