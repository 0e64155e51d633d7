package com.ralmelia.android.client.views.cells;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.BoringLayout;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.ralmelia.android.client.application.ImageQueue;
import com.ralmelia.android.client.data.Affinity;
import com.ralmelia.android.client.fillin.R;
import com.ralmelia.android.client.views.DrawingSupport;

/**
 * Cell that draws one Affinity: a colored rounded icon with its image, the name in bold white, and
 * a weight indicator at the right edge.
 */
public class AffinityListViewCell extends CommonViewCell {

    private Affinity         fData;
   
    // -----------------------------------------------------------------------
    // Construction / Destruction
    // -----------------------------------------------------------------------

    public AffinityListViewCell(Context context) {
        super(context);
    }
    
    // -----------------------------------------------------------------------
    // Data Access
    // -----------------------------------------------------------------------

    public void setAffinity(Affinity affinity) {
        fData = affinity;
    }
    
    public Affinity getAffinity() {
        return fData;
    }
    
    // -----------------------------------------------------------------------
    // Drawing
    // -----------------------------------------------------------------------

    @Override 
    protected void onDraw(Canvas canvas) {
        
        // make sure we have data to draw!
        //
        if (fData == null)
            return;

        // initialize the paint for the label
        //
        TextPaint paint = new TextPaint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(Typeface.DEFAULT_BOLD);

        // compute the drawing bounds
        //
        int left = 0;
        int top = 0;
        int right = getWidth();
        int bottom = getHeight();

        // The icon is a 34 px square inset 5 px, so with the 44 px preferred height from
        // CommonViewCell it has a 5 px margin above and below.
        RectF rect = new RectF(left + 5, top + 5, left + 39, top + 39);
        
        // extract needed data elements
        //
        int color = fData.getAffinityColor();
        String url = fData.getAffinityImgUrl();
        Bitmap image = ImageQueue.sharedQueue().imageFromURL(url);

        // draw the color icon with the image in it
        DrawingSupport.drawRoundRectIcon(canvas, paint, rect, color, image, false);

        // Text starts at x = 49: the icon ends at 39, plus a 10 px gap.
        left += 49;
        
        // draw an indicator image for a positive (scroll icon)
        // or negative (map icon) affinity weight
        //
        Drawable img = null;
        // A weight of exactly zero matches neither branch, so no indicator is drawn.
        if (fData.getAffinityWeight() > 0) {
            img = getResources().getDrawable(R.drawable.right_scroll_icon);
        } else if (fData.getAffinityWeight() < 0) {
            img = getResources().getDrawable(R.drawable.map_icon);
        }
        if (img != null) {
            int w = img.getIntrinsicWidth();
            int h = img.getIntrinsicHeight();
            // The indicator is centered vertically and sits 8 px from the right edge; e.g. a
            // height of 44 and an icon 20 px tall give y = 12.
            int y = (bottom - h) / 2;
            img.setBounds(right - w - 8, y, right - 8, y + h);
            img.draw(canvas);
        }

        // compute the width the text has to be drawn into to fit
        // around the indicator image
        //
        int widthAvailable = right - left - 75;

        // draw the primary text (the affinity name)
        //
        paint.setTextSize(16);
        
        String text = fData.getAffinityName();

        BoringLayout.Metrics metrics = new BoringLayout.Metrics();
        // The name is laid out on a single line and ends with an ellipsis if it is wider than
        // widthAvailable; e.g. a width of 320 gives 320 - 49 - 75 = 196 px.
        Layout layout = new BoringLayout(text, paint, widthAvailable, 
                Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, metrics, false, 
                TextUtils.TruncateAt.END, widthAvailable);

        canvas.save();
        {
            // The layout draws with this same paint object, so setting the color after building
            // the layout still takes effect.
            paint.setColor(0xFFFFFFFF);
            // save/restore keeps this translation from carrying over into any later drawing on the
            // canvas.
            canvas.translate(left, 28);
            layout.draw(canvas);
        }
        canvas.restore();
    }
}
