/*
 * Connects GroupPickActivity's query box, history container and item list to their views, and
 * sends clicks on the cancel view to doCancel through a listener that ignores rapid repeat clicks.
 * The constructor must run before the activity reads those fields. unbind clears the fields and
 * the listener, and it throws if it is called a second time.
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

public class GroupPickActivity_ViewBinding implements Unbinder {
  private GroupPickActivity target;

  private View cancelView;

  @UiThread
  public GroupPickActivity_ViewBinding(GroupPickActivity target) {
    // With no root given, views are looked up in the window's decor view, which holds the whole
    // content layout.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public GroupPickActivity_ViewBinding(final GroupPickActivity target, View source) {
    this.target = target;

    View view;
    target.et = Utils.findRequiredViewAsType(source, R.id.ac_et_query, "field 'et'", EditText.class);
    target.ll_container = Utils.findRequiredViewAsType(source, R.id.ac_ll_his, "field 'll_container'", LinearLayout.class);
    target.lsv = Utils.findRequiredViewAsType(source, R.id.ac_lsv_items, "field 'lsv'", ListView.class);
    view = Utils.findRequiredView(source, R.id.ac_tv_cancel, "method 'doCancel'");
    // Kept so that unbind can detach the click listener later.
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
    GroupPickActivity target = this.target;
    // A null target means unbind already ran.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.et = null;
    target.ll_container = null;
    target.lsv = null;

    cancelView.setOnClickListener(null);
    cancelView = null;
  }
}
