/*
 * Draws an experience's points of interest, a map image, the user's position with an accuracy
 * circle and a zoom control as four overlays on a Google Maps MapView. Taps are passed back to a
 * Delegate, which also supplies the POI count and each POI. The selected index is kept both here
 * and in the shared RalmeliaModel. The setters store state and call postInvalidate, so the
 * overlays pick up the change on their next draw.
 */
package com.ralmelia.android.client.views;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.view.MotionEvent;

import com.ralmelia.android.client.application.ImageQueue;
import com.ralmelia.android.client.data.Experience;
import com.ralmelia.android.client.data.POISortRecord;
import com.ralmelia.android.client.data.PointOfInterest;
import com.ralmelia.android.client.fillin.R;
import com.ralmelia.android.client.geodelicbuild.RalmeliaModel;
import com.ralmelia.android.client.geodelicbuild.RalmeliaSettings;
import com.ralmelia.android.client.utils.Utilities;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.Arrays;
import java.util.LinkedList;

public class MapDisplay 
{
	private MapView fMapView;
	private MapOverlay fMapOverlay;
	private ReticleOverlay fReticleOverlay;
	private POIOverlay fPOIOverlay;
	private ZoomOverlay fZoomOverlay;
	private Delegate fDelegate;
		
	private Drawable fZoom;

	/**
	 * Index of the highlighted POI. It starts at 0, so the first POI is drawn as selected until
	 * another is chosen; an out-of-range value draws no highlight.
	 */
	private int fSelected;
	
	private Experience fExperience;
	private Drawable fMaleAvatar;
	private Drawable fFemaleAvatar;
	private Drawable fRobotAvatar;
	
	private double fLatitude;
	private double fLongitude;
	private double fAccuracy;
	
	/**
	 * Stays false until setCurrentLocation runs, so no position marker is drawn before a fix
	 * arrives.
	 */
	private boolean fSetLocation;
		
	public MapDisplay(MapView mapView)
	{
		fMapView = mapView;
		initInternal();
	}
	
	private void initInternal()
	{
		Resources r = fMapView.getResources();
		
		fMaleAvatar = r.getDrawable(R.drawable.avatar_man);
		fFemaleAvatar = r.getDrawable(R.drawable.avatar_woman);
		fRobotAvatar = r.getDrawable(R.drawable.avatar_robot);
		
		try
		{
			// Overlays are drawn in list order, so the map image lies beneath the location circle,
			// the POI markers and the zoom control.
			fMapView.getOverlays().add(fMapOverlay = new MapOverlay());
			fMapView.getOverlays().add(fReticleOverlay = new ReticleOverlay());
			fMapView.getOverlays().add(fPOIOverlay = new POIOverlay());
			fMapView.getOverlays().add(fZoomOverlay = new ZoomOverlay());
			fSetLocation = false;
		}
		catch (NoSuchMethodError e) { }
		
		fMapView.postInvalidate();
	}
	
	private static final double EARTHRADIUS = 6367442.0; // earth radius in meters
	
	private void mapDrawReticleOverlay(Canvas canvas)
	{
		if (fSetLocation == true)
		{
			Projection proj = fMapView.getProjection();
			
			// Half-size of the accuracy circle in degrees. For 100 m accuracy, dlat =
			// asin(100/6367442) ≈ 0.0009°. dlon divides by cos(latitude), so at 60° it is about
			// 0.0018°.
			double dlat = 180.0/Math.PI*Math.asin(fAccuracy/EARTHRADIUS);
			double dlon = 180.0/Math.PI*Math.asin(fAccuracy/(EARTHRADIUS*Math.cos(fLatitude*Math.PI/180.0)));
			
			GeoPoint ul = new GeoPoint((int)((fLatitude-dlat)*1E6), (int)((fLongitude-dlon)*1E6));
			GeoPoint lr = new GeoPoint((int)((fLatitude+dlat)*1E6), (int)((fLongitude+dlon)*1E6));
			
			Point upleft = proj.toPixels(ul, null);
			Point lowright = proj.toPixels(lr, null);
			
			int left,right,top,bottom;
			
			// Higher latitude projects to a smaller y, so the corners do not arrive in screen
			// order; both axes are sorted before the oval is built.
			if (upleft.x < lowright.x)
			{
				left = upleft.x;
				right = lowright.x;
			}
			else
			{
				left = lowright.x;
				right = upleft.x;
			}
			
			if (upleft.y < lowright.y)
			{
				top = upleft.y;
				bottom = lowright.y;
			}
			else
			{
				top = lowright.y;
				bottom = upleft.y;
			}
			
			RectF r = new RectF(left,top,right,bottom);
			
			Paint paint = new Paint();
			paint.setColor(0x3300b3ff);
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawOval(r, paint);
			
			Drawable d;
			
			// Gender 0 picks the male avatar, 1 the female one, and any other value the robot.
			switch(RalmeliaSettings.sharedInstance().getGender())
			{
				case 0: d = fMaleAvatar; break;
				case 1: d = fFemaleAvatar; break;
				default: d = fRobotAvatar; break;
			}
			
			int xpos = (right+left)/2;
			int ypos = (top+bottom)/2;
			
			// A 16 by 27 pixel avatar whose bottom edge sits on the circle's centre, so it stands
			// on the reported position.
			d.setBounds(xpos-8, ypos-27, xpos+8, ypos);
			d.draw(canvas);
		}
	}
	
