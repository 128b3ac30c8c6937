/*
 * Finds the query field, history container, list and cancel view under a root view and stores each
 * in the activity's fields. It routes cancel clicks to doCancel through a debouncing listener.
 * unbind clears the fields and detaches that listener, and a second call throws.
 */
package com.cymeto.gps_dispatch.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cymeto.gps_dispatch.R;

public class ClickActivity_ViewBinding implements Unbinder {
  private ClickActivity target;

  private View cancelView;

  @UiThread
  public ClickActivity_ViewBinding(ClickActivity target) {
    // With only the activity given, the search starts at the window's decor view, so the content
    // view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ClickActivity_ViewBinding(final ClickActivity target, View source) {
    this.target = target;

    View view;
    // Each view is required and cast to its field type, so a missing id or a wrong view type fails
    // during binding.
    view = Utils.findRequiredView(source, R.id.ac_et_query, "field 'et'");
    target.et = Utils.castView(view, R.id.ac_et_query, "field 'et'", EditText.class);
    view = Utils.findRequiredView(source, R.id.ac_ll_his, "field 'll_container'");
    target.ll_container = Utils.castView(view, R.id.ac_ll_his, "field 'll_container'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.ac_lsv_items, "field 'lsv'");
    target.lsv = Utils.castView(view, R.id.ac_lsv_items, "field 'lsv'", ListView.class);
    view = Utils.findRequiredView(source, R.id.ac_tv_cancel, "method 'doCancel'");
    // Kept so unbind can detach the click listener; the other views need no handle because only
    // fields point at them.
    cancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.doCancel(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ClickActivity target = this.target;
    // The first unbind nulled target, which is how a repeat call is detected.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.et = null;
    target.ll_container = null;
    target.lsv = null;

    cancelView.setOnClickListener(null);
    cancelView = null;
  }
}
