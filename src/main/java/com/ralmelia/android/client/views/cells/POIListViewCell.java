package com.ralmelia.android.client.views.cells;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.BoringLayout;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.ralmelia.android.client.application.ImageQueue;
import com.ralmelia.android.client.data.PointOfInterest;
import com.ralmelia.android.client.views.DrawingSupport;

/**
 * Cell that draws one point of interest: a colored rounded icon, the name, the address, and the
 * distance in a box at the right.
 */
public class POIListViewCell extends CommonViewCell {

    private PointOfInterest fPOI;
    
    // -----------------------------------------------------------------------
    // Construction / Destruction
    // -----------------------------------------------------------------------

    public POIListViewCell(Context context) {
        super(context);
    }

    // -----------------------------------------------------------------------
    // Data Access
    // -----------------------------------------------------------------------

    public void setPointOfInterest(PointOfInterest poi) {
        
        fPOI = poi;
    }
    
    // -----------------------------------------------------------------------
    // Drawing
    // -----------------------------------------------------------------------

    @Override 
    protected void onDraw(Canvas canvas) {
        
        if (fPOI == null)
            return;
        
        // initialize the paint for the label
        //
        TextPaint paint = new TextPaint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        
        // determine the width of the right box
        //
        String rightText = fPOI.getDistance();
        paint.setTextSize(17);
        // The distance is measured at 17 px, the same size it is drawn at later. The box never
        // gets narrower than 60 px, so short distances keep a stable column.
        int rightWidth = (int) paint.measureText(rightText);
        if (rightWidth < 60)
            rightWidth = 60;
        
        // compute the drawing bounds
        //
        int left = 0;
        int top = 0;
        int right = getWidth();
        
        // create the icon rect and image
        //
        RectF icon = new RectF(left + 5, top + 5, left + 39, top + 39);
        
        // The icon background comes from the POI's own color.
        int bc = fPOI.getV2color();
        Bitmap image = ImageQueue.sharedQueue().imageForPOI(fPOI);

        DrawingSupport.drawRoundRectIcon(canvas, paint, icon, bc, image, false);

        // The text column starts at 49, 10 px past the icon's right edge at 39.
        left += 49;

        // compute the width the text has to be drawn into to fit
        // around the distance box
        //
        int width = right - left - rightWidth - 15;
        
        // draw the primary text (the POI name's)
        //
        paint.setTextSize(14);
        
        // Text width is right - 49 - rightWidth - 15; e.g. a 320 px cell with a 60 px box gives
        // 196 px.
        String text = fPOI.getName();

        BoringLayout.Metrics metrics = new BoringLayout.Metrics();

        // A null name or address skips only that line; the other lines are still drawn.
        if(text != null) {
        	Layout layout = new BoringLayout(text, paint, width, 
        		Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, metrics, false, 
        		TextUtils.TruncateAt.END, width);

        	canvas.save();
        	{
        		paint.setColor(0xFFFFFFFF);
        		canvas.translate(left, 20);
        		layout.draw(canvas);
        	}
        	canvas.restore();
        }
        
        // draw the secondary text (the address)
        //
        paint.setTextSize(10);
        
        // The address is drawn smaller and in light gray, 16 px below the name.
        text = fPOI.getAddress();

        if(text != null) {
        	Layout layout = new BoringLayout(text, paint, width, 
        		Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, metrics, false, 
        		TextUtils.TruncateAt.END, width);

        	canvas.save();
        	{
        		paint.setColor(0xFFDDDDDD);
        		canvas.translate(left, 36);
        		layout.draw(canvas);
        	}
        	canvas.restore();
        }

        // The distance starts 10 px past the end of the text column and gets the measured box
        // width; for 320 px this gives 49 + 196 + 10 = 255 with 60 px of width.
        left = width + 10 + 49;
        width = right - left - 5;

        // draw the distance text
        //
        paint.setTextSize(17);
        
        text = rightText;

        Layout layout = new BoringLayout(text, paint, width, 
                Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, metrics, false, 
                TextUtils.TruncateAt.END, width);

        canvas.save();
        {
            paint.setColor(0xFF999999);
            // y = 30 places the distance between the two text lines.
            canvas.translate(left, 30);
            layout.draw(canvas);
        }
        canvas.restore();
    }
}
