/*
 * Connects VehMainFragment's annotated fields and click methods to the views of an inflated
 * layout, and undoes that on unbind. The constructor looks up each required view, assigns it to
 * the fragment and attaches listeners that forward to the fragment's methods. It keeps the grid
 * and button views so unbind can detach those listeners later.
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

import com.amap.api.maps.MapView;
import com.cymeto.gps_dispatch.R;

public class VehMainFragment_ViewBinding implements Unbinder {
  private VehMainFragment target;

  /**
   * Kept only so that unbind can remove the item click listener from the same view.
   */
  private View gridViewView;

  private View btMoreView;

  @UiThread
  public VehMainFragment_ViewBinding(final VehMainFragment target, View source) {
    this.target = target;

    View view;
    target.mapView = Utils.findRequiredViewAsType(source, R.id.main_map, "field 'mapView'", MapView.class);
    target.tv_vehlast = Utils.findRequiredViewAsType(source, R.id.main_center_vehlast, "field 'tv_vehlast'", TextView.class);
    target.tv_vehCode = Utils.findRequiredViewAsType(source, R.id.main_center_vehCode, "field 'tv_vehCode'", TextView.class);
    target.tv_vehSpeed = Utils.findRequiredViewAsType(source, R.id.main_center_vehSpeed, "field 'tv_vehSpeed'", TextView.class);
    target.tv_vehStatus = Utils.findRequiredViewAsType(source, R.id.main_center_vehStatus, "field 'tv_vehStatus'", TextView.class);
    target.tv_time = Utils.findRequiredViewAsType(source, R.id.main_center_time, "field 'tv_time'", TextView.class);
    // The GridView is looked up once and used both for the field and for the item click listener.
    view = Utils.findRequiredView(source, R.id.gridView, "field 'gridView' and method 'onItemClick'");
    target.gridView = Utils.castView(view, R.id.gridView, "field 'gridView'", GridView.class);
    gridViewView = view;
    ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> p0, View p1, int p2, long p3) {
        target.onItemClick(p0, p1, p2, p3);
      }
    });
    view = Utils.findRequiredView(source, R.id.main_center_btmore, "method 'doClick'");
    btMoreView = view;
    // The debouncing listener drops repeated clicks that arrive in quick succession before passing
    // a click on to doClick.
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
    // A second unbind throws, because the target is set to null before the fields are cleared and
    // the listeners are detached.
    VehMainFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mapView = null;
    target.tv_vehlast = null;
    target.tv_vehCode = null;
    target.tv_vehSpeed = null;
    target.tv_vehStatus = null;
    target.tv_time = null;
    target.gridView = null;

    ((AdapterView<?>) gridViewView).setOnItemClickListener(null);
    gridViewView = null;
    btMoreView.setOnClickListener(null);
    btMoreView = null;
  }
}
