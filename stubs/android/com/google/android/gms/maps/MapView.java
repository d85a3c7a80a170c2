/*
 * Stand-in for Google Maps' MapView: a plain view that draws no tiles and holds one GoogleMap.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
	private GoogleMap mMap;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.rgb(226, 236, 214));
	}

	public void onCreate(Bundle savedInstanceState) {
		mMap = new GoogleMap(getContext());
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	public GoogleMap getMap() {
		return mMap;
	}
}
