/*
 * Dialog in the CustomDialog style whose content comes from the given layout. If the layout has
 * the message view, it shows msg, and a null msg keeps the layout's own text. If it has the image
 * view, that view starts the rotate animation at construction.
 */
package com.cymeto.gps_dispatch;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

/**
 * 加载中对话框: 布局 layoutRes(如 R.layout.view_tips_loading)里的 tips_loading_msg 显示 msg,
 * tips_loading_img 转动。
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context, int layoutRes, String msg) {
        super(context, R.style.CustomDialog);
        setContentView(layoutRes);
        TextView tv = findViewById(R.id.tips_loading_msg);
        if (tv != null && msg != null) tv.setText(msg);
        View img = findViewById(R.id.tips_loading_img);
        if (img != null) img.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rotate));
    }
}
