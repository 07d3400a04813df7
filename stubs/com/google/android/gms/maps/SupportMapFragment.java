// Stand-in for Google Play services' maps client (SupportMapFragment.getMap() is gone from the served
// play-services-maps, and the maps need the Play services app and Google's servers, which this machine lacks):
// a support Fragment (declared in activity_map.xml) whose GoogleMap exists from the first getMap() call on,
// and whose view is a MapCanvasView drawing that map.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
	private GoogleMap mMap;

	public SupportMapFragment() {
	}

	public GoogleMap getMap() {
		if (mMap == null) {
			mMap = new GoogleMap();
		}
		return mMap;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MapCanvasView view = new MapCanvasView(inflater.getContext(), getMap());
		getMap().setView(view);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mMap != null) {
			mMap.setView(null);
		}
	}
}
