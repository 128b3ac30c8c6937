/*
 * Carries a list of string-to-string maps through a Bundle by wrapping it in a Serializable
 * holder; serialization works only if the list and its maps are serializable too.
 */
package com.cymeto.gps_dispatch.utils;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 把一个 List&lt;Map&lt;String, String&gt;&gt; 放进 Bundle 的 Serializable 外壳。
 */
public class VideoListSerializable implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<Map<String, String>> lists;

    public VideoListSerializable(List<Map<String, String>> lists) {
        this.lists = lists;
    }

    public List<Map<String, String>> getLists() {
        return lists;
    }
}
