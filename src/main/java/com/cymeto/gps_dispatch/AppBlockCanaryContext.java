/*
 * Gives BlockCanary the app's version name as the qualifier and an installation id as the uid,
 * both read through the context BlockCanary provides.
 */
package com.cymeto.gps_dispatch;

import com.cymeto.gps_dispatch.utils.H;
import com.cymeto.gps_dispatch.utils.Installation;
import com.github.moduth.blockcanary.BlockCanaryContext;

/**
 * BlockCanary 的配置: 报告里带上应用版本和本机安装 id。
 */
public class AppBlockCanaryContext extends BlockCanaryContext {

    @Override
    public String getQualifier() {
        return H.getVersionName(getContext());
    }

    @Override
    public String getUid() {
        return Installation.id(getContext());
    }
}
