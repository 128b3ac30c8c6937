/*
 * Wires AdminMainFragment's views and click handlers to an inflated layout and undoes this on
 * unbind. The constructor finds each required view by id and assigns it to the fragment's
 * package-visible fields. It also forwards grid item clicks to onItemClick and "more" button
 * clicks to doClick. unbind nulls those fields, removes both listeners, and may be called only
 * once.
 */
package com.cymeto.gps_dispatch.activity.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.viewwidget.RoundProgressBar;

public class AdminMainFragment_ViewBinding implements Unbinder {
	private AdminMainFragment target;
	private View gridViewView;
	private View btmoreView;

	@UiThread
	public AdminMainFragment_ViewBinding(final AdminMainFragment target, View source) {
		this.target = target;

		// Throws if the id is missing or the view has the wrong type; the quoted text names the
		// field in that error.
		target.tv_onlineVehs = Utils.findRequiredViewAsType(source,
				R.id.main_preview_vehsOnlineNums, "field 'tv_onlineVehs'", TextView.class);
		target.tv_totalVehs = Utils.findRequiredViewAsType(source, R.id.main_preview_vehsTotalNums,
				"field 'tv_totalVehs'", TextView.class);
		target.tv_speedoffVehs = Utils.findRequiredViewAsType(source,
				R.id.main_preview_vehsStopNums, "field 'tv_speedoffVehs'", TextView.class);
		target.tv_speedoverVehs = Utils.findRequiredViewAsType(source,
				R.id.main_preview_vehsOverspeedNums, "field 'tv_speedoverVehs'", TextView.class);
		target.tv_vehCode = Utils.findRequiredViewAsType(source, R.id.main_center_vehCode,
				"field 'tv_vehCode'", TextView.class);
		target.tv_vehlast = Utils.findRequiredViewAsType(source, R.id.main_center_vehlast,
				"field 'tv_vehlast'", TextView.class);
		target.tv_vehSpeed = Utils.findRequiredViewAsType(source, R.id.main_center_vehSpeed,
				"field 'tv_vehSpeed'", TextView.class);
		target.tv_vehStatus = Utils.findRequiredViewAsType(source, R.id.main_center_vehStatus,
				"field 'tv_vehStatus'", TextView.class);
		target.tv_time = Utils.findRequiredViewAsType(source, R.id.main_center_time, "field 'tv_time'",
				TextView.class);
		target.roundProgressBar = Utils.findRequiredViewAsType(source,
				R.id.main_preview_roundProgressBar, "field 'roundProgressBar'",
				RoundProgressBar.class);
		View view;
		view = Utils.findRequiredView(source, R.id.gridView, "field 'gridView' and method 'onItemClick'");
		target.gridView = Utils.castView(view, R.id.gridView, "field 'gridView'", GridView.class);
		// The grid and button views are kept so that unbind can remove their listeners after the
		// target is released.
		gridViewView = view;
		((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> p0, View p1, int p2, long p3) {
				target.onItemClick(p0, p1, p2, p3);
			}
		});
		view = Utils.findRequiredView(source, R.id.main_center_btmore, "method 'doClick'");
		btmoreView = view;
		// ButterKnife's debouncing listener drops a repeat click that arrives before the first has
		// been handled.
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.doClick(p0);
			}
		});
	}

	@Override
	@CallSuper
	public void unbind() {
		AdminMainFragment target = this.target;
		// A second unbind throws, because the first call nulls target.
		if (target == null)
			throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.tv_onlineVehs = null;
		target.tv_totalVehs = null;
		target.tv_speedoffVehs = null;
		target.tv_speedoverVehs = null;
		target.tv_vehCode = null;
		target.tv_vehlast = null;
		target.tv_vehSpeed = null;
		target.tv_vehStatus = null;
		target.tv_time = null;
		target.roundProgressBar = null;
		target.gridView = null;

		((AdapterView<?>) gridViewView).setOnItemClickListener(null);
		gridViewView = null;
		btmoreView.setOnClickListener(null);
		btmoreView = null;
	}
}
