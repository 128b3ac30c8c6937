/*
 * Builds one map cluster by starting from a first marker and a square of plus or minus distance
 * screen pixels around it, converted to a LatLngBounds through the current projection. The bounds
 * are fixed at construction, so they reflect the zoom at that moment. Callers test positions with
 * isIn and add them with addMarker; the cluster's MarkerOptions gathers the members' snippets
 * joined by newlines, and its icon is a rendered layout showing the first snippet or a count such
 * as "3辆". setpositionAndIcon rebuilds the snippet and icon from the whole member list.
 */
package com.cymeto.gps_dispatch.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.Projection;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.MarkerOptions;
import com.cymeto.gps_dispatch.R;

import java.util.ArrayList;
import java.util.Iterator;

public class MarkerCluster {
	private Activity activity;
	// 聚合后代表这些聚合点的MarkerOption
	private MarkerOptions option;
	private LatLngBounds bounds;
	// 包含在Cluster内的MarkerOptions
	private ArrayList<MarkerOptions> includeMarkers;

	public MarkerCluster(Activity activity, MarkerOptions marker,
			Projection projection, int distance) {
		this.activity = activity;
		// Copies the first marker's position and text into a separate options object that carries
		// the cluster's icon.
		this.option = new MarkerOptions().position(marker.getPosition())
				.title(marker.getTitle()).snippet(marker.getSnippet())
				.icon(BitmapDescriptorFactory.fromBitmap(getViewBitmap(getView(marker.getSnippet()))));
		Point ltPoint = projection.toScreenLocation(marker.getPosition());
		Point notCare = new Point();
		// Example: a marker at screen (500, 800) with distance 50 gives corners at (450, 850) and
		// (550, 750). Screen y grows downward, so the larger y is the southern (south-west) corner
		// LatLngBounds expects first.
		notCare.x = ltPoint.x - distance;
		notCare.y = ltPoint.y + distance;
		LatLng LLPoint = projection.fromScreenLocation(notCare);
		// 屏幕Y轴与纬度方向相反

		Point rcPoint = new Point();
		rcPoint.x = ltPoint.x + distance;
		rcPoint.y = ltPoint.y - distance;

		LatLng RCPoint = projection.fromScreenLocation(rcPoint);

		bounds = new LatLngBounds(LLPoint, RCPoint);
		this.includeMarkers = new ArrayList<MarkerOptions>();
		// The first marker is always a member, so the list is never empty.
		includeMarkers.add(marker);
	}

	public boolean isIn(LatLng latlng) {
		return bounds.contains(latlng);
	}

	public void addMarker(MarkerOptions marker) {
		includeMarkers.add(marker);
		if (includeMarkers.size() != 1) {
			// Appends the new snippet to the accumulated text, and the icon switches to the member
			// count.
			String snippet =option.getSnippet() + "\n" + marker.getSnippet();

			option.snippet(snippet).icon(
					BitmapDescriptorFactory.fromBitmap(getViewBitmap((getView(String.valueOf(includeMarkers.size()) + "辆")))));
		}
	}

	public ArrayList<MarkerOptions> getIncludeMarkers() {
		return includeMarkers;
	}

	public void setpositionAndIcon() {
		int size = includeMarkers.size();
		String snippet = "";
		// Single-member clusters keep their original snippet and icon.
		if (size != 1) {
			Iterator<MarkerOptions> iterator = includeMarkers.iterator();
			while(iterator.hasNext()){
			// This local variable hides the field; after the loop, option again refers to the
			// cluster's options.
			MarkerOptions option = iterator.next();
				if(iterator.hasNext()){
					// Newlines go between entries only, with none at the end.
					snippet += option.getSnippet() + "\n";
				}else{
					snippet += option.getSnippet();
				}
			}
			option.snippet(snippet).icon(
					BitmapDescriptorFactory.fromBitmap(getViewBitmap((getView(String.valueOf(size) + "辆")))));
		}
	}

	public LatLngBounds getBounds() {
		return bounds;
	}

	public void setOptions(MarkerOptions optins) {
		this.option = optins;
	}

	public MarkerOptions getOptions() {
		return option;
	}

	public View getView(String fragmentText) {
		// Inflated with no parent, so each call produces a new view for one icon.
		View aMapMarkerView = activity.getLayoutInflater().inflate(
				R.layout.cars_cluster_view, null);
		TextView imageTileContentTitle = (TextView) aMapMarkerView
				.findViewById(R.id.my_car_code);
		imageTileContentTitle.setText(fragmentText);
		return aMapMarkerView;
	}

	public Bitmap getViewBitmap(View v) {
		 // UNSPECIFIED lets the layout take its natural size before it is rendered to a bitmap.
		 v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
		 View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		 v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
		 v.buildDrawingCache();
		 // The bitmap is the view's own drawing cache; each call renders a newly inflated view.
		 Bitmap bitmap = v.getDrawingCache();
		 return bitmap;
		}
}
