/*
 * Wires MainActivity's inform text, network hint text and content container into its fields, and
 * sends clicks on the personal and message entries to the activity's doClick. The constructor
 * finds each view under a root, failing when an id is absent, and keeps the two clickable views so
 * unbind can remove their listeners. unbind clears the fields and listeners and works only once.
 */
package com.cymeto.gps_dispatch.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cymeto.gps_dispatch.R;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  private View viewPersonalInfo;

  private View viewMessageInfo;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    View view;
    target.tv_inform = Utils.findRequiredViewAsType(source, R.id.main_tv_inform, "field 'tv_inform'", TextView.class);
    target.container = Utils.findRequiredViewAsType(source, R.id.main_container, "field 'container'", FrameLayout.class);
    target.tv_nethint = Utils.findRequiredViewAsType(source, R.id.tv_nethint, "field 'tv_nethint'", TextView.class);
    // This view has no activity field; it is kept only for listener removal in unbind.
    view = Utils.findRequiredView(source, R.id.main2personal_info, "method 'doClick'");
    viewPersonalInfo = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // Both entries share doClick, which receives the tapped view to tell them apart.
        target.doClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.main2message_info, "method 'doClick'");
    viewMessageInfo = view;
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
    MainActivity target = this.target;
    // A null target means unbind already ran, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tv_inform = null;
    target.container = null;
    target.tv_nethint = null;

    // Removing the listeners drops their captured reference to the activity, so the views no
    // longer keep it alive.
    viewPersonalInfo.setOnClickListener(null);
    viewPersonalInfo = null;
    viewMessageInfo.setOnClickListener(null);
    viewMessageInfo = null;
  }
}
