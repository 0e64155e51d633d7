package com.ralmelia.android.client.views.cells;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.BoringLayout;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.ralmelia.android.client.application.ImageQueue;
import com.ralmelia.android.client.fillin.R;
import com.ralmelia.android.client.geodelicbuild.activity.SearchInformation;
import com.ralmelia.android.client.geodelicbuild.activity.SubSearchActivity;
import com.ralmelia.android.client.views.DrawingSupport;

/**
 * Category row. It registers with the shared ImageQueue so it can redraw when its category image
 * finishes loading.
 */
public class SearchViewCell extends CommonViewCell 
    implements ImageQueue.Callback {

    private String                       fImgUrl;
    private SearchInformation.Category   fLabel;
    private Drawable                     fIcon;
    private boolean                      fHandle;
    private SubSearchActivity            fActivity;

    // -----------------------------------------------------------------------
    // Construction / Destruction
    // -----------------------------------------------------------------------

    public SearchViewCell(Context context) {
        super(context);
        
        // The drill-down icon is loaded once per cell and reused on every draw.
        fIcon =  getResources().getDrawable(R.drawable.cs08);

        // Pairs with removeCallback in onDetachedFromWindow.
        ImageQueue.sharedQueue().addCallback(this);
    }

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// A cell attached again gets its load notifications back.
		ImageQueue.sharedQueue().addCallback(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		
		super.onDetachedFromWindow();
		
		// Stops load notifications to a cell that is no longer in a window, so the shared queue
		// stops holding this view.
		ImageQueue.sharedQueue().removeCallback(this);
	}
    
	// -----------------------------------------------------------------------
	// Data Access
	// -----------------------------------------------------------------------

	public void setCategory(SearchInformation.Category data) {
		fLabel = data;
	}
	
	/**
	 * This must be set before a drill-down touch completes, since onTouchEvent calls it on
	 * ACTION_UP.
	 */
	public void setCategoryCallback(SubSearchActivity activity) {
		fActivity = activity;
	}
	
    // -----------------------------------------------------------------------
    // Drawing
    // -----------------------------------------------------------------------

    @Override 
    protected void onDraw(Canvas canvas) {
        
    	if (fLabel == null)
    		return;
    	
    	// initialize the paint for the label
        //
        TextPaint paint = new TextPaint();
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(16);
        paint.setAntiAlias(true);
        
        // compute the drawing bounds
        //
        int left = 0;
        int top = 0;
        int right = getWidth();
       
        RectF rect = new RectF(left + 5, top + 5, left + 39, top + 39);
        
        // extract needed data elements
        //
        int color = fLabel.getColor();
        // The URL is stored so that imageQueueLoad can tell whether a finished load belongs to
        // this cell. It is refreshed on every draw, so a reused cell follows its current category.
        fImgUrl = fLabel.getImgUrl();
        Bitmap image = ImageQueue.sharedQueue().imageFromURL(fImgUrl);

        // draw the color icon with the image in it
        DrawingSupport.drawRoundRectIcon(canvas, paint, rect, color, image, false);

        left += 49;

        // compute the width the text has to be drawn into to fit
        // around the drill-down icon
        //
        int widthAvailable = right-left-50;

        // draw the primary text (the category name)
        //
        String text = fLabel.getName();

        // The layout width is right - 49 - 50, which leaves the 50 px right band used by the
        // drill-down icon and its touch zone; e.g. 320 gives 221 px.
        BoringLayout.Metrics metrics = new BoringLayout.Metrics();
        Layout layout = new BoringLayout(text, paint, widthAvailable, 
                Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, metrics, false, 
                TextUtils.TruncateAt.END, widthAvailable);

        canvas.save();
        {
            paint.setColor(0xFFFFFFFF);
            canvas.translate(left, 25);
            layout.draw(canvas);
        }
        canvas.restore();

        // draw the drill-down icon if the category has children
        //
        if (fLabel.hasChildren()) {

            // The 42 px icon starts 49 px from the right edge and 1 px down, so it lies inside the
            // 50 px touch band.
            left = right - 49;
            top += 1;

            // draw the icon
            canvas.save();
            {
                canvas.translate(left, top);
                fIcon.setBounds(0, 0, 42, 42);
                fIcon.draw(canvas);
            }
            canvas.restore();
        }
    }

    // -----------------------------------------------------------------------
    // Touch Handling
    // -----------------------------------------------------------------------

    @Override
	public boolean onTouchEvent(MotionEvent event) {
		
		boolean handled = false;

		// if we were tracking a drill down and the touch
        // ends, make the activity perform the drill down.
        //
		if (fHandle) {
			
		    // While tracking, every event is consumed. Only ACTION_UP performs the drill-down and
		    // ends tracking; ACTION_CANCEL ends it without one.
		    if (event.getAction() == MotionEvent.ACTION_UP) {
				fActivity.doDrillDown(fLabel);
				fHandle = false;
			} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				fHandle = false;
			}
			
			handled = true;
		}
		
		// a touch down on the drill-down area of a category
        // with children starts tracking, so we get the rest
        // of the touch events.
        //
		else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Tracking starts only for a category with children and a touch in the rightmost 50
			// px; e.g. a width of 320 requires x >= 270.
			if (fLabel.hasChildren() && event.getX() >= getWidth() - 50) {
				fHandle = true;
				handled = true;
			}
		}
		
		// Touches that are not handled here fall through to the default View handling.
		return (handled == true) ? true : super.onTouchEvent(event);
	}
    
    // -----------------------------------------------------------------------
    // ImageQueue/Callback Impl.
    // -----------------------------------------------------------------------

    @Override
    public void imageQueueLoad(ImageQueue queue, String url) {
        
        // Calling equals on the incoming url lets fImgUrl still be null before the first draw;
        // only a matching URL triggers a redraw.
        if (url.equals(fImgUrl))
            invalidate();
    }
}
