/*
 * Connects the start, transit, end and switch views of the fragment's layout to its doClick
 * through debouncing click listeners, and detaches them again in unbind.
 */
package com.cymeto.gps_dispatch.activity.fragment.forensicsactivity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cymeto.gps_dispatch.R;

public class LoadFactorFragment_ViewBinding implements Unbinder {
  private LoadFactorFragment target;

  private View startView;
  private View transitView;
  private View endView;
  private View switchView;

  @UiThread
  public LoadFactorFragment_ViewBinding(final LoadFactorFragment target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.fl_tv_start, "method 'doClick'");
    startView = view;
    // ButterKnife's DebouncingOnClickListener ignores clicks that follow one just handled, so one
    // tap opens one picker.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.doClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.fl_tv_transit, "method 'doClick'");
    transitView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.doClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.fl_tv_end, "method 'doClick'");
    endView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.doClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.fl_ib_switch, "method 'doClick'");
    switchView = view;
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
    // Nulling target first makes a second call fail with the exception. Each listener is then
    // removed and each view reference dropped, so the bindings no longer hold the fragment or its
    // views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    startView.setOnClickListener(null);
    startView = null;
    transitView.setOnClickListener(null);
    transitView = null;
    endView.setOnClickListener(null);
    endView = null;
    switchView.setOnClickListener(null);
    switchView = null;
  }
}
