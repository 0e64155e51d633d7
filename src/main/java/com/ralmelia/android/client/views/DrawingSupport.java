/*
 * Static helpers that paint point-of-interest tiles, map markers, segmented toolbar buttons and
 * fitted icons onto a Canvas. drawPOI builds a tile from top to bottom: it insets the rectangle by
 * TILEBORDER, draws the card outline from setupArrowSquare through drawArrowSquare, then stacks
 * the name, the image (or an icon through drawRoundRectIcon), the address, an optional rating row
 * and the distance at fixed pixel offsets. The single-item drawToolbarIcon wraps its arguments
 * into arrays for the multi-segment form. Several helpers change the caller's Paint (color, style,
 * stroke width, shader) and leave it changed, so callers reusing a Paint must reset it.
 */
package com.ralmelia.android.client.views;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.BoringLayout;
import android.text.Layout;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;

import com.ralmelia.android.client.application.ImageQueue;
import com.ralmelia.android.client.data.PointOfInterest;
import com.ralmelia.android.client.fillin.R;
import com.ralmelia.android.client.geodelicbuild.RalmeliaApplication;
import com.ralmelia.android.client.utils.colors.HSVColor;
import com.ralmelia.android.client.utils.colors.RGBColor;

public class DrawingSupport {
	// dimensions of an arrow square item
	public static int TILEXSIZE=128, TILEYSIZE=160, TILERADIUS=16, TILEBORDER=8;
	
	/**
	 * Builds a rounded rectangle with corner radius dx whose bottom edge carries a centered
	 * downward pointer; the body ends 2.5*dx above r.bottom and the tip reaches 2*dx below the
	 * body. For dx=16 the body ends at r.bottom-40, the tip sits at r.bottom-8 and the pointer
	 * base spans midx±40.
	 */
	private static Path setupArrowSquare(RectF r, float dx) {
		Path p = new Path();
		float rad = dx;
		float arrowlen = 5*dx/2;
		float ay = 2*dx;
		float x1, x2, y1, y2;

		x1 = r.left;
        y1 = r.top;

        x2 = r.right;
        y2 = r.bottom - arrowlen;
        float midx = (x1+x2)/2;
        // Traced clockwise from the top edge; each corner is a quadratic curve whose control point
        // is the sharp corner itself.
        p.moveTo(x1+rad, y1);
        p.lineTo(x2-rad, y1);
        p.quadTo(x2, y1, x2, y1+rad);
        p.lineTo(x2, y2-rad);
        p.quadTo(x2, y2, x2-rad, y2);
		p.lineTo(midx+arrowlen, y2);
        p.quadTo(midx, y2, midx, y2+ay);
        p.quadTo(midx, y2, midx-arrowlen, y2);
        p.lineTo(x1+rad, y2);
        p.quadTo(x1, y2, x1, y2-rad);
        p.lineTo(x1, y1+rad);
        p.quadTo(x1, y1, x1+rad, y1);
		
        return p;
	}
	
	/**
	 * Fills white before stroking, so the colored outline of width thick is drawn over the fill
	 * rather than under it.
	 */
	private static void drawArrowSquare(Canvas c, RectF r, float dx, int color, float thick, float progress) {
		Paint p = new Paint();
		Path arrow = setupArrowSquare(r, dx);
		
		p.setAntiAlias(true);
		p.setColor(Color.WHITE);
		p.setStyle(Style.FILL);
		c.drawPath(arrow, p);

		p.setColor(color);
		p.setStyle(Style.STROKE);
		p.setStrokeWidth(thick);
		c.drawPath(arrow, p);
	}
	
