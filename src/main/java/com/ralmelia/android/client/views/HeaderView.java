/*
 * Draws a header bar with a centred bold title over a centred smaller subtitle, on a two-tone
 * gradient. The top 55% of the height holds the title and the bottom 45% the subtitle; each setter
 * stores its text and triggers a redraw, and a null string is simply not drawn.
 */
package com.ralmelia.android.client.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class HeaderView extends View
{
    private String fTitle;
    private String fSubTitle;
    
    public HeaderView(Context context)
    {
        super(context);
        initView();
    }
    
    public HeaderView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView();
    }
    
    private void initView() 
    {
        fTitle = "Your Surroundings";
        fSubTitle = "You are in Santa Monica";
    }
    
    public void setHeader(String header)
    {
        fTitle = header;
        invalidate();
    }
    
    public void setLocation(String location)
    {
        fSubTitle = location;
        invalidate();
    }

    @Override
    public void draw(Canvas canvas)
    {
        /* Lay down the background gradient */
        int h = getHeight();
        // Equal colours and stops at 0.55 give a hard edge: the top 55% fades from near-white to
        // light grey and the rest is flat grey.
        int[] colors = new int[4];
        colors[0] = 0xFFFDFDFD;
        colors[1] = 0xFFECECEC;
        colors[2] = 0xFFD9D9D9;
        colors[3] = 0xFFD9D9D9;
 
        float[] stops = new float[4];
        stops[0] = 0.0f;
        stops[1] = 0.55f;
        stops[2] = 0.55f;
        stops[3] = 1.0f;
        
        Shader bgrad = new LinearGradient(0, 0, 0, h, 
                colors, stops,
                Shader.TileMode.CLAMP);
        Paint paint = new Paint();
        paint.setShader(bgrad);
        canvas.drawPaint(paint);
        paint.setShader(null);
        paint.setAntiAlias(true);
        
        if (fTitle != null)
        {
            paint.setColor(0xFF293540);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextSize(18.0f);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            float w = paint.measureText(fTitle);
            float x = (this.getWidth() - w) / 2.0f;
            // The baseline centres the glyph box in the top band, since ascent is negative; for a
            // 60 px view with ascent -17 and descent 4, y = (33 + 17 - 4) / 2 + 2 = 25.
            float y = (((this.getHeight() * 0.55f) - metrics.ascent - metrics.descent) / 2.0f) + 2.0f;
            canvas.drawText(fTitle, x, y, paint);
        }
        
        if (fSubTitle != null)
        {
            paint.setColor(0xFF293540);
            paint.setTypeface(Typeface.DEFAULT);
            paint.setTextSize(11.0f);
            Paint.FontMetrics metrics = paint.getFontMetrics();
            float w = paint.measureText(fSubTitle);
            float x = (this.getWidth() - w) / 2.0f;
            // The same centring in the lower 45% band, shifted down by the top band's height.
            float y = (((this.getHeight() * 0.45f) - metrics.ascent - metrics.descent) / 2.0f) +
                    (this.getHeight() * 0.55f);
            canvas.drawText(fSubTitle, x, y, paint);
        }
    }
}
