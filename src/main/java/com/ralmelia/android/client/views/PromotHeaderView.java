/*
 * Paints a header with a two-tone gradient, a bold title centred in the upper 55% and a smaller
 * subtitle centred in the lower 45%. The setters replace the text and request a redraw.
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

public class PromotHeaderView extends View 
{
	private String fSubTitle;
	private String fTitle;
		
	public PromotHeaderView(Context context) 
	{
		super(context);
		initView();
	}
	
	public PromotHeaderView(Context context, AttributeSet attrs) 
	{     
		super(context, attrs);
		initView();
	}

	private void initView() 
	{
		// These defaults stay until setHeader or setLocation is called.
		fTitle = "Create An Experience";
		fSubTitle = "";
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
		int height = getHeight();
		
    	int[] backgroundGradient = { 0xfffdfdfd, 0xffececec, 0xffd9d9d9, 0xffd9d9d9 };
    	// The repeated 0.55 stop makes a hard colour edge at 55% of the height instead of a blend.
    	float[] breaks = { 0.0f, 0.55f, 0.55f, 1.0f };
		
		LinearGradient bg = new LinearGradient(0.0f, 0.0f, 0.0f, height, backgroundGradient, breaks, Shader.TileMode.CLAMP);

		Paint p = new Paint();
		p.setShader(bg);
		canvas.drawPaint(p);
		p.setShader(null);
		
		p.setAntiAlias(true);
		
		if (fTitle != null)
		{
			p.setColor(0xff293540);
			p.setTypeface(Typeface.DEFAULT_BOLD);
			p.setTextSize(18.0f);
			Paint.FontMetrics fm = p.getFontMetrics();

			float width = p.measureText(fTitle);
			float xpos = (getWidth()-width)/2;
			// Centres the text in the top band; ascent is negative. For a 60-pixel view with
			// ascent -17 and descent 4, the baseline is (33 + 17 - 4) / 2 + 2 = 25.
			float ypos = (0.55f*getHeight()-fm.ascent-fm.descent)/2 + 2;

			canvas.drawText(fTitle, xpos, ypos, p);
		}
		
		if (fSubTitle != null)
		{
			p.setColor(0xff293540);
			p.setTypeface(Typeface.DEFAULT);
			p.setTextSize(11.0f);
			Paint.FontMetrics fm = p.getFontMetrics();

			float width = p.measureText(fSubTitle);
			float xpos = (getWidth()-width)/2;
			// Same centring, applied to the lower 45% band and shifted down by that band's 55%
			// start.
			float ypos = (0.45f*getHeight()-fm.ascent-fm.descent)/2 + 0.55f*getHeight();

			canvas.drawText(fSubTitle, xpos, ypos, p);
		}
	}
}
