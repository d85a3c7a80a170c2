/*
 * Stand-in for Google Maps' GoogleMap. It draws nothing: it keeps the markers, polylines, padding
 * and camera it is given, and while my-location is on it hands each location the device's
 * LocationManager reports to the OnMyLocationChangeListener.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	private final Context mContext;
	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private final List<PolylineOptions> mPolylines = new ArrayList<PolylineOptions>();
	private final int[] mPadding = new int[4];
	private CameraUpdate mCamera;
	private OnMarkerClickListener mMarkerClickListener;
	private OnMyLocationChangeListener mMyLocationListener;
	private boolean mMyLocationEnabled;

	private final LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (mMyLocationListener != null)
				mMyLocationListener.onMyLocationChange(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	GoogleMap(Context context) {
		mContext = context;
	}

	/**
	 * The listener is stored but never called here, whereas Google Maps calls it when a marker is
	 * tapped.
	 */
	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mMarkerClickListener = listener;
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
		mMyLocationListener = listener;
	}

	public void setMyLocationEnabled(boolean enabled) {
		if (enabled == mMyLocationEnabled)
			return;
		mMyLocationEnabled = enabled;
		LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		// The passive provider hears the locations of every other provider.
		if (enabled)
			lm.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, mLocationListener, Looper.getMainLooper());
		else
			lm.removeUpdates(mLocationListener);
	}

	public void setPadding(int left, int top, int right, int bottom) {
		mPadding[0] = left;
		mPadding[1] = top;
		mPadding[2] = right;
		mPadding[3] = bottom;
	}

	public void animateCamera(CameraUpdate update) {
		mCamera = update;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker m = new Marker(options);
		mMarkers.add(m);
		return m;
	}

	/**
	 * Returns nothing here; Google Maps' addPolyline gives back a Polyline.
	 */
	public void addPolyline(PolylineOptions options) {
		mPolylines.add(options);
	}

	public void clear() {
		mMarkers.clear();
		mPolylines.clear();
	}

	/**
	 * Not part of Google Maps' GoogleMap, which gives no list of its markers or polylines.
	 */
	public List<Marker> getMarkers() {
		return mMarkers;
	}

	public List<PolylineOptions> getPolylines() {
		return mPolylines;
	}
}
