/*
 * Stand-in for the maps library's Projection: a plain linear projection around the MapView's
 * centre, 256 pixels for the whole world at zoom 0, doubling at each zoom level.
 */
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
	private final MapView fMapView;

	Projection(MapView mapView) {
		fMapView = mapView;
	}

	public Point toPixels(GeoPoint point, Point out) {
		if (out == null) {
			out = new Point();
		}
		double pixelsPerDegree = 256.0 * Math.pow(2, fMapView.getZoomLevel()) / 360.0;
		GeoPoint center = fMapView.getMapCenter();
		double dx = (point.getLongitudeE6() - center.getLongitudeE6()) / 1E6 * pixelsPerDegree;
		double dy = (point.getLatitudeE6() - center.getLatitudeE6()) / 1E6 * pixelsPerDegree;
		out.x = (int) Math.round(fMapView.getWidth() / 2.0 + dx);
		out.y = (int) Math.round(fMapView.getHeight() / 2.0 - dy);
		return out;
	}
}
