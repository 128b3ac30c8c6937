/*
 * Connects LicenseCheckActivity's tv_vehcode and lsv fields to views in its layout and sends
 * clicks on the vehicle code and the back button to its doClick. unbind undoes all of this once,
 * releasing the target and both listeners.
 */
package com.cymeto.gps_dispatch.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cymeto.gps_dispatch.R;

public class LicenseCheckActivity_ViewBinding implements Unbinder {
  private LicenseCheckActivity target;

  private View alTvVehcodeView;

  private View alIbBackView;

  @UiThread
  public LicenseCheckActivity_ViewBinding(LicenseCheckActivity target) {
    // Uses the window's decor view as the root when looking up the views.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public LicenseCheckActivity_ViewBinding(final LicenseCheckActivity target, View source) {
    this.target = target;

    View view;
    // The vehicle-code view is both bound to a field and given a click listener.
    view = Utils.findRequiredView(source, R.id.al_tv_vehcode, "field 'tv_vehcode' and method 'doClick'");
    target.tv_vehcode = Utils.castView(view, R.id.al_tv_vehcode, "field 'tv_vehcode'", TextView.class);
    alTvVehcodeView = view;
    // The debouncing listener drops rapid repeated clicks before calling doClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.doClick(p0);
      }
    });
    target.lsv = Utils.findRequiredViewAsType(source, R.id.al_lsv, "field 'lsv'", ListView.class);
    view = Utils.findRequiredView(source, R.id.al_ib_back, "method 'doClick'");
    alIbBackView = view;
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
    LicenseCheckActivity target = this.target;
    // A second unbind throws, because the target was already cleared by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tv_vehcode = null;
    target.lsv = null;

    // Removes the listeners so the views stop holding references to the activity.
    alTvVehcodeView.setOnClickListener(null);
    alTvVehcodeView = null;
    alIbBackView.setOnClickListener(null);
    alIbBackView = null;
  }
}
