/*
 * Sorts report rows in place by the text in one column, then tells the list's adapter to redraw.
 */
package com.cymeto.gps_dispatch.util;

import android.widget.BaseAdapter;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * 报表列表按某一列的文字排序。
 */
public class SortUtil {

    /**
     * 按 key 列的文字排序(order 为 "DESC" 时降序, 否则升序; 缺少的值排在最前), 然后刷新 adapter。
     */
    public static void sort(String order, List<Map<String, String>> list, final String key, BaseAdapter adapter) {
        final boolean desc = "DESC".equalsIgnoreCase(order);
        Collections.sort(list, new Comparator<Map<String, String>>() {
            @Override
            public int compare(Map<String, String> o1, Map<String, String> o2) {
                String a = o1.get(key), b = o2.get(key);
                // Uses plain String.compareTo, so numbers compare as text: ascending puts "10"
                // before "9". Negating for DESC also moves rows that lack the key to the end.
                int c = a == null ? (b == null ? 0 : -1) : (b == null ? 1 : a.compareTo(b));
                return desc ? -c : c;
            }
        });
        if (adapter != null) adapter.notifyDataSetChanged();
    }
}
