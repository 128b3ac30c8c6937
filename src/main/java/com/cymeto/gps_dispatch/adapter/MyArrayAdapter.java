/*
 * Spinner adapter over a list of strings that hides the last string and uses a chosen drop-down
 * layout, which defaults to the platform's simple_spinner_dropdown_item.
 */
package com.cymeto.gps_dispatch.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.ArrayAdapter;

import java.util.List;

public class MyArrayAdapter extends ArrayAdapter {
    /**
     * Despite its name, the second argument is the layout for the closed view; the drop-down
     * layout is the platform default.
     */
    public MyArrayAdapter(@NonNull Context context, int simple_spinner_dropdown_item, @NonNull List<String> forensic_type) {
        this(context,simple_spinner_dropdown_item,forensic_type,android.R.layout.simple_spinner_dropdown_item);
    }

    public MyArrayAdapter(@NonNull Context context, int simple_spinner_dropdown_item, @NonNull List<String> forensic_type,int resId) {
        super(context, simple_spinner_dropdown_item, forensic_type);
        this.setDropDownViewResource(resId);
    }
    /**
     * textId names the TextView inside the layout that receives each string.
     */
    public MyArrayAdapter(@NonNull Context context, int lauoutId,int textId, @NonNull List<String> forensic_type){
        this(context,lauoutId,textId,forensic_type,android.R.layout.simple_spinner_dropdown_item);
    }
    public MyArrayAdapter(@NonNull Context context, int lauoutId,int textId, @NonNull List<String> forensic_type,int resId) {
        super(context, lauoutId,textId, forensic_type);
        this.setDropDownViewResource(resId);
    }
    /**
     * 这个方法去掉了最后一个的显示
     */
    @Override
    public int getCount () {
        // Reports one fewer than the list so the last string is never offered, e.g. three strings
        // show two; an empty list stays at 0.
        final int cnt = super.getCount();
        return cnt > 0 ? cnt - 1 : cnt;
    }
}
