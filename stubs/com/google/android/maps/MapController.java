/*
 * Stand-in for the maps library's MapController: sets the centre and zoom of its MapView.
 */
package com.google.android.maps;

public class MapController {
	private final MapView fMapView;

	MapController(MapView mapView) {
		fMapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		fMapView.setCenter(point);
	}

	public int setZoom(int zoom) {
		return fMapView.setZoom(zoom);
	}

	public boolean zoomIn() {
		int zoom = fMapView.getZoomLevel();
		return fMapView.setZoom(zoom + 1) != zoom;
	}

	public boolean zoomOut() {
		int zoom = fMapView.getZoomLevel();
		return fMapView.setZoom(zoom - 1) != zoom;
	}
}
