/*
 * Declares how to put a numeric badge on a launcher icon, and the launcher identifiers an
 * implementation reports as supported.
 */
package com.cymeto.gps_dispatch.shortcutbadger;

import android.content.ComponentName;
import android.content.Context;

import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadgeException;

public interface Badger{

    /**
     * 返回支持的桌面启动器列表
     */
    List<String> getSupportLaunchers();

    /**
     * 在componentName对应的桌面图标上设置角标数字
     */
    void executeBadge(Context context, ComponentName componentName, int badgeCount) throws ShortcutBadgeException;
}
