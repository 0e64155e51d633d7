/*
 * Paints a header background as a vertical gradient over the drawable's height. The gradient is
 * rebuilt on every draw from the current bounds, so it spans the full height after a resize.
 */
package com.ralmelia.android.client.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class HeaderGradient extends Drawable {
	
	@Override
	public void draw(Canvas canvas){
		int h = getBounds().height();
		int[] backgroundGradient = { 0xffffffff, 0xffffffff, 0xffe9e9e9, 0xffc1c1c1 };
		// Repeating the 0.5 stop makes a hard edge at mid-height: plain white above, then a fade
		// from light gray to darker gray below.
		float[] backgroundGradientPositions = { 0, 0.5f, 0.5f, 1 };
		LinearGradient bg = new LinearGradient(0,0,0,h,backgroundGradient,backgroundGradientPositions,Shader.TileMode.CLAMP);
		
		Paint p = new Paint();
		p.setShader(bg);
		
		canvas.drawPaint(p);
	}
	
	@Override
	public int getOpacity(){
		// Reported as opaque because every gradient color has full alpha. setAlpha and
		// setColorFilter do nothing.
		return PixelFormat.OPAQUE;
	}
	
	@Override
	public void setAlpha(int alpha){}
	
	@Override
	public void setColorFilter(ColorFilter cf){}
}