	/**
	 * Draws a rounded rectangle in color, darkens it about 25% when selected, centers the icon
	 * inside, and otherwise darkens only the lower half for a two-tone look. It uses the caller's
	 * paint style.
	 */
	public static void drawRoundRectIcon(Canvas canvas, Paint paint, RectF where, int color, Bitmap icon, boolean selected) {
		Path p = new Path();
		try {
			// If the rounded path throws UnsupportedOperationException, a plain rectangle is used
			// instead.
			p.addRoundRect(where, 5, 5, Direction.CCW);
		} catch (UnsupportedOperationException ex) {
			p.addRect(where.left, where.top, where.right, where.bottom, Direction.CW);
		}

		paint.setColor(color);
		canvas.drawPath(p, paint);
		if (selected) {
			paint.setColor(0x40000000);
			canvas.drawPath(p, paint);
		}

		if (icon != null) {
			paint.setColor(0xff000000);
			float isx = icon.getWidth();
			float isy = icon.getHeight();
	        // The icon must fit 4px inside each edge.
	        float mx = where.right-where.left-8;
	        float my = where.bottom-where.top-8;
	        float mratio = isx/isy;
	        
	        // Only shrinks, width first and then height, keeping the aspect ratio. A 100x50 icon
	        // in a 48x48 rect gets mx=40, so it becomes 40x20, which already fits the height.
	        if (isx>mx) {
	        	isx = mx;
	        	isy = mx/mratio;
	        }
	        if (isy>my) {
	        	isy = my;
	        	isx = mratio*my;
	        }
	        
			Rect src = new Rect(0, 0, icon.getWidth(), icon.getHeight());
			Rect dest = new Rect();
			
			dest.left = (int)Math.floor(((where.left+where.right)-isx)/2);
			dest.top = (int)Math.floor(((where.top+where.bottom)-isy)/2);
			dest.right = (int)(dest.left+isx);
			dest.bottom = (int)(dest.top+isy);
			
			canvas.drawBitmap(icon, src, dest, paint);
		}

		if (!selected) {
			// The clip limits the faint (0x26 alpha) black overlay to the bottom half;
			// save/restore keeps the clip from leaking to later drawing.
			canvas.save();
			canvas.clipRect(where.left, (where.top+where.bottom)/2, where.right, where.bottom);
			paint.setColor(0x26000000);
			canvas.drawPath(p, paint);
			canvas.restore();
		}
	}
	
