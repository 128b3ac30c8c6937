/*
 * Shows the station names from the App's station map as a list, with a search box whose
 * suggestions come from the App's tree map through VehicleFilterAdapter. The list and the
 * suggestions both send item clicks to onItemClick. That handler looks up the tapped item in the
 * station map and closes the input method. The back and next buttons route to onClick, which
 * handles no id.
 */
package com.cymeto.gps_dispatch.activity.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.cymeto.gps_dispatch.App;
import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.adapter.VehicleFilterAdapter;
import com.cymeto.gps_dispatch.bean.Station;
import com.cymeto.gps_dispatch.utils.H;
import com.cymeto.gps_dispatch.viewwidget.MyAutoCompleteTextView;

import java.util.Map;

public class ItemPickFragment extends Fragment implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private ImageView loading;
	private App app;
	private boolean flag;
	private Animation animation;
	private MyAutoCompleteTextView search;
	private ListView listView;
	private Map<String, Station> stations;

	public static ItemPickFragment newInstance(Bundle bundle) {
		ItemPickFragment fragment = new ItemPickFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = App.get();
		// This empty map is replaced by the App's stations in onCreateView.
		stations = new ArrayMap<>();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_vehicle, container, false);
		loading = (ImageView) view.findViewById(R.id.av_anim_loading);
		view.findViewById(R.id.av_ib_back).setOnClickListener(this);
		view.findViewById(R.id.av_ib_next).setOnClickListener(this);
		listView = (ListView) view.findViewById(R.id.av_lv_tree);
		search = (MyAutoCompleteTextView) view.findViewById(R.id.av_et_edit);
		stations = app.getStations();
		// The list shows the map's keys in the map's iteration order. They are copied into an
		// array here, so later changes to the map do not appear.
		listView.setAdapter(new ArrayAdapter<String>(getContext(), R.layout.item,stations.keySet().toArray(new String[0])));
		listView.setOnItemClickListener(this);
		H.initClearBtnAndTextWatcher(search, (ImageView) view.findViewById(R.id.clear_vehtree));

		VehicleFilterAdapter adapter = new VehicleFilterAdapter(getActivity(), R.layout.item, app.getTreeMap());
		search.setAdapter(adapter);
		search.setOnItemClickListener(this);
		return view;
	}

	private View findViewByResId(int resId) {
		return getView().findViewById(resId);
	}

	/**
	 * Must run before cancelLoadingAnimation, which uses the animation set here.
	 */
	private void startLoadingAnimation() {
		animation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
		loading.setVisibility(View.VISIBLE);
		loading.startAnimation(animation);
	}

	private void cancelLoadingAnimation() {
		animation.cancel();
		loading.setVisibility(View.GONE);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		// No id has a case, so clicks on back and next do nothing.
		switch (v.getId()) {
			default:
				return;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
		// A suggestion item that is not a station key gives null here.
		Station station = stations.get(parent.getItemAtPosition(position));
		H.closeInputMethod(getActivity(), view.getRootView());
	}
}