	public Delegate getDelegate()
	{
		return fDelegate;
	}
	
	public void setDelegate(Delegate d)
	{
		fDelegate = d;
	}
	
	/**
	 * Records the selection without notifying the delegate, unlike mapDidSelect, which handles
	 * taps.
	 */
	public void setSelect(int page)
	{
		RalmeliaModel.sharedInstance().setCurrentSelected(page);
		fSelected = page;
		refreshContents();
	}
	
	public void setExperience(Experience e)
	{
		fExperience = e;
		refreshContents();		
	}
	
	public void refreshContents()
	{
		fMapView.postInvalidate();
	}
	
	/**
	 * These forwarders dereference fDelegate, so a delegate must be set before the POI overlay
	 * first draws or receives a touch.
	 */
	public int getNumPOIs()
	{
		return fDelegate.getNumPOIs();
	}
	
	public PointOfInterest getPOI(int i)
	{
		return fDelegate.getPOI(i);
	}
		
	public void mapDidChange()
	{
		fDelegate.mapDidChange(this);
	}
	
	public void mapDidOpen(int page)
	{
		fDelegate.mapDidOpen(this, page);
	}
	
	/**
	 * Local and shared selection are updated and a redraw is queued before the delegate hears of
	 * it.
	 */
	public void mapDidSelect(int page)
	{
		fSelected = page;
		RalmeliaModel.sharedInstance().setCurrentSelected(page);
		fMapView.postInvalidate();
		fDelegate.mapDidSelect(this, page);
	}
	
	public void setCurrentLocation(double latitude, double longitude, double accuracy)
	{
		fLatitude = latitude;
		fLongitude = longitude;
		fAccuracy = accuracy;
		fSetLocation = true;
		fMapView.postInvalidate();
	}
	
	/**
	 * Returns the zoom level at which an east-west distance dist spans pixrad pixels, with
	 * 256-pixel tiles that double per level; lng is unused. Example at the equator with dist 100
	 * and pixrad 300: the span is 2.5e-6 of the circle, tmp ≈ 468800, log2 ≈ 18.8, so the result
	 * is 18.
	 */
	private int LatLngRadiusToZoom(double lat, double lng, double dist, double pixrad)
	{
		// longitude span of dist at this latitude, as a fraction of the full circle
		double dpixel = (180.0/Math.PI)*Math.asin(dist/(EARTHRADIUS*Math.cos(Math.PI*lat/180.0)))/360.0;
		// zoom level at which that span covers pixrad pixels, with 256-pixel tiles at zoom 0
		double tmp = pixrad/(256.0*dpixel);
		return (int)Math.floor(Math.log(Math.abs(tmp))/Math.log(2.0));
	}
	
	/**
	 * POIs at exactly (0, 0) count as unplaced and are skipped. The distances are sorted by
	 * POISortRecord's own ordering.
	 */
	public void centerMapAtLocation()
	{
		int ct = this.getNumPOIs();
		
		LinkedList<POISortRecord> list = new LinkedList<POISortRecord>();
		
		for (int i = 0; i < ct; i++)
		{
			PointOfInterest poi = this.getPOI(i);
			
			if (poi.getLocation().getLatitude() != 0.0 ||
				poi.getLocation().getLongitude() != 0.0)
			{
				double len = Utilities.distance(poi.getLocation().getLatitude(), poi.getLocation().getLongitude(), fLatitude, fLongitude);
				list.add(new POISortRecord(len, poi));
			}
		}
		
		POISortRecord[] sortedRecords = list.toArray(new POISortRecord[list.size()]);
		Arrays.sort(sortedRecords);
		
		// With no placed POIs the radius is 100. Otherwise it starts as the root mean square of
		// the distances, floored at 25.
		double r;
		
		if (sortedRecords.length == 0)
		{
			r = 100;
		}
		else
		{
			double d2 = 0.0;
			for (int i = 0; i < sortedRecords.length; i++)
			{
				double d = sortedRecords[i].getDistance();
				d2 += d*d;
			}

			r = Math.sqrt(d2/sortedRecords.length);

			if (r < 25)
			{
				r = 25;
			}
		}

		// r becomes the distance of the last record before the first one beyond the RMS value. For
		// distances 10, 20 and 200, the RMS is about 116, the loop stops at 200 and r is 20; the
		// 25 floor is not applied again.
		if (sortedRecords.length > 0)
		{
			int i;

			for (i = 1; i < sortedRecords.length; i++)
			{
				if (sortedRecords[i].getDistance() > r) break;
			}

			r = sortedRecords[i-1].getDistance();
		}

		// One level closer than computed, so radius r spans about 600 pixels instead of 300.
		int newZoom = LatLngRadiusToZoom(fLatitude, fLongitude, r, 300) + 1;

		MapController c = fMapView.getController();

		c.setCenter(new GeoPoint((int)(fLatitude*1E6), (int)(fLongitude*1E6)));
		c.setZoom(newZoom);
	}
	
