/*
 * Draws a horizontally scrolling strip of icon buttons with text labels beneath them and
 * highlights one selected button with a gradient tab shape. Touches become either a tap that
 * reports a button to the callback or a drag that scrolls the strip. Button count, icons, labels
 * and colors come from a Callback; when none is set, twelve placeholder buttons with hue-spaced
 * colors are shown. Drags and animation both move fScroll through setScrollPos, which clamps it
 * against fMaxWidth. Releasing a drag starts a one-second decelerating fling driven by a repeating
 * UITimer task, and a new touch down cancels that task.
 */
package com.ralmelia.android.client.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ralmelia.android.client.fillin.R;
import com.ralmelia.android.client.utils.UITimer;
import com.ralmelia.android.client.utils.colors.HSVColor;
import com.ralmelia.android.client.utils.colors.RGBColor;

public class SearchBar
    extends View
{
    private Callback     fCallback;
    /**
     * Horizontal scroll offset in pixels. setScrollPos and resizeScroll keep it between 0 and
     * fMaxWidth minus the view width, and it is subtracted from every button's x position when
     * drawing.
     */
    private int          fScroll;
    /**
     * Total content width: one button plus one gap per button, plus a leading gap.
     */
    private int          fMaxWidth;
    /**
     * Index of the highlighted button. It changes only through setSelect, because a tap just
     * reports the index to the callback.
     */
    private int          fSelect;
    private UITimer.Task fAnimationTask;
    
    public interface Callback
    {
        void selectButton(int ix);
        int getNumberButtons();
        ButtonData getButtonData(int ix);
    }
    
    public static class ButtonData
    {
        private Drawable icon;
        private String   label;
        private int      color;
        
        public ButtonData(Drawable icon,String label,int color)
        {   this.icon = icon;
            this.label = label;
            this.color = color;
        }
        
        public ButtonData(Bitmap bitmap,String label,int color)
        {   this.icon = new BitmapDrawable(bitmap);
            this.label = label;
            this.color = color;
        }
        
        public Drawable getIcon()
        {   return icon;
        }
        
        public String getLabel()
        {   return label;
        }
        
        public int getColor()
        {   return color;
        }
    }
    
    /**
     * Layout in pixels: each button takes BUTTONWIDTH plus BUTTONSPACE horizontally, so before
     * scrolling button i starts at 9 + 53*i.
     */
    private static final int BUTTONWIDTH     = 44;
    private static final int BUTTONHEIGHT    = 44;
    private static final int BUTTONSPACE     = 9;
    private static final int BUTTONTOPSPACE  = 3;

    /**
     * Selection tab geometry: the tab reaches SELBORDERWIDTH+SELBORDERCURVE beyond each side of
     * the button, its corners are bent with radius SELBORDERCURVE, and it stops SELBORDERBOTTOM
     * above the view bottom.
     */
    private static final int SELBORDERWIDTH  = 5;
    private static final int SELBORDERCURVE  = 6;
    private static final int SELBORDERBOTTOM = 2;
    
    public SearchBar(Context context)
    {   super(context);
        initView();
    }

    public SearchBar(Context context,AttributeSet attrs)
    {   super(context,attrs);
        initView();
    }
    
    private void initView()
    {   fScroll = 0;
        fMaxWidth = 0;
        fSelect = 0;
        rebuildScrollBar();
    }
    
    public void setCallback(Callback callback)
    {   fCallback = callback;
        rebuildScrollBar();
    }
    
    public void setSelect(int ix)
    {   fSelect = ix;
        invalidate();
    }
    
    public void rebuildScrollBar()
    {   resizeScroll();
    }
    
    public void setScrollPos(int pos)
    {   fScroll = pos;
        // The upper clamp runs first so that when the content is narrower than the view and this
        // bound is negative, the next line still raises the offset to zero.
        if (fScroll > fMaxWidth - getWidth()) fScroll = fMaxWidth - getWidth();
        if (fScroll < 0) fScroll = 0;
        invalidate();
    }
    
    private void resizeScroll()
    {   fMaxWidth = getNumberButtons() * (BUTTONWIDTH+BUTTONSPACE) + BUTTONSPACE;
        if (fScroll > fMaxWidth - getWidth()) fScroll = fMaxWidth - getWidth();
        if (fScroll < 0) fScroll = 0;
        invalidate();
    }
    
    /**
     * Without a callback the bar shows twelve placeholder buttons, which matches the twelve hue
     * steps in getButtonData.
     */
    private int getNumberButtons()
    {   return((fCallback != null) ? fCallback.getNumberButtons() : 12);
    }
    
    private ButtonData getButtonData(int ix)
    {   ButtonData data;
        if (fCallback != null)
            data = fCallback.getButtonData(ix);
           else
           {    RGBColor color = new RGBColor(new HSVColor(360.0f * ix/12, 0.75f, 0.75f));
                data = new ButtonData(
                        getResources().getDrawable(R.drawable.drilldown),
                        "test " + ix,
                        color.getAndroidColor()
                    );
           }
        return(data);
    }
    
    private void selectButton(int ix)
    {   if (fCallback != null)
            fCallback.selectButton(ix);
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {   int width = getWidth();
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        TextPaint tpaint = new TextPaint();
        tpaint.setAntiAlias(true);
        canvas.drawColor(0xff3d5266);
        // Screen x of button 0; every button and the selection tab are positioned from it.
        int xpos = BUTTONSPACE - fScroll;
        int selPos = fSelect * (BUTTONWIDTH+BUTTONSPACE) + xpos;
            // The selection tab is drawn before the buttons so the selected icon lands on top of
            // it. It is built for whatever fSelect holds, even when that position is off screen.
            RectF pos = new RectF(selPos - SELBORDERWIDTH - SELBORDERCURVE,
                                  0,
                                  selPos + BUTTONWIDTH + SELBORDERWIDTH + SELBORDERCURVE,
                                  getHeight() - SELBORDERBOTTOM
                    );
            Path path = new Path();
            // The top corners flare outward to the full rect edges while the bottom corners round
            // inward, so the tab's sides sit SELBORDERWIDTH outside the button and it opens into
            // the top of the strip.
            path.moveTo(pos.left, pos.top);
            path.quadTo(pos.left + SELBORDERCURVE, pos.top, 
                        pos.left + SELBORDERCURVE, pos.top + SELBORDERCURVE);
            path.lineTo(pos.left + SELBORDERCURVE, pos.bottom - SELBORDERCURVE);
            path.quadTo(pos.left + SELBORDERCURVE, pos.bottom,
                        pos.left + SELBORDERCURVE*2, pos.bottom);
            path.lineTo(pos.right - SELBORDERCURVE*2, pos.bottom);
            path.quadTo(pos.right - SELBORDERCURVE, pos.bottom,
                        pos.right - SELBORDERCURVE, pos.bottom - SELBORDERCURVE);
            path.lineTo(pos.right - SELBORDERCURVE, pos.top + SELBORDERCURVE);
            path.quadTo(pos.right - SELBORDERCURVE, pos.top, 
                        pos.right, pos.top);
            path.lineTo(pos.left, pos.top);
            int colors[]    = {0xffd9d9d9, 0xffcdcdcd, 0xffb4b4b4, 0xff858585};
            // Two stops share 0.45, which gives a hard change from light to darker grey at 45% of
            // the tab height rather than a smooth blend.
            float pattern[] = {0.00f,      0.45f,      0.45f,      1.00f};
            LinearGradient shader = new LinearGradient
                            (
                                pos.left,pos.top,
                                pos.left,pos.bottom,
                                colors,pattern,
                                Shader.TileMode.CLAMP
                            );
            // draw selection 
            paint.setShader(shader);
            canvas.drawPath(path, paint);
            // The shader is cleared because the same Paint is passed on to the icon drawing below.
            paint.setShader(null);
        int len = getNumberButtons();
        for (int i = 0; i < len; i++)
        {   int x = i * (BUTTONWIDTH + BUTTONSPACE) + xpos;
            RectF buttonPos = new RectF
            (
                x,
                BUTTONTOPSPACE,
                x + BUTTONWIDTH,
                BUTTONTOPSPACE + BUTTONHEIGHT
            );
            // Buttons lying entirely outside the view are skipped before their data is fetched, so
            // the callback is asked only for visible ones.
            if (buttonPos.left > width || buttonPos.right < 0)
                continue;
            ButtonData bdata = getButtonData(i);
            DrawingSupport.drawToolbarIcon(canvas, paint, null, 
                                           bdata.getIcon(), 
                                           buttonPos,
                                           fSelect == i,
                                           bdata.getColor()
                    );
                String str = bdata.getLabel();
            // The label is clipped to the space below the button, widened by 2 pixels on each
            // side. Restoring afterwards keeps this clip from carrying over to the next button.
            canvas.save();
            canvas.clipRect(buttonPos.left - 2,  buttonPos.bottom,
                            buttonPos.right + 2, getHeight() - 1);
            tpaint.setTypeface(Typeface.DEFAULT_BOLD);
            tpaint.setTextSize(9);
            tpaint.setStyle(Paint.Style.FILL);
            float clipwidth = buttonPos.right - buttonPos.left + 4;
            Paint.FontMetrics fm = tpaint.getFontMetrics();
            float w = tpaint.measureText(str);
            // Labels wider than the 48-pixel clip are shortened. Starting from at most 10
            // characters and dropping one at a time, the first prefix whose width plus the
            // ellipsis fits is kept; shortening stops once 4 characters remain.
            if (w > clipwidth)
            {   int count = str.length();
                // need to shorten it 
                if (count > 10) count = 10;
                // scan for where it might go
                float ellipsisWidth = tpaint.measureText("...");
                for (; count > 4; count--)
                {   w = ellipsisWidth +  tpaint.measureText(str,0,count);
                    if (clipwidth >= w)
                        break;
                }
                // assemble
                str = str.substring(0,count) + "...";
            }
            // labels mentioning "Experience" are shown as just that word
            if (str.contains("Experience"))
                str = "Experience";
            if (str.equals("Experien..."))
                str = "Experience";
            tpaint.setColor(0xFFFFFFFF); // White
            // Horizontal centering uses w, the last measured width. Vertically the text box is
            // centered in the space between the button bottom and the view bottom; ascent is
            // negative, so subtracting it moves the baseline down.
            float strxpos = (buttonPos.right + buttonPos.left - w) / 2;
            float strypos = (buttonPos.bottom + getHeight() - fm.ascent - fm.descent) / 2;
            canvas.drawText(str,strxpos,strypos,tpaint);
            canvas.restore();
        }
        // Edge indicators: one drawable appears on the left when the strip is scrolled past its
        // start, and another on the right when more content lies beyond the right edge.
        if (fScroll > 0)
        {   Drawable icon = getResources().getDrawable(R.drawable.ic_menu_refresh);
            int y = (getHeight() - icon.getIntrinsicHeight())/2;
            icon.setBounds(0,y,icon.getIntrinsicWidth(),icon.getIntrinsicHeight()+y);
            icon.draw(canvas);
        }
        if (fScroll < fMaxWidth - width)
        {   Drawable icon = getResources().getDrawable(R.drawable.left_scroll_icon);
            int y = (getHeight() - icon.getIntrinsicHeight())/2;
            icon.setBounds(width - icon.getIntrinsicWidth(),y,width,icon.getIntrinsicHeight()+y);
            icon.draw(canvas);
        }
    }
    
    // Animations
    private int  fStartScroll;
    /**
     * Initial fling speed in pixels per second. fStartScroll is also written by mouseDown, but a
     * touch down stops the animation first, so the two uses never overlap.
     */
    private double fSpeed;
    private long fStartTime;
    private long fEndTime;
    
    private void animationStop()
    {   if (fAnimationTask != null)
        {   fAnimationTask.cancel();
            fAnimationTask = null;
        }
    }
    
    private void updateTick()
    {   long now = System.currentTimeMillis();
        if (now >= fEndTime)
        {   now = fEndTime;
            animationStop();
        }
        double t = (now - fStartTime)/1000.0;
        // Position follows start - speed*(t - t²/2), whose velocity speed*(1-t) falls linearly to
        // zero at t = 1 second after a total travel of speed/2. For example, speed 400 from scroll
        // 200 gives 50 at t=0.5 and 0 at t=1.
        double pos = fStartScroll - (fSpeed * (t - t*t/2.0) );
        setScrollPos((int) pos);
    }
    
    private void animationStart(double speed)
    {   if (fAnimationTask != null)
        {   animationStop();
        }
        // The start offset and clock are captured here so that updateTick measures from this
        // moment. Any running task was stopped just above, so only one task drives the scroll.
        fStartScroll = fScroll;
        fSpeed =  speed;
        fStartTime = System.currentTimeMillis();
        fEndTime = fStartTime + 1000;
        // The repeating task, created with an interval argument of 30, calls updateTick until
        // animationStop cancels it.
        fAnimationTask = UITimer.sharedInstance().startRepeating(30, new Runnable()
        {
            @Override
            public void run()
            {   updateTick();
            }
        });
    }
    
    /**
     * A speed of twice the offset makes the total travel, speed/2, equal to fScroll, so the strip
     * slows to rest exactly at position 0.
     */
    public void rollToStart()
    {   animationStart(fScroll * 2);
    }
    
    // android handlers
    
    // tracking state
    private float   fTouchStart;
    private float   fLastTouch;
    private long    fLastTime;
    private double  fLastDelta;
    private boolean fIsDragging;
    
    /**
     * Records the touch origin and the scroll offset at touch down; mouseMove scrolls relative to
     * both.
     */
    private void mouseDown(float x)
    {   fTouchStart = x;
        fIsDragging = false;
        fStartScroll = fScroll;
        fLastTouch = x;
        fLastTime = System.currentTimeMillis();
        fLastDelta = 0;
    }
    
    private void mouseUp(float x)
    {   // apply any movement, as there wasn't a cancel if we are here
        mouseMove(x);
        // A drag ends in a fling at the last sampled finger velocity. That velocity is positive
        // when the finger moved right, and the fling then lowers the scroll just as the drag did.
        if (fIsDragging)
        {   animationStart(fLastDelta);
        }
           else
           {    // ok, start by moving the selection
                int len = getNumberButtons();
                // Maps the touch to a 53-pixel button slot, shifted by half the 9-pixel gap (4
                // with integer division). For example, at scroll 0, x=60 gives (60-4)/53 = 1,
                // which is then clamped to the button range.
                int pos = (int)((fScroll + x - BUTTONSPACE/2)/(BUTTONWIDTH + BUTTONSPACE));
                if (pos < 0) pos = 0;
                if (pos >= len) pos = len-1;
                selectButton(pos);
                invalidate();
           }
    }
    
    private void mouseCancel()
    {   animationStop();
        invalidate();
    }
    
    private void mouseMove(float x)
    {   // has this become a drag?
        // Total movement of less than 10 pixels from the touch start still counts as a tap, and
        // nothing scrolls.
        if (!fIsDragging)
        {   if (Math.abs(fTouchStart - x) < 10)
            {   return;
            }
            fIsDragging = true;
        }
        // calc velocity just in case we are letting go and might animate
        long time = System.currentTimeMillis();
        // Velocity is resampled only after more than 100 ms; for example, 50 pixels in 125 ms
        // gives 400 pixels per second. Shorter intervals keep the previous value.
        if (time > fLastTime + 100)
        {   fLastDelta = ((x - fLastTouch)/((time - fLastTime)/1000.0));
            fLastTouch = x;
            fLastTime = time;
        }
        // Scroll follows the finger one to one: moving the finger 30 pixels right lowers the
        // offset by 30 from where the touch began.
        setScrollPos((int)(fStartScroll + fTouchStart - x));
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {   switch (event.getAction())
        {
        case MotionEvent.ACTION_DOWN:
            animationStop();
            mouseDown(event.getX());
            break;
        case MotionEvent.ACTION_MOVE:
            mouseMove(event.getX());
            break;
        case MotionEvent.ACTION_UP:
            mouseUp(event.getX());
            break;
        case MotionEvent.ACTION_CANCEL:
            mouseCancel();
            break;
        }
        // Returning true for every action, including down, keeps the rest of the gesture coming to
        // this view.
        return true;
    }
}
