// Stand-in for Google Play services maps (not served without AndroidX): a fragment that shows a
// plain grey area in place of the map tiles and hands out its GoogleMap.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = new FrameLayout(inflater.getContext());
		view.setBackgroundColor(Color.LTGRAY);
		return view;
	}

	public GoogleMap getMap() {
		return map;
	}
}
