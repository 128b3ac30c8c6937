/*
 * Static helpers for the video screens: short toasts, the SDK's last error as one string, and one
 * shared progress dialog.
 */
package com.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import com.hikvision.vmsnetsdk.VMSNetSDK;

/**
 * 海康视频界面的提示工具: Toast、海康 SDK 最近一次的错误、一个共用的进度对话框。
 */
public class UIUtil {
    /**
     * Holds the current dialog, and through it its Context, until cancelProgressDialog clears it.
     */
    private static ProgressDialog progressDialog;

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    /** VMSNetSDK 最近一次的错误描述和错误码。 */
    public static String getErrorDesc() {
        VMSNetSDK sdk = VMSNetSDK.getInstance();
        return "errorDesc:" + sdk.getLastErrorDesc() + ",errorCode:" + sdk.getLastErrorCode();
    }

    /** 显示进度对话框(同时只有一个, 新的替换旧的)。 */
    public static void showProgressDialog(Context context, int resId) {
        // Closing the old dialog first keeps at most one on screen.
        cancelProgressDialog();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(resId));
        // Not cancellable by the user, so only cancelProgressDialog closes it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public static void cancelProgressDialog() {
        if (progressDialog != null) {
            // Any exception from dismiss is ignored, and the field is still cleared.
            try {
                progressDialog.dismiss();
            } catch (Exception ignored) {
            }
            progressDialog = null;
        }
    }
}