	/**
	 * Does nothing for a null poi. All rows are placed at fixed offsets from innerRect's top, so
	 * the tile height must leave room for them.
	 */
	public static void drawPOI(Canvas canvas, RectF where, boolean selected, PointOfInterest poi) {
		if (poi != null) {
	    	TextPaint tp = new TextPaint();
	    	tp.setAntiAlias(true);
	    	
			int color = poi.getV2color();
			RectF innerRect = new RectF(where.left+TILEBORDER, where.top+TILEBORDER,
					where.right-TILEBORDER, where.bottom-TILEBORDER);

			// Radius 16 makes the pointer take the bottom 40px of innerRect, with its tip 8px
			// above the bottom.
			drawArrowSquare(canvas, innerRect, 16, color, 2, (selected)?0.75f:0);
			
			RectF bounds = new RectF(innerRect);
			bounds.left += 8;
			bounds.top += 8;
			bounds.right -= 8;
			bounds.bottom -= 8;
			
			tp.setColor(0xff000000);
			tp.setTypeface(Typeface.DEFAULT_BOLD);
			tp.setTextSize(12);
			
	        String drawText = poi.getName();
	        if (drawText != null) {
	        	// Centered over the width of bounds, ellipsized at the end; the layout draws at
	        	// the origin, hence the translate.
	        	StaticLayout l = new StaticLayout(drawText, 0, drawText.length(),
	        			tp, (int)(bounds.right-bounds.left), Layout.Alignment.ALIGN_CENTER,
	        			1, 0, false, TruncateAt.END, (int)(bounds.right-bounds.left));
	        	canvas.save();
	        	canvas.translate(bounds.left, bounds.top);
	        	l.draw(canvas);
	        	canvas.restore();
	        }

			// A null bitmap selects the icon branch below.
			Bitmap img = ImageQueue.sharedQueue().imageFromURL(poi.getV2image());
			// The image band is 40px tall and starts 40px below innerRect's top.
			RectF r = new RectF(innerRect);
			r.top += 40;
			r.bottom = r.top + 40;
			
			if (img != null) { // a v2image is specified
				double ratio = (double)img.getWidth()/(double)img.getHeight();
				// Width comes from the band height times the aspect ratio.
				int width = (int)((r.bottom-r.top)*ratio);
				if (width > 95) {
					// ensure that we don't get monstrously large images
					width = 95;
					// ratio is reused to hold the height, 95 divided by the aspect. A 300x100
					// image gives width 120, capped to 95; the height is (int)(95/3)=31, and top
					// moves down (40-31)/2=4 to center it vertically.
					ratio = width/ratio;
					int height = (int)ratio;
					r.top += (40-height)/2;
					r.bottom = r.top + height;
				}
				
				r.left = ((r.left+r.right)-width)/2;
				r.right = r.left+width;

				canvas.drawBitmap(img,
						new Rect(0, 0, img.getWidth(), img.getHeight()), r, tp);
			} else {
				// no v2image, so draw the v2icon centered in a rounded square
				r.left = ((r.left+r.right)-40)/2;
				r.right = r.left+40;

				img = ImageQueue.sharedQueue().imageFromURL(poi.getV2icon());
				DrawingSupport.drawRoundRectIcon(canvas, tp, r, color, img, false);
			}
			
	        
			PointOfInterest.Rating rating = poi.getRating();
			
			// adjust for presence/absence of rating
			r = new RectF(innerRect);
			// The address row sits 86px down without a rating and 78px with one, making room for
			// the rating row; it is 14px tall with an 8px side inset.
			r.top += (rating == null)?86:78;
			r.left += 8;
			r.right -= 8;
			r.bottom = r.top+14;

			tp.setColor(0xff333333);
			tp.setTextSize(10);
	        drawText = poi.getAddress();
	        
        	// The same Metrics object is passed to the distance layout as well.
        	BoringLayout.Metrics m = new BoringLayout.Metrics();
		    Layout l;
        	if (drawText != null) {
        		// Tries the ellipsizing constructor first and falls back to the plain one if
        		// Resources.NotFoundException is thrown.
        		try {
        			l = new BoringLayout(drawText, tp, (int)(r.right-r.left), Alignment.ALIGN_CENTER,
        				1, 0, m, false, TextUtils.TruncateAt.END, (int)(r.right-r.left));
        		} catch (Resources.NotFoundException e) {
        			l = new BoringLayout(drawText, tp, (int)(r.right-r.left), Alignment.ALIGN_CENTER,
        			1, 0, m, false);
        		}

        		canvas.save();
        		// The layout's top edge is placed at r.bottom-2.
        		canvas.translate(r.left, r.bottom-2);
        		l.draw(canvas);
        		canvas.restore();
	        }
			
	        // Moves down 16px to the rating row.
	        r.top += 16;
	        r.bottom+= 16;
	        
	        if (rating != null) {
	        	// Source 4 draws four 12px leaves in a 48px row; index i is green while i <
	        	// getRating(). A rating of 2.5 gives three green leaves and one brown.
	        	if (rating.getSource() == 4) {
	        		Drawable greenleaf = RalmeliaApplication.sharedApplication().getResources().getDrawable(R.drawable.experiences_search);
	        		Drawable brownleaf = RalmeliaApplication.sharedApplication().getResources().getDrawable(R.drawable.brownleaf);

	        		r.bottom = r.top + 12;
	        		r.left = (r.right+r.left-48)/2;
	
	        		for (int i=0; i<4; i++) {
	        			r.right = r.left+12;
	        			
	        			if (i<rating.getRating()) {
	        				greenleaf.setBounds((int)r.left, (int)r.top, (int)r.right, (int)r.bottom);
	        				greenleaf.draw(canvas);
	        			} else {
	        				brownleaf.setBounds((int)r.left, (int)r.top, (int)r.right, (int)r.bottom);
	        				brownleaf.draw(canvas);
	        			}
	        			r.left = r.right;
	        		}
	        	} else if (rating.getSource() == 3) {
	        		Drawable citylogo = RalmeliaApplication.sharedApplication().getResources().getDrawable(R.drawable.button_search);
	        		// Rounds half up; 0 or below draws nothing, values above 10 are capped, and 1
	        		// falls to the default drawable. A rating of 3.6 gives floor(4.1)=4.
	        		int value = (int)Math.floor(rating.getRating()+0.5);
	        		
	        		if (value > 0) {
	        			if (value > 10) value = 10;

		        		int rdraw;
	        			switch(value) {
	        			case 2: rdraw = R.drawable.carousel_icon; break;
	        			case 3: rdraw = R.drawable.citysearch_carousel_bullseye; break;
	        			case 4: rdraw = R.drawable.cs01; break;
	        			case 5: rdraw = R.drawable.cs02; break;
	        			case 6: rdraw = R.drawable.cs03; break;
	        			case 7: rdraw = R.drawable.cs04; break;
	        			case 8: rdraw = R.drawable.cs05; break;
	        			case 9: rdraw = R.drawable.cs06; break;
	        			case 10: rdraw = R.drawable.cs07; break;
	        			default: rdraw = R.drawable.button_search_cancel; break;
	        			};
		        		
		        		// A 13px logo, a 2px gap and a 65px bar make an 80px group, centered in
		        		// the row.
		        		r.bottom = r.top + 13;
			        	r.left = (r.right+r.left-80)/2;
			        	r.right = r.left+13;
		        		
		        		citylogo.setBounds((int)r.left, (int)r.top, (int)r.right, (int)r.top+13);
		        		citylogo.draw(canvas);
		        		
		        		r.left += 15;
		        		r.right = r.left+65;
		        		
		        		Drawable stars = RalmeliaApplication.sharedApplication().getResources().getDrawable(rdraw);
		        		stars.setBounds((int)r.left, (int)r.top, (int)r.right, (int)r.bottom);
		        		stars.draw(canvas);

		        		// The distance row below takes its left and right from r as this rating
		        		// branch left them.
		        		r.left -= 20;
	        		}
	        	}
	        }
	        
			// Distance is 8px below the address row without a rating, and 14px below the rating
			// row with one.
			r.top += (rating == null)?8:14;
			r.bottom = r.top+14;
	        drawText = poi.getDistance();
        	try {
        		l = new BoringLayout(drawText, tp, (int)(r.right-r.left), Alignment.ALIGN_CENTER,
        				1, 0, m, false, TextUtils.TruncateAt.END, (int)(r.right-r.left));
        	} catch (Resources.NotFoundException e) {
        		l = new BoringLayout(drawText, tp, (int)(r.right-r.left), Alignment.ALIGN_CENTER,
        			1, 0, m, false);
        	}
        	
        	canvas.save();
        	canvas.translate(r.left, r.bottom-2);
        	l.draw(canvas);
        	canvas.restore();
		}
	}

