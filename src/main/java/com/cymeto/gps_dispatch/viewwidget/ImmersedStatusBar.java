package com.cymeto.gps_dispatch.viewwidget;

import android.app.Activity;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

/**
 * Colours the status bar to match a screen's title bar.
 */
public class ImmersedStatusBar {

    /**
     * From Lollipop on the bar takes the colour itself; on KitKat it can only be made translucent,
     * so the title bar's colour shows through.
     */
    public static void setImmersedStatusBarColor(Activity activity, int color) {
        if (activity == null) return;
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }
}