	/**
	 * Unregistering from ImageQueue while paused stops finished loads from triggering redraws;
	 * onResume registers again.
	 */
	public void onPause()
	{
		fMapOverlay.onPause();
	}
	
	public void onResume()
	{
		fMapOverlay.onResume();
	}
	
	public void onRemove()
	{
		fMapView.getOverlays().remove(fMapOverlay);
		fMapView.getOverlays().remove(fReticleOverlay);
		fMapView.getOverlays().remove(fPOIOverlay);
		fMapView.getOverlays().remove(fZoomOverlay);
	}
	
	private class POIOverlay extends Overlay
	{
		/**
		 * The selected POI is drawn a second time in its large form, after the others, so it lies
		 * on top.
		 */
		public void draw(Canvas canvas, MapView mapView, boolean shadow)
		{
			Point where = new Point();
			TextPaint paint = new TextPaint();
			paint.setAntiAlias(true);
			Projection proj = fMapView.getProjection();
			
			int len = getNumPOIs();
			
			for (int i = 0; i < len; i++)
			{
				PointOfInterest poi = getPOI(i);
				GeoPoint g = new GeoPoint((int)(poi.getLocation().getLatitude()*1E6),(int)(poi.getLocation().getLongitude()*1E6));
				proj.toPixels(g, where);
				DrawingSupport.drawSmallPOI(canvas, paint, where, poi);
			}
			
			if (fSelected >= 0 && fSelected < len)
			{
				PointOfInterest poi = getPOI(fSelected);
				GeoPoint g = new GeoPoint((int)(poi.getLocation().getLatitude()*1E6),(int)(poi.getLocation().getLongitude()*1E6));
				proj.toPixels(g, where);
				DrawingSupport.drawMapPOI(canvas, paint, where, poi);
			}
		}
		
		/**
		 * Every touch first reports mapDidChange. The selected POI's callout box, from 22 left to
		 * 124 right and 39 above to 5 below its point, is tested first. Other POIs use a 44-pixel
		 * square, tested last-to-first so the topmost marker wins. Only ACTION_DOWN selects or
		 * opens, but any event inside a box is consumed.
		 */
		public boolean onTouchEvent(MotionEvent e, com.google.android.maps.MapView mapView)
		{
			Point where = new Point();
			Projection proj = fMapView.getProjection();
			
			mapDidChange();
			
			int len = getNumPOIs();			
			if (fSelected >= 0 && fSelected < len)
			{
				PointOfInterest poi = getPOI(fSelected);
				GeoPoint g = new GeoPoint((int)(poi.getLocation().getLatitude()*1E6),(int)(poi.getLocation().getLongitude()*1E6));
				proj.toPixels(g, where);
				
				RectF r = new RectF(where.x-22, where.y-39, where.x+124, where.y+5);
				
				if (r.contains(e.getX(), e.getY()))
				{
					if (e.getAction() == MotionEvent.ACTION_DOWN)
					{
						mapDidOpen(fSelected);
					}
					
					return true;
				}
			}
			
			for (int i = len - 1; i >= 0; i--)
			{
				if (i == fSelected) continue;
				
				PointOfInterest poi = getPOI(i);
				GeoPoint g = new GeoPoint((int)(poi.getLocation().getLatitude()*1E6),(int)(poi.getLocation().getLongitude()*1E6));
				proj.toPixels(g, where);
				RectF r = new RectF(where.x-22, where.y-22, where.x+22, where.y+22);
				if (r.contains(e.getX(), e.getY()))
				{
					if (e.getAction() == MotionEvent.ACTION_DOWN)
					{
						mapDidSelect(i);
					}
										
					return true;
				}
			}
			
			return false;
		}
	}
	
