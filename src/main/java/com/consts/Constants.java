package com.consts;

/**
 * 海康视频界面共用的常量。
 */
public class Constants {
    /** 日志标签。 */
    public static final String LOG_TAG = "HkCamera";
}
