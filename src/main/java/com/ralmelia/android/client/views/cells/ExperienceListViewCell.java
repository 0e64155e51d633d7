/*
 * Draws one list row for an Experience entirely in onDraw: a square icon taken from the shared
 * ImageQueue on the left, then the name and short description in a text column truncated with an
 * ellipsis, then a grey text in a right-hand box. The cell holds only the experience passed to
 * setExperience and draws nothing while it is null. Its size comes from CommonViewCell's
 * onMeasure, which prefers 120 by 44 unless the parent's measure spec overrides it.
 */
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
import com.ralmelia.android.client.data.Experience;
import com.ralmelia.android.client.views.DrawingSupport;

public class ExperienceListViewCell extends CommonViewCell {

    private Experience fExperience;
    
    // -----------------------------------------------------------------------
    // Construction / Destruction
    // -----------------------------------------------------------------------

    public ExperienceListViewCell(Context context) {
        super(context);
    }

    // -----------------------------------------------------------------------
    // Data Access
    // -----------------------------------------------------------------------

    public void setExperience(Experience exp) {
        
        // Storing the experience does not call invalidate, so the new data shows on the next draw
        // of the view.
        fExperience = exp;
    }
    
    // -----------------------------------------------------------------------
    // Drawing
    // -----------------------------------------------------------------------

    @Override 
    protected void onDraw(Canvas canvas) {
        
        if (fExperience == null)
            return;
        
        // initialize the paint for the label
        //
        TextPaint paint = new TextPaint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        
        // determine the width of the right box
        //
        String rightText = "";
        paint.setTextSize(17);
        int rightWidth = (int) paint.measureText(rightText);
        // The right box is the 17 px measured width of rightText, but never less than 60 px, so
        // the text column always gives up at least 60 px.
        if (rightWidth < 60)
            rightWidth = 60;
        
        // compute the drawing bounds
        //
        int left = 0;
        int right = getWidth();
        
        // create the icon rect and image
        //
        RectF icon = new RectF(12, 1, 57, 46);
        
        int bc = 0xFF000000;
        // The bitmap is looked up by experience on each draw and framed with an opaque black
        // border colour.
        Bitmap image = ImageQueue.sharedQueue().imageForExperience(fExperience);

        DrawingSupport.drawIcon(canvas, paint, icon, bc, image, false);

        // The text column starts at x 69, which leaves 12 px past the icon's right edge at 57.
        left += 69;

        // compute the width the text has to be drawn into to fit
        // around the right box
        //
        int width = right - left - rightWidth - 15;
        
        // draw the primary text (the experience name)
        //
        paint.setTextSize(14);
        
        String text = fExperience.getName();

        // One Metrics object is reused by all three BoringLayouts.
        BoringLayout.Metrics metrics = new BoringLayout.Metrics();

        // A null name skips only this line; the description and the right box are still drawn.
        if(text != null) {
        	Layout layout = new BoringLayout(text, paint, width, 
        		Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, metrics, false, 
        		TextUtils.TruncateAt.END, width);

        	// save and restore undo the translate, so the next block again measures its offsets
        	// from the canvas origin.
        	canvas.save();
        	{
        		paint.setColor(0xFFFFFFFF);
        		canvas.translate(left, 20);
        		layout.draw(canvas);
        	}
        	canvas.restore();
        }
        
        // draw the secondary text (the short description)
        //
        paint.setTextSize(10);
        
        text = fExperience.getshort_description();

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

        // The right box starts 10 px past the end of the text column; for a 320 px row, width is
        // 320 - 69 - 60 - 15 = 176, so left is 255 and width becomes 55.
        left = width + 10 + 69;
        width = right - left - 10;

        
        paint.setTextSize(17);

        Layout layout = new BoringLayout("aa", paint, width,
        		Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, metrics, false,
        		TextUtils.TruncateAt.END, width);

        canvas.save();
        {
        	paint.setColor(0xFF999999);
        	canvas.translate(left, 130);
        	layout.draw(canvas);
        }
        canvas.restore();
    }
}
