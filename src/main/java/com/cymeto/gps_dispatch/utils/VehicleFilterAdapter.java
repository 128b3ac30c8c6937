/*
 * Backs a filterable list of vehicles chosen from a map of CarNode records. The adapter starts
 * with an empty list. MyFilter scans the map in the background for entries whose id, as text,
 * starts with C.CAR_FLAG and whose vehicle code or self code contains the typed text.
 * publishResults then copies the matches into the shown list and refreshes the view, and getView
 * renders each match as its vehicle code followed by its self code. A static reflection helper and
 * an InvocationHandler class sit alongside and do not touch the adapter's state.
 */
package com.cymeto.gps_dispatch.utils;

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

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class VehicleFilterAdapter extends BaseAdapter implements Filterable {

	private Context context;
	private int resource;
	private Map<Integer, CarNode> allNodes;// 所有的车辆信息
	private List<CarNode> nodes;// 过滤出来的车辆信息
	private MyFilter filter;

	public VehicleFilterAdapter(Context context, int resource,
			Map<Integer, CarNode> allNodes) {
		this.context = context;
		this.resource = resource;
		this.allNodes = allNodes;
		// nodes starts empty, so no row is shown until a non-empty constraint has been filtered.
		nodes = new ArrayList<>();

		// With a null or empty map no filter is created, so getFilter returns null.
		filter = (allNodes != null && allNodes.size() > 0) ? new MyFilter()
				: null;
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
		// An empty list yields null for any position; otherwise position must lie within the list.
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
			convertView = LayoutInflater.from(context).inflate(resource,
					parent, false);
			viewHolder = new ViewHolder();
			viewHolder.item_txt_tip = (TextView) convertView
					.findViewById(R.id.i_info);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// A recycled row whose position is outside the list keeps the text it showed before.
		if (nodes.size() > 0 && nodes.size() > position && nodes.get(position) != null) {
			viewHolder.item_txt_tip.setText(nodes.get(position)
					.getVehicle_code() + "-自编号:"
					+ nodes.get(position).getSelf_code());
		}
		
		return convertView;
	}

	static class ViewHolder {
		private TextView item_txt_tip;
	}

	@Override
	public Filter getFilter() {
		return filter;
	}

	class MyFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults filterResult = new FilterResults();
			if (!TextUtils.isEmpty(constraint)) {
				List<CarNode> oneNodes = new ArrayList<>();
				Collection<CarNode> carNodes = allNodes.values();
				for (CarNode carNode : carNodes) {
					// The id is tested as decimal text, so id 1234 is checked as "1234" starting
					// with C.CAR_FLAG.
					if(String.valueOf(carNode.getId()).startsWith(C.CAR_FLAG)){
						// Case-sensitive substring match on either code; both codes must be
						// non-null for the test to run.
						if (carNode.getVehicle_code().contains(constraint)
								|| carNode.getSelf_code().contains(constraint)) {
							oneNodes.add(carNode);
						}
					}
				}
				// nodes is replaced from results.values in publishResults, on the UI thread.
				filterResult.values = oneNodes;
				filterResult.count = oneNodes.size();
			} else {
				// An empty constraint returns the whole map, which is not a List, so
				// publishResults leaves the shown list as it was and only refreshes the view.
				filterResult.values = allNodes;
				filterResult.count = allNodes.size();
			}
			return filterResult;
		}

		@Override
		@SuppressWarnings("unchecked")
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			if (results.values instanceof List) {
				// Clearing and refilling the same list object keeps getCount, getItem and getView
				// reading one shared list.
				nodes.clear();
				nodes.addAll((List<CarNode>) results.values);
			}
			notifyDataSetChanged();
		}

	}

	/**
	 * Creates an instance of cls with its no-arg constructor, calls each public method of each
	 * interface cls directly implements with placeholder arguments, then prints each interface
	 * field with its value read from that instance.
	 */
	public static void setInterfaceInfo(Class<?> cls)
			throws IllegalAccessException, InstantiationException,
			InvocationTargetException, NoSuchMethodException {

		// 1.获取Class对象的接口
		Class<?>[] interfaces = cls.getInterfaces();
		
		Object obj = cls.newInstance();
		
		// 循环获取所有接口中的方法的getMethod方法返回某个类的所有public方法，包括其继承类的公用方法
		for (int i = 0; i < interfaces.length; i++) {
			Method[] methods = interfaces[i].getMethods();

			// 1.1循环投放所有方法
			for (Method method1 : methods) {
				// 1.2获取该方法的参数
				Class<?>[] params = method1.getParameterTypes();

				// 1.3遍历该方法的参数，整理成一个参数数组
				Object[] objs = new Object[params.length];
				for (int j = 0; j < params.length; j++) {
					// A String argument is the simple name of its type. Others get the type's
					// default value, e.g. 0 for int and null for objects.
					objs[j] = params[j] == String.class ? params[j].getSimpleName()
							: Array.get(Array.newInstance(params[j], 1), 0);
				}
				// The method is looked up on cls by name and parameter types, so the
				// implementation in cls is invoked, not the interface declaration.
				Method mm = cls.getMethod(method1.getName(), params);
				mm.invoke(obj, objs);
			}

			// 2.获取该接口中的所有公有变量
			Field[] field = interfaces[i].getFields();
			// 3.遍历所有公有变量
			for (Field field2 : field) {
				field2.setAccessible(true);
				System.out.println(field2.getName() + "=" + field2.get(obj));
			}

		}
	}

	public class MyHandler implements InvocationHandler {
		@Override
		public Object invoke(Object proxy, Method method, Object[] args)
				throws Throwable {
			// Each proxied call only prints a line and returns null, whatever method or arguments
			// it receives.
			System.out.println("do callback...");
			return null;
		}
	}

}
