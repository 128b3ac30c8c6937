/*
 * Binds a list row's required TextView (id i_info) into a ClickActivity.ViewHolder, and unbind
 * releases that reference.
 */
package com.cymeto.gps_dispatch.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cymeto.gps_dispatch.R;

public class ClickActivity$ViewHolder_ViewBinding implements Unbinder {
  private ClickActivity.ViewHolder target;

  @UiThread
  public ClickActivity$ViewHolder_ViewBinding(ClickActivity.ViewHolder target, View source) {
    this.target = target;

    // The lookup is required, so a row layout without an i_info view fails here rather than
    // leaving the field null.
    target.textView = Utils.findRequiredViewAsType(source, R.id.i_info, "field 'textView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ClickActivity.ViewHolder target = this.target;
    // The first unbind nulled target, so a second call throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.textView = null;
  }
}