	/**
	 * Stretches the bitmap at the model's map URL over the model's latitude/longitude box. Nothing
	 * is drawn until ImageQueue has the bitmap; imageQueueLoad then requests a redraw.
	 */
	private class MapOverlay extends Overlay implements ImageQueue.Callback
	{
		public void draw(Canvas canvas, MapView mapView, boolean shadow)
		{
			if (fExperience == null || RalmeliaModel.sharedInstance().getMapURL() == null)
			{
				return;
			}

			Paint paint = new Paint();

			Bitmap bmap = ImageQueue.sharedQueue().imageFromURL(RalmeliaModel.sharedInstance().getMapURL());
			if (bmap != null)
			{
				Projection proj = fMapView.getProjection();

				GeoPoint ul = new GeoPoint((int)(RalmeliaModel.sharedInstance().getMinLat()*1E6), (int)(RalmeliaModel.sharedInstance().getMinLng()*1E6));
				GeoPoint lr = new GeoPoint((int)(RalmeliaModel.sharedInstance().getMaxLat()*1E6), (int)(RalmeliaModel.sharedInstance().getMaxLng()*1E6));

				Point pul = new Point();
				Point plr = new Point();
				proj.toPixels(ul, pul);
				proj.toPixels(lr, plr);

				Rect src = new Rect(0, 0, bmap.getWidth(), bmap.getHeight());
				RectF dest = new RectF(pul.x, pul.y, plr.x, plr.y);

				// The min-latitude corner projects below the max one, so edges are swapped to make
				// left <= right and top <= bottom.
				if (dest.left > dest.right)
				{
					float f = dest.left;
					dest.left = dest.right;
					dest.right = f;
				}

				if (dest.top > dest.bottom)
				{
					float f = dest.top;
					dest.top = dest.bottom;
					dest.bottom = f;
				}

				canvas.drawBitmap(bmap, src, dest, paint);
			}
		}
		
		@Override
		public void imageQueueLoad(ImageQueue queue, String url)
		{
			if (fExperience == null || RalmeliaModel.sharedInstance().getMapURL() == null)
			{
				return;
			}

			if (url.equalsIgnoreCase(RalmeliaModel.sharedInstance().getMapURL()))
			{
				refreshContents();
			}
		}
		
		public void onPause()
		{
			ImageQueue.sharedQueue().removeCallback(this);
		}
		
		public void onResume()
		{
			ImageQueue.sharedQueue().addCallback(this);
		}
		
	}
	
	private class ZoomOverlay extends Overlay
	{
		/**
		 * Loads the drawable into the outer fZoom field, which draw uses.
		 */
		ZoomOverlay()
		{
			fZoom = fMapView.getResources().getDrawable(R.drawable.android_zoom);
		}
		
		/**
		 * Fixed pixel box 5..45 across and 5..85 down; onTouchEvent tests the same box.
		 */
		public void draw(Canvas canvas, MapView mapView, boolean shadow)
		{
			fZoom.setBounds(5,5,45,85);
			fZoom.draw(canvas);
		}
		
		public boolean onTouchEvent(MotionEvent e, MapView mapView)
		{
			float x = e.getX();
			float y = e.getY();
			
			if (x < 5 || x > 45 || y < 5 || y > 85)
			{
				return false;
			}
			else
			{
				if (e.getAction() != MotionEvent.ACTION_DOWN) 
				{
					return true; // consume the event and do nothing
				}
				
				mapDidChange(); // about to change
				
				MapController c = mapView.getController();
				
				// Taps with y below 45 zoom in; lower taps zoom out.
				if (y < 45)
				{
					c.zoomIn();
				}
				else
				{
					c.zoomOut();
				}
				
				return true;
			}	
		}
	}
	
	private class ReticleOverlay extends Overlay
	{
		public void draw(Canvas canvas, MapView mapView, boolean shadow)
		{
			mapDrawReticleOverlay(canvas);
		}
		
		/**
		 * Returns false so the touch is not consumed here.
		 */
		public boolean onTouchEvent(MotionEvent e, MapView mapView)
		{
			fDelegate.mapDidChange(MapDisplay.this);
			return false;
		}
	}
	
	public static interface Delegate
	{
		public void mapDidChange(MapDisplay display);
		public void mapDidOpen(MapDisplay display, int poid);
		public void mapDidSelect(MapDisplay display, int poid);
		
		public int getNumPOIs();
		public PointOfInterest getPOI(int i);
	}
}