	/**
	 * trhalf=true highlights segment 0; false passes -1, so no segment is highlighted.
	 */
	public static void drawToolbarIcon(Canvas canvas, Paint paint, String text, Drawable image,
			RectF where, boolean trhalf, int color) {
		String texta[] = null;
		Drawable imagea[] = (image == null) ? null : new Drawable[] { image };
		if (text != null) {
			texta = new String[1];
			texta[0] = text;
		}
		drawToolbarIcon(canvas, paint, texta, imagea, where, (trhalf)?0:-1, color);
	}
	
	/**
	 * The segment count is text.length, or images.length when text is null, so at least one array
	 * must be non-null. If the rounded outline cannot be built, a flat dark rectangle is drawn and
	 * the method returns.
	 */
	public static void drawToolbarIcon(Canvas canvas, Paint paint, String text[], Drawable images[],
			RectF where, int selindex, int color) {
		int upper = (text==null)?images.length:text.length;
		
		Path p = new Path();
		try {
			p.addRoundRect(where, 6, 6, Direction.CW);
		} catch (Exception ex) {
			paint.setColor(0xff373737);
			canvas.drawRect(where, paint);
			return;
		}

		canvas.save();
		canvas.clipPath(p);
		
		// Both gradients repeat the 0.5 stop, which makes a hard step between an upper and a lower
		// band. The highlighted colors come from a second HSVColor step applied to the base.
		int hiliteclrs[] = new int[4];
		int nhiliteclrs[] = new int[4];

		RGBColor rgbcolor = new RGBColor(color);
		HSVColor hsvcolor = new HSVColor(rgbcolor);
		hsvcolor = new HSVColor(hsvcolor, 1.8f);
		HSVColor hilite = new HSVColor(hsvcolor, .54f);
		hiliteclrs[0] = (new RGBColor(new HSVColor(hilite, .466f))).getAndroidColor();
		hiliteclrs[1] = (new RGBColor(new HSVColor(hilite, 1f))).getAndroidColor();
		hiliteclrs[2] = (new RGBColor(new HSVColor(hilite, 1.318f))).getAndroidColor();
		hiliteclrs[3] = (new RGBColor(new HSVColor(hilite, 1.734f))).getAndroidColor();

		nhiliteclrs[0] = (new RGBColor(new HSVColor(hsvcolor, .466f))).getAndroidColor();
		nhiliteclrs[1] = (new RGBColor(new HSVColor(hsvcolor, 1f))).getAndroidColor();
		nhiliteclrs[2] = (new RGBColor(new HSVColor(hsvcolor, 1.318f))).getAndroidColor();
		nhiliteclrs[3] = (new RGBColor(new HSVColor(hsvcolor, 1.734f))).getAndroidColor();

		float posns[] = new float[4];
		posns[0] = 0;
		posns[1] = 0.5f;
		posns[2] = 0.5f;
		posns[3] = 1;
		
		LinearGradient hg = new LinearGradient(where.left, where.top, where.left, where.bottom,
				hiliteclrs, posns, Shader.TileMode.CLAMP);
		LinearGradient nhg = new LinearGradient(where.left, where.top, where.left, where.bottom,
				nhiliteclrs, posns, Shader.TileMode.CLAMP);
		int xleft = (int)where.left, xright = xleft;
		
		for (int i=0; i<upper; i++) {
			canvas.save();
			xleft = xright;
			// Edges are cumulative fractions of the width, so the last one lands on where.right.
			// Width 300 with 3 segments gives offsets 100, 200 and 300.
			xright = (int)(where.left + (((where.right-where.left)*(i+1))/upper));
			
			Path clip = new Path();
			clip.addRect(xleft, where.top, xright, where.bottom, Direction.CW);
			// Each segment is clipped to its own column and restored at the end of the loop, so
			// its fill and content stay inside it.
			canvas.clipPath(clip);

			if (i == selindex) {
				paint.setShader(hg);
			} else {
				paint.setShader(nhg);
			}
			
			canvas.drawPaint(paint);

			if (text != null) { // text is specified
				// The shader is cleared so the label draws in solid white.
				paint.setShader(null);
				paint.setColor(0xffffffff);
				paint.setTypeface(Typeface.DEFAULT_BOLD);
				paint.setTextSize(10);

				FontMetrics metrics = paint.getFontMetrics();
							
				int tx = (int)paint.measureText(text[i]);
				int txleft = (xright+xleft-tx)/2;
				int txtop;
				if (images == null) {
					// no image, so center the text vertically
					txtop = (int)(where.bottom+where.top-metrics.ascent-metrics.descent)/2;
				} else {
					// position the text right above the bottom
					txtop = (int)(where.bottom-metrics.descent);
				}
				canvas.drawText(text[i], txleft, txtop, paint);
			}
		
			if (images != null) {
				// image is specified, so scale it down to fit the cell
				Drawable draw = images[i];

				// Shrinks to fit 3px inside the cell, keeping the aspect ratio; it never enlarges.
				float isx = draw.getIntrinsicWidth();
				float isy = draw.getIntrinsicHeight();
				float mx = xright-xleft-6;
				float my = where.bottom-where.top-6;
				
				if (isx>mx) {
					isy *= (mx/isx);
					isx = mx;
				}
				if (isy>my) {
					isx *= (my/isy);
					isy = my;
				}

				int ix = (int)(xright+xleft-isx)/2;
				// with text, the icon is centered in the top 26px above the text
				int iy;
				if (text != null) { // we have both text and image (top and bottom justified)
					iy = (int)(where.top+(26-isy)/2.f);
				} else { // we have an image only (mid justified)
					iy = (int)((where.bottom+where.top-isy)/2.f);
				}
				
				draw.setBounds(ix, iy, ix+(int)isx, iy+(int)isy);
				draw.draw(canvas);
			}
			
			// A black divider goes on the left edge of every segment except the first.
			if (i!=0) {
				paint.setColor(0xff000000);
				canvas.drawLine(xleft, where.top, xleft, where.bottom+1, paint);
			}

			canvas.restore();
		}
		
		// After the clips are lifted, the outline is stroked 2px wide with a black-to-grey
		// gradient from mid-height to 3px above the bottom. The paint keeps STROKE and this shader
		// afterward.
		canvas.restore();
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(2);
		
		float centerheight = (where.bottom+where.top)/2.f;
		float gradbottom = where.bottom - 3;
		
		LinearGradient lg = new LinearGradient(0, centerheight, 0, gradbottom,
				0xff000000, 0xffb3b3b3, Shader.TileMode.CLAMP);
		paint.setShader(lg);
		canvas.drawPath(p, paint);
	}
	
