/*
 * Connects a TrackFragment to its layout: the constructor finds the required ft_stopfilter view,
 * stores it cast as an ImageButton in the fragment's ib_stopfilter field, and forwards its
 * debounced clicks to the fragment's doClick. unbind undoes both steps and clears the target, so
 * it is meant to run once, after construction.
 */
package com.cymeto.gps_dispatch.activity.fragment.realtimeactivity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cymeto.gps_dispatch.R;

public class TrackFragment_ViewBinding implements Unbinder {
  private TrackFragment target;

  private View stopfilterView;

  @UiThread
  public TrackFragment_ViewBinding(final TrackFragment target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.ft_stopfilter, "field 'ib_stopfilter' and method 'doClick'");
    target.ib_stopfilter = Utils.castView(view, R.id.ft_stopfilter, "field 'ib_stopfilter'", ImageButton.class);
    stopfilterView = view;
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
    TrackFragment target = this.target;
    // A null target marks an earlier unbind, so a second call throws here instead of touching the
    // already cleared view.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ib_stopfilter = null;

    stopfilterView.setOnClickListener(null);
    stopfilterView = null;
  }
}
