/*
 * Base activity that checks six runtime permissions each time it comes to the foreground and
 * requests any missing ones in a single request. It keeps doing this until the first answer to
 * that request arrives. After that answer the instance checks no more, and any refusal shows a
 * dialog whose button opens the app's system settings page. Subclasses get no signal of the
 * outcome.
 */
package com.cymeto.gps_dispatch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 首个界面的基类: 界面显示时检查运行时权限(定位、存储、电话状态、相机), 缺少的一次性申请;
 * 被拒绝时提示可去设置里打开。子类的流程不等待结果, 照常继续。
 */
public class CheckPermissionsActivity extends Activity {
    private static final int PERMISSION_REQUEST_CODE = 0;

    private static final String[] needPermissions = {
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_PHONE_STATE,
            android.Manifest.permission.CAMERA
    };

    /** 每次启动只主动申请一次, 之后回到界面不再反复弹出。 */
    private boolean isNeedCheck = true;

    @Override
    protected void onResume() {
        super.onResume();
        if (isNeedCheck) {
            // Example: with location and camera granted but storage and phone state not, the
            // request lists only the three ungranted permissions.
            List<String> denied = new ArrayList<String>();
            for (String permission : needPermissions) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    denied.add(permission);
                }
            }
            // With nothing missing, no request is made and isNeedCheck stays true, so the check
            // runs again on the next resume.
            if (!denied.isEmpty()) {
                ActivityCompat.requestPermissions(this, denied.toArray(new String[0]), PERMISSION_REQUEST_CODE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSION_REQUEST_CODE) return;
        // Cleared on the first answer even if some permissions were refused, so a refusal does not
        // bring the request back on every resume.
        isNeedCheck = false;
        // One refused permission is enough for the dialog, and the dialog is shown once per
        // answer.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                showMissingPermissionDialog();
                return;
            }
        }
    }

    private void showMissingPermissionDialog() {
        // No dialog is shown on a finishing activity, whose window may already be going away.
        if (isFinishing()) return;
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("当前应用缺少必要权限(定位、存储、电话、相机), 部分功能将无法使用。\n请点击\"设置\"-\"权限\"打开所需权限。")
                .setNegativeButton("取消", null)
                .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivity(intent);
                    }
                })
                .show();
    }
}
