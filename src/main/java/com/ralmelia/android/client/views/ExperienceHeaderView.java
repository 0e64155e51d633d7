/*
 * A header view that paints a two-band gradient, a centered bold title in the upper 55% and a
 * smaller subtitle in the lower 45%. setHeader and setLocation replace the strings and call
 * invalidate so draw runs again.
 */
package com.ralmelia.android.client.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class ExperienceHeaderView extends View {
	private String fTitle;
	private String fSubTitle;
	
	public ExperienceHeaderView(Context context) {
		super(context);
		
		initView();
	}
	
	public ExperienceHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initView();
	}
	
	/**
	 * Until a setter is called, the title is a fixed prompt and the subtitle is empty.
	 */
	private void initView() {
		fTitle = "Select an Experience";
		fSubTitle = "";
	}
	
	public void setHeader(String header) {
		fTitle = header;
		invalidate();
	}
	
	public void setLocation(String location) {
		fSubTitle = location;
		invalidate();
	}

	@Override
	public void draw(Canvas canvas) {
		int height = getHeight();

		int backgroundGradient[] = new int[] { 0xfffdfdfd, 0xffececec, 0xffd9d9d9,
					0xffd9d9d9 };
		float backgroundGradientLocations[] = new float[] { 0f, 0.55f, 0.55f, 1f };
		
		LinearGradient bg = new LinearGradient(
				0, 0, 0, height, 
				backgroundGradient, backgroundGradientLocations,
				Shader.TileMode.CLAMP);
		Paint p = new Paint();
		p.setShader(bg);
		canvas.drawPaint(p);
		
		p.setShader(null);
		p.setAntiAlias(true);
		
		if (fTitle != null) {
			p.setColor(0xff293540);
			p.setTypeface(Typeface.DEFAULT_BOLD);
			p.setTextSize(18);

			FontMetrics metrics = p.getFontMetrics();
			float width = p.measureText(fTitle);
			float xpos = (getWidth()-width)/2;
			float ypos = ((getHeight()*0.55f)-metrics.ascent-metrics.descent)/2+10;

			canvas.drawText(fTitle, xpos, ypos, p);
		}
		
		if (fSubTitle != null) {
			p.setColor(0xff293540);
			p.setTypeface(Typeface.DEFAULT);
			p.setTextSize(11);

			FontMetrics metrics = p.getFontMetrics();
			float width = p.measureText(fSubTitle);
			float xpos = (getWidth()-width)/2;
			float ypos = ((getHeight()*0.45f)-metrics.ascent-metrics.descent)/2+getHeight()*0.55f;

			canvas.drawText(fSubTitle, xpos, ypos, p);
		}
	}
}
