/*
 * Draws a tappable card for a location note or point of interest, and passes the card's link to a
 * listener when it is pressed. A Display snapshot holds the title, text, accent colour and image
 * address; setDisplay installs one and onDraw lays it out, fetching the image lazily from the
 * shared ImageQueue. The imageQueueLoad callback then swaps in the bitmap and redraws. onResume
 * and onPause add and remove the view as a queue listener, so they need to be called in pairs.
 * MSCAdMode swaps the card for a framed window whose inside is left unpainted.
 */
package com.ralmelia.android.client.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.BoringLayout;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ralmelia.android.client.application.ImageQueue;
import com.ralmelia.android.client.data.LocationFYI;
import com.ralmelia.android.client.data.PointOfInterest;
import com.ralmelia.android.client.geodelicbuild.RalmeliaModel;

import java.io.InputStream;

public class FYIView extends View implements ImageQueue.Callback
{
    private Callback fCallback;
    private Display fDisplay;
    private Bitmap fDisplayImage;
    /**
     * When true, onDraw paints only the area around the rounded frame and its border, never the
     * card contents.
     */
    private boolean MSCAdMode = false;
    
    /**
     * Holds what one card shows; FYIView reads its private fields directly when drawing, touching
     * and matching image loads.
     */
    public static class Display
    {
        private String fTitle;
        private String fText;
        private Bitmap fImage;
        private String fImgUrl;
        private int fColor;
        private String fURL;
        
        public Display(LocationFYI fyi)
        {
            fTitle = fyi.getTitle();
            fText = fyi.getText();
            fImage = null;
            fImgUrl = fyi.getImg_url();
            fColor = 0xFF3D9CCC;
            fURL = fyi.getUrl();
        }
        
        public Display(PointOfInterest poi)
        {
            fTitle = poi.getName();
            fText = poi.getBlurb();
            // A point of interest with no blurb shows its address instead, and one with no image
            // falls back to its icon address.
            if (fText == null || fText.length() == 0)
            {
                fText = poi.getAddress();
            }
            fImage = null;
            fImgUrl = poi.getV2image();
            if (fImgUrl == null || fImgUrl.length() == 0)
            {
                fImgUrl = poi.getV2icon();
            }
            fColor = poi.getV2color();
            fURL = poi.getUrl();
        }
        
        /**
         * Shown before any setDisplay call; fImgUrl stays null, so onDraw never asks the queue for
         * an image, and any failure loading the bundled resource just leaves fImage null.
         */
        public Display()
        {
            fTitle = "Ralmelia";
            fText = "Discovering your surroundings.";
            fColor = 0xFF3D9CCC;
            try
            {
                InputStream is = FYIView.class.getResourceAsStream("android42.png");
                fImage = BitmapFactory.decodeStream(is);
                is.close();
            } 
            catch(Exception e){}
        }
    }

    public interface Callback
    {
        void fyiClicked(FYIView view, String url);
    }

    public FYIView(Context context)
    {
        super(context);
        internalInit();
    }
    
