package com.norvevel.dbus;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import retrofit.RestAdapter;

/**
 * Creates the dBus service and the analytics tracker once, and hands them to every screen.
 */
public class dBusApp extends Application {
	private dBusService mService;
	private Tracker mTracker;

	@Override
	public void onCreate() {
		super.onCreate();

		mService = new RestAdapter.Builder()
				.setEndpoint(getString(R.string.url_servicio))
				.build()
				.create(dBusService.class);
		mTracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_trackingId));
	}

	public dBusService getService() {
		return mService;
	}

	public Tracker getTracker() {
		return mTracker;
	}
}
