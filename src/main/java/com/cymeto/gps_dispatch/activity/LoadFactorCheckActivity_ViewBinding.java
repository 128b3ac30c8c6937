/*
 * Wires LoadFactorCheckActivity's layout views into the activity's fields and sends clicks on
 * eight views to its single doClick method, using ButterKnife's helpers. The constructor looks up
 * each required view by id under a root view, casts it where a field needs a typed widget, and
 * keeps a private reference to every clickable view. unbind later uses those references to detach
 * the listeners, clears the activity's fields, and may succeed only once per binding.
 */
package com.cymeto.gps_dispatch.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.viewwidget.SlipCheckedButton;

public class LoadFactorCheckActivity_ViewBinding implements Unbinder {
  private LoadFactorCheckActivity target;

  /**
   * These clickable views are kept only so unbind can remove their listeners; viewBack and
   * viewSwitch have no matching field on the activity.
   */
  private View viewVehcode;

  private View viewStart;

  private View viewEnd;

  private View viewBegindate;

  private View viewEnddate;

  private View viewSearch;

  private View viewBack;

  private View viewSwitch;

  /**
   * Searches from the window's decor view, so it must run after the activity has set its content
   * view, or the required lookups fail.
   */
  @UiThread
  public LoadFactorCheckActivity_ViewBinding(LoadFactorCheckActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public LoadFactorCheckActivity_ViewBinding(final LoadFactorCheckActivity target, View source) {
    this.target = target;

    View view;
    // The description string only feeds the error message for a missing or wrongly typed view;
    // this one view both fills tv_vehcode and gets a click listener.
    view = Utils.findRequiredView(source, R.id.al_tv_vehcode, "field 'tv_vehcode' and method 'doClick'");
    target.tv_vehcode = Utils.castView(view, R.id.al_tv_vehcode, "field 'tv_vehcode'", TextView.class);
    viewVehcode = view;
    // ButterKnife's debouncing listener ignores further clicks until the current one is handled,
    // then passes the clicked view on; doClick is shared by all eight views, so it must tell them
    // apart by id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.doClick(p0);
      }
    });
    // Views bound without click handling, such as this one, tv_hint, lv_list and scb, need no kept
    // reference because unbind only nulls the field.
    target.ll_stationpicker = Utils.findRequiredViewAsType(source, R.id.al_ll_stationpicker, "field 'll_stationpicker'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.al_tv_start, "field 'tv_start' and method 'doClick'");
    target.tv_start = Utils.castView(view, R.id.al_tv_start, "field 'tv_start'", TextView.class);
    viewStart = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.doClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.al_tv_end, "field 'tv_end' and method 'doClick'");
    target.tv_end = Utils.castView(view, R.id.al_tv_end, "field 'tv_end'", TextView.class);
    viewEnd = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.doClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.fp_tv_begindate, "field 'tv_begindate' and method 'doClick'");
    target.tv_begindate = Utils.castView(view, R.id.fp_tv_begindate, "field 'tv_begindate'", TextView.class);
    viewBegindate = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.doClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.fp_tv_enddate, "field 'tv_enddate' and method 'doClick'");
    target.tv_enddate = Utils.castView(view, R.id.fp_tv_enddate, "field 'tv_enddate'", TextView.class);
    viewEnddate = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.doClick(p0);
      }
    });
    target.tv_hint = Utils.findRequiredViewAsType(source, R.id.al_tv_hint, "field 'tv_hint'", TextView.class);
    view = Utils.findRequiredView(source, R.id.al_ib_search, "field 'bt_query' and method 'doClick'");
    target.bt_query = Utils.castView(view, R.id.al_ib_search, "field 'bt_query'", ImageButton.class);
    viewSearch = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.doClick(p0);
      }
    });
    target.lv_list = Utils.findRequiredViewAsType(source, R.id.fp_lv_list, "field 'lv_list'", ListView.class);
    target.scb = Utils.findRequiredViewAsType(source, R.id.al_scb, "field 'scb'", SlipCheckedButton.class);
    // Back and switch are required in the layout but only get a listener, with no activity field.
    view = Utils.findRequiredView(source, R.id.al_ib_back, "method 'doClick'");
    viewBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.doClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.al_iv_switch, "method 'doClick'");
    viewSwitch = view;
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
    LoadFactorCheckActivity target = this.target;
    // A null target marks a binding that was already unbound, so a second call throws instead of
    // touching cleared fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Dropping the reference first means this binding no longer holds the activity even if a later
    // step fails.
    this.target = null;

    target.tv_vehcode = null;
    target.ll_stationpicker = null;
    target.tv_start = null;
    target.tv_end = null;
    target.tv_begindate = null;
    target.tv_enddate = null;
    target.tv_hint = null;
    target.bt_query = null;
    target.lv_list = null;
    target.scb = null;

    // Each anonymous listener captures target, so removing it stops the view tree from keeping the
    // activity reachable after unbind.
    viewVehcode.setOnClickListener(null);
    viewVehcode = null;
    viewStart.setOnClickListener(null);
    viewStart = null;
    viewEnd.setOnClickListener(null);
    viewEnd = null;
    viewBegindate.setOnClickListener(null);
    viewBegindate = null;
    viewEnddate.setOnClickListener(null);
    viewEnddate = null;
    viewSearch.setOnClickListener(null);
    viewSearch = null;
    viewBack.setOnClickListener(null);
    viewBack = null;
    viewSwitch.setOnClickListener(null);
    viewSwitch = null;
  }
}
