/*
 * Backs a searchable vehicle list. Typing text runs MyFilter over every node in allNodes and keeps
 * the car nodes whose vehicle code or self code contains the text. Android's Filter calls
 * performFiltering on a worker thread and publishResults on the UI thread, where the matches
 * replace nodes and the list is redrawn. nodes starts empty, so no rows show before the first
 * non-empty query. The class also holds two reflection helpers that the adapter does not use:
 * setInterfaceInfo and MyHandler.
 */
package com.cymeto.gps_dispatch.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.bean.CarNode;
import com.cymeto.gps_dispatch.utils.C;
import com.cymeto.gps_dispatch.utils.H;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 带有过滤功能的适配器
 */
public class VehicleFilterAdapter extends BaseAdapter implements Filterable {

    private Context context;
    /**
     * Current matches shown as rows; filled only by publishResults.
     */
    private List<CarNode> nodes;
    private int resource;       //每一个item的布局
    private Map<Integer, CarNode> allNodes;
    private MyFilter filter;

    public VehicleFilterAdapter(Context context, int resource, Map<Integer, CarNode> allNodes) {
        this.context = context;
        this.resource = resource;
        this.allNodes = allNodes;
        nodes = new ArrayList<>();
        // With a null or empty map no filter is made, and getFilter returns null.
        filter = (allNodes != null && allNodes.size() > 0) ? new MyFilter() : null;
        if (filter != null) {
            H.initFilterDelayer(filter, 200L);
        }
    }

    @Override
    public int getCount() {
        return nodes == null ? 0 : nodes.size();
    }

    @Override
    public CarNode getItem(int position) {
        // Returns null when there are no matches; otherwise position must be within nodes.
        return nodes.size() == 0 ? null : nodes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(resource, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.item_txt_tip = (TextView) convertView.findViewById(R.id.i_info);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // When position is past the current matches, the label keeps whatever text it had from its
        // last bind.
        if (nodes.size() > 0 && nodes.size() > position) {
            // A car whose vehicle code equals its self code shows that code once; otherwise the
            // label is "self(vehicle)", e.g. "A12(B34)".
            if (nodes.get(position).getVehicle_code().equals(nodes.get(position).getSelf_code())) {
                viewHolder.item_txt_tip.setText(nodes.get(position).getVehicle_code());
            } else {
                viewHolder.item_txt_tip.setText(nodes.get(position).getSelf_code() + "(" + nodes.get(position).getVehicle_code() + ")");
            }
        }
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    /**
     * 实现过滤功能的过滤器
     */
    class MyFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            if (!TextUtils.isEmpty(constraint)) {
                List<CarNode> list = new ArrayList<>();
                for (CarNode carNode : allNodes.values()) {
                    // Only ids whose decimal text starts with C.CAR_FLAG count as cars; group
                    // nodes never match.
                    if (String.valueOf(carNode.getId()).startsWith(C.CAR_FLAG)) {
                        if (carNode.getVehicle_code().contains(constraint) || carNode.getSelf_code().contains(constraint)) {
                            list.add(carNode);
                        }
                    }
                }
                // nodes is replaced in publishResults on the UI thread, then redrawn.
                filterResults.values = list;
                filterResults.count = list.size();
            } else {
                // Empty text stores the Map itself, which publishResults does not accept as a
                // List, so nodes keeps its previous matches and the list is only redrawn.
                filterResults.values = allNodes;
                filterResults.count = allNodes.size();
            }
            return filterResults;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            if (results != null && results.values instanceof List) {
                nodes.clear();
                nodes.addAll((List<CarNode>) results.values);
            }
            notifyDataSetChanged();
        }
    }

    static class ViewHolder {
        private TextView item_txt_tip;
    }

    /**
     * 通过反射调用类所实现接口的方法，并打印接口中的字段
     */
    public static void setInterfaceInfo(Class<?> cls) throws IllegalAccessException, InstantiationException, InvocationTargetException, NoSuchMethodException {
        Class<?>[] cs = cls.getInterfaces();

        // cls needs an accessible no-argument constructor; the interface methods are all called on
        // this one instance.
        Object o = cls.newInstance();
        for (int i = 0; i < cs.length; i++) {
            Object[] args;
            Method[] ms = cs[i].getMethods();

            for (Method mm : ms) {
                Class<?>[] params = mm.getParameterTypes();
                args = new Object[params.length];
                for (int j = 0; j < params.length; j++) {
                    // Placeholder arguments: a String parameter gets the text "String", its simple
                    // name, and any other type gets the default element of a one-slot array of
                    // that type, such as 0, false or null.
                    args[j] = params[j] == String.class ? params[j].getSimpleName()
                            : Array.get(Array.newInstance(params[j], 1), 0);
                }
                // The method is looked up on cls by the interface method's name and parameter
                // types, so the class's public implementation is what is called.
                Method m = cls.getMethod(mm.getName(), params);
                m.invoke(o, args);
            }

            // getFields returns the interface's public fields, which are static constants, so
            // f.get(o) reads the constant and o plays no part.
            Field[] fs = cs[i].getFields();
            for (Field f : fs) {
                f.setAccessible(true);
                System.out.println(f.getName() + "=" + f.get(o));
            }
        }
    }


    public class MyHandler implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Every call made through a proxy using this handler prints one line and returns null,
            // whatever method was called.
            System.out.println("do callback...");
            return null;
        }
    }
}
