/*
 * Stand-in for Google Maps' MapsInitializer (Google Maps is a renderer and is not served at a
 * version with MapView.getMap()). There is nothing to initialize here.
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
	public static int initialize(Context context) {
		return 0;
	}
}