    public FYIView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        internalInit();
    }
    
    private void internalInit()
    {
        /* Set some class defaults */
        fCallback = null;
        // A non-null default lets onDraw, onTouchEvent and imageQueueLoad read fDisplay without
        // checks.
        fDisplay = new Display();
    }

    public void onResume()
    {
            // Registers for load notifications so imageQueueLoad can redraw when this card's image
            // arrives.
            ImageQueue.sharedQueue().addCallback(this);
    }
    
    public void onPause()
    {
        ImageQueue.sharedQueue().removeCallback(this);
    }	
    
    public void MSCModeOn(){
        MSCAdMode = true;
    }
    
    public void MSCModeOff(){
        MSCAdMode = false;
    }
    
    /** Render the FYI View */
    @Override
    protected void onDraw(Canvas canvas)
    {
        TextPaint paint = new TextPaint();
        paint.setAntiAlias(true);
        paint.setColor(0xFF000000);
        int w = 0;
        
        if (!MSCAdMode) {
            canvas.drawColor(0xFF94A6B3);
        }
        
        Path path = new Path();
        // The frame is inset 4 px on every side so the 2 px border stroke is not cut off at the
        // view edge.
        RectF rect = new RectF(4, 4, getWidth() - 4, getHeight() - 4);
        try
        {
            /* Rounded corners with a radius of 6 pixels; fall back to
             * a plain rectangle if that fails */ 
            path.addRoundRect(rect, 6.0f, 6.0f, Path.Direction.CW);
        }
        catch(Exception e)
        {
            path.addRect(rect, Path.Direction.CW);
        }

        if (MSCAdMode) {
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(2.0f);
            paint.setColor(0xFF94A6B3);
            // The inverse fill paints everything outside the rounded rectangle, leaving its
            // interior transparent.
            path.setFillType(Path.FillType.INVERSE_EVEN_ODD);
            canvas.drawPath(path, paint);
                        
            // The stroke reuses the 2 px width set above; the fill type is reset so the border
            // follows the frame itself.
            paint.setStyle(Paint.Style.STROKE);
            path.setFillType(Path.FillType.EVEN_ODD);
            Shader rectshader = new LinearGradient(0, 
                    (float)getHeight() / 2.0f, 0, (float)getHeight() - 10, 
                    0xFF000000, 0xFFB3B3B3, 
                    Shader.TileMode.CLAMP);
            paint.setShader(rectshader);
            canvas.drawPath(path, paint);
            canvas.drawPath(path, paint);
        } else {

            // Paired with the restore after the catch, so the clip to the frame is dropped before
            // the border is stroked.
            canvas.save();
            boolean drawOld = true;
            try
            {
                canvas.clipPath(path);
                
                // The queue is asked only while no bitmap is cached, so later draws reuse it;
                // imageQueueLoad replaces it when the queue reports this URL.
                if ((fDisplayImage == null) && (fDisplay.fImgUrl != null))
                {
                    fDisplayImage = ImageQueue.sharedQueue().imageFromURL(fDisplay.fImgUrl);
                }
                // An image wider than 240 px is drawn centred on black as the whole card and the
                // text layout is skipped; for a 320 px view and a 300 px image, left is (320 -
                // 300) / 2 = 10, and a wider image gets a negative offset and is cropped by the
                // clip.
                if ((fDisplayImage != null) && (fDisplayImage.getWidth() > 240))
                {
                    canvas.drawColor(0xFF000000);
                    float left = (getWidth() - fDisplayImage.getWidth()) / 2;
                    float top = (getHeight() - fDisplayImage.getHeight()) / 2;
                    canvas.drawBitmap(fDisplayImage, left, top, paint);	
                    drawOld = false;
                }
                
                if (drawOld)
                {
                    canvas.drawColor(0xFFEEEEEE);
                    canvas.save();
                    // Limits drawing to the 50 px accent strip from x 5 to 55, which is filled
                    // with the display colour.
                    canvas.clipRect(5, 5, 55, getHeight() - 5);
                    canvas.drawColor(fDisplay.fColor);
                    
                    if (fDisplayImage != null)
                    {
                        int width = fDisplayImage.getWidth();
                        int height = fDisplayImage.getHeight();
                        // Scales to fit a 50 by 50 box keeping the aspect ratio: a 100 x 40 image
                        // becomes 50 x 20, placed at x = 5, y = (50 - 20) / 2 + 5 = 20.
                        if (width > 50)
                        {
                            height = (height * 50) / width;
                            width = 50;
                        }
                        if (height > 50)
                        {
                            width = (width * 50) / height;
                            height = 50;
                        }
                        int x = (50 - width) / 2 + 5;
                        int y = (50 - height) / 2 + 5;
                        
                        canvas.drawBitmap(fDisplayImage,  
                                new Rect(0, 0, fDisplayImage.getWidth(), fDisplayImage.getHeight()),
                                new Rect(x, y, x + width, y + height), paint);
                    }
                    canvas.restore();
                    
                    paint.setTypeface(Typeface.DEFAULT_BOLD);
                    paint.setTextSize(14.0f);
                    paint.setColor(0xFF333333);
                    // Text starts at x 60, just right of the strip, and stops 10 px short of the
                    // right edge.
                    w = getWidth() - 70;
                    BoringLayout.Metrics boringMetrics = new BoringLayout.Metrics();
                    // The title is one line, cut with an ellipsis once it reaches the column
                    // width.
                    Layout layout = new BoringLayout(fDisplay.fTitle, paint, w, 
                            Layout.Alignment.ALIGN_NORMAL, 
                            1.0f, 0.0f, boringMetrics, false,
                            TextUtils.TruncateAt.END, w);
                    canvas.save();
                    canvas.translate(60, 19);
                    layout.draw(canvas);
                    canvas.restore();
                    
                    paint.setColor(0xFF333333);
                    paint.setTypeface(Typeface.DEFAULT);
                    paint.setTextSize(12.0f);
                    if (fDisplay.fText != null)
                    {
                        // The body text wraps within the same column directly under the title and
                        // is ellipsized when too long.
                        layout = new StaticLayout(fDisplay.fText, 0, fDisplay.fText.length(), paint, w, 
                                Layout.Alignment.ALIGN_NORMAL, 
                                1.0f, 0.0f, false, TextUtils.TruncateAt.END, w);
                        canvas.save();
                        canvas.translate(60, 23);
                        layout.draw(canvas);
                        canvas.restore();
                    }
                    
                    // A translucent dark gradient over the lower half shades the card toward its
                    // bottom.
                    Shader rectshader = new LinearGradient(0, (float)getHeight() / 2.0f, 
                            0, getHeight() - 5, 
                            0x11000000, 0x33000000, Shader.TileMode.CLAMP);
                    paint.setShader(rectshader);
                    canvas.drawRect(0, getHeight() / 2, getWidth(), getHeight(), paint);
                    paint.setShader(null);
                } 
            }
            catch (Throwable t)
            {
                // Any Throwable while drawing the card leaves a plain light rectangle inside the
                // frame instead of a half-drawn card.
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xFFEEEEEE); 
                paint.setShader(null);
                canvas.drawRect(6.0f, 6.0f, getWidth() - 6, getHeight() - 6, paint);
            }
            canvas.restore();
            
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.0f);
            // The border runs from black at mid-height to grey near the bottom.
            Shader rectshader = new LinearGradient(0, 
                    (float)getHeight() / 2.0f, 0, (float)getHeight() - 10, 
                    0xFF000000, 0xFFB3B3B3, 
                    Shader.TileMode.CLAMP);
            paint.setShader(rectshader);
            canvas.drawPath(path, paint);
        }
    }
    
    /**
     * Returns false while the model's countdown is above zero, so the touch is not consumed;
     * otherwise every event is consumed, and only ACTION_DOWN with a listener and a non-empty URL
     * reports a click.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) 
    {
        /* Ignore touches while the ad countdown runs; otherwise react to
         * action down, and only if we have a URL */ 
        if(RalmeliaModel.sharedInstance().MSCADCountdown > 0) {
            return false;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            if (fDisplay != null)
            {
                String url = fDisplay.fURL; 
                if ((fCallback != null) && (url != null) && (url.length() > 0)) 
                {
                    fCallback.fyiClicked(this, url);
                }
            }
        }
        return true;
    }	
	
    public Display getFYIDisplay()
    {
        return fDisplay;
    }

    public void setDisplay(Display display) 
    {
        // The cached bitmap is replaced by the display's own image or cleared, so the next draw
        // fetches the new display's image from the queue.
        this.fDisplay = display;
        if (display.fImage != null)
        {
            fDisplayImage = display.fImage;
        }
        else
        {
            fDisplayImage = null;
        }
        invalidate();
    }

    public Callback getCallback()
    {
        return fCallback;
    }

    @Override
    public void imageQueueLoad(ImageQueue queue, String imgUrl) 
    {
        // Loads for any other URL, such as one from an earlier display, are ignored.
        if (imgUrl.equals(fDisplay.fImgUrl))
        {
            fDisplayImage = queue.imageFromURL(imgUrl);	
            invalidate();
        }
    }

    public void setCallback(Callback callback)
    {
        fCallback = callback;
    }
}