	/**
	 * Draws a map pin: an 11px stem up from the point, then a radius-6 circle centered 16px above
	 * it, filled with the POI color and outlined. The stem uses whatever stroke width the paint
	 * already has.
	 */
	public static void drawSmallPOI(Canvas canvas, TextPaint paint, Point where, PointOfInterest poi) {
		paint.setAntiAlias(true);
		paint.setStyle(Style.STROKE);

		paint.setColor(0xff111111);
		canvas.drawLine(where.x, where.y-11, where.x, where.y, paint);

		paint.setStyle(Style.FILL);
		paint.setColor(poi.getV2color());
		canvas.drawCircle(where.x, where.y-16, 6, paint);
		
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(2);
		paint.setColor(0xff111111);
		canvas.drawCircle(where.x, where.y-16, 6, paint);
	}
	
	/**
	 * Draws a callout from x-16 to x plus the text width, 26px tall, ending 8px above the point;
	 * its pointer tip lands exactly on the point. The name starts 8px in, which leaves 8px of
	 * padding on the right.
	 */
	public static void drawMapPOI(Canvas canvas, TextPaint paint, Point where, PointOfInterest poi) {
		String text = poi.getName();

	    paint.setTextSize(12);
        paint.setTypeface(Typeface.DEFAULT_BOLD);

        paint.setStrokeWidth(1);
	    paint.setStyle(Style.FILL);

		int xpos = where.x-16;
		int ypos = where.y-34;
		int xend = where.x+(int)paint.measureText(text);
		int yend = where.y-8;
		int center = where.x;
		
		Path path = new Path();

		path.moveTo(xpos, ypos+8);
		path.quadTo(xpos, ypos, xpos+8, ypos);
		path.lineTo(xend-8, ypos);
		path.quadTo(xend, ypos, xend, ypos+8);
		path.lineTo(xend, yend-8);
		path.quadTo(xend, yend, xend-8, yend);
		path.lineTo(center+8, yend);
		path.quadTo(center, yend, center, yend+8);
		path.quadTo(center, yend, center-8, yend);
		path.lineTo(xpos+8, yend);
		path.quadTo(xpos, yend, xpos, yend-8);
		path.lineTo(xpos, ypos+8);

		canvas.save();
		canvas.clipPath(path);
		// drawColor fills only the clipped bubble, giving a white background behind the name.
		canvas.drawColor(0xffffffff);

		paint.setAntiAlias(true);
		paint.setColor(0xff111111);
		canvas.drawText(poi.getName(), xpos+8, ypos+17, paint);

		canvas.restore();
		
		paint.setStyle(Style.STROKE);
		paint.setColor(poi.getV2color());
		paint.setStrokeWidth(2);
		canvas.drawPath(path, paint);
	}
	
	/**
	 * Applies the same fit-and-center scaling as drawRoundRectIcon without a background. The color
	 * argument only stays on the paint when image is null.
	 */
	public static void drawIcon(Canvas canvas, Paint paint, RectF where, int color, Bitmap image, boolean selected) {
		paint.setColor(color);
		
		if (image != null) {
			paint.setColor(0xff000000);
			float isx = image.getWidth();
			float isy = image.getHeight();
	        float mx = where.right-where.left-8;
	        float my = where.bottom-where.top-8;
	        float mratio = isx/isy;
	        
	        if (isx>mx) {
	        	isx = mx;
	        	isy = mx/mratio;
	        }
	        if (isy>my) {
	        	isy = my;
	        	isx = mratio*my;
	        }
	        
			Rect src = new Rect(0, 0, image.getWidth(), image.getHeight());
			Rect dest = new Rect();
			
			dest.left = (int)Math.floor(((where.left+where.right)-isx)/2);
			dest.top = (int)Math.floor(((where.top+where.bottom)-isy)/2);
			dest.right = (int)(dest.left+isx);
			dest.bottom = (int)(dest.top+isy);
			
			canvas.drawBitmap(image, src, dest, paint);
		}
	}
}
