/*
 * Stand-in for Google Maps' LatLngBounds: the smallest box holding the included points.
 */
package com.google.android.gms.maps.model;

public final class LatLngBounds {
	public final LatLng southwest;
	public final LatLng northeast;

	LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public static final class Builder {
		private double mSur = Double.POSITIVE_INFINITY, mNorte = Double.NEGATIVE_INFINITY;
		private double mOeste = Double.POSITIVE_INFINITY, mEste = Double.NEGATIVE_INFINITY;

		public Builder include(LatLng point) {
			mSur = Math.min(mSur, point.latitude);
			mNorte = Math.max(mNorte, point.latitude);
			// Plain minimum and maximum: unlike Google Maps, a box across the 180th meridian is
			// not wrapped.
			mOeste = Math.min(mOeste, point.longitude);
			mEste = Math.max(mEste, point.longitude);
			return this;
		}

		public LatLngBounds build() {
			if (mSur > mNorte)
				throw new IllegalStateException("no included points");
			return new LatLngBounds(new LatLng(mSur, mOeste), new LatLng(mNorte, mEste));
		}
	}
}
