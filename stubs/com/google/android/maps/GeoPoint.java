/*
 * Stand-in for the maps library's GeoPoint: a latitude and longitude in microdegrees.
 */
package com.google.android.maps;

public class GeoPoint {
	private final int fLatitudeE6;
	private final int fLongitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		fLatitudeE6 = latitudeE6;
		fLongitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return fLatitudeE6;
	}

	public int getLongitudeE6() {
		return fLongitudeE6;
	}
}
