/*
 * Stand-in for the maps library's MapView: no map tiles are drawn. It keeps a centre, a zoom
 * and its overlays, draws the overlays in order and offers touches to them, topmost first.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	private static final int MIN_ZOOM = 1;
	private static final int MAX_ZOOM = 21;

	private final List<Overlay> fOverlays = new ArrayList<Overlay>();
	private final MapController fController = new MapController(this);
	private final Projection fProjection = new Projection(this);
	private GeoPoint fCenter = new GeoPoint(0, 0);
	private int fZoom = 15;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	public List<Overlay> getOverlays() {
		return fOverlays;
	}

	public MapController getController() {
		return fController;
	}

	public Projection getProjection() {
		return fProjection;
	}

	public GeoPoint getMapCenter() {
		return fCenter;
	}

	public int getZoomLevel() {
		return fZoom;
	}

	void setCenter(GeoPoint center) {
		fCenter = center;
		invalidate();
	}

	int setZoom(int zoom) {
		fZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		invalidate();
		return fZoom;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (Overlay overlay : new ArrayList<Overlay>(fOverlays)) {
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		List<Overlay> overlays = new ArrayList<Overlay>(fOverlays);
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).onTouchEvent(event, this)) {
				return true;
			}
		}
		return super.onTouchEvent(event);
	}
}
