/*
 * Draws a two-tone bar holding a centered 180-pixel segment of labelled icon tabs and a separate
 * refresh button at the right edge, and maps a touch release to one of them. A release at the
 * right edge calls refreshSelect. A release inside the segment picks a tab by splitting the
 * segment into equal columns, reports it through tabBarSelect and highlights it. Labels and icon
 * resource ids live in static arrays, so initViewList changes the labels for every TabBar
 * instance.
 */
package com.ralmelia.android.client.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ralmelia.android.client.fillin.R;

public class TabBar
    extends View
{
    private static final int     BORDER  = 3;
    private static final int     TOOLWIDTH = 180;
    private static final int     ITEMWIDTH = 44;
    
    private static String fList[] = {"Carousel","Map","List"};
    private static int fIcons[] =   {R.drawable.button_refresh,
                                     R.drawable.icon,
                                     R.drawable.ic_menu_stop
                                    };
    
    private static int fRefresh[] = {R.drawable.iconforgeodelic};
    
    private int fSelect = 0;
    
    public interface Callback
    {
        public void tabBarSelect(int item);
        public void refreshSelect();
    }
    
    private Callback fCallback;
    public TabBar(Context context)
    {   super(context);
    }

    public TabBar(Context context,AttributeSet attrs)
    {   super(context,attrs);
    }
    
    public void setCallback(Callback callback)
    {   fCallback = callback;
    }

    public void initViewList(String list[])
    {   fList = list;
        invalidate();
    }
    
    /**
     * Loads each resource id into a Drawable, building a new array on every call.
     */
    private Drawable[] getDrawable(int list[])
    {   Drawable d[] = new Drawable[list.length];
        for (int i=0;i<d.length;i++)
            d[i] = getResources().getDrawable(list[i]);
        return(d);
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {   int y = getHeight();
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // draw line border
        paint.setColor(0xFF7F8E99);
        paint.setStyle(Paint.Style.FILL);
        // Lower half darker, upper half lighter.
        canvas.drawRect(0, y/2,
                        getWidth(), y,
                        paint              
        );
        paint.setColor(0xFF94A6B3);
        canvas.drawRect(0, 0,
                        getWidth(), y/2,
                        paint              
        );
        // draw view section 
        float x = (getWidth() - TOOLWIDTH)/2;
        RectF r = new RectF(x, BORDER, TOOLWIDTH + x, getHeight() - BORDER);
        DrawingSupport.drawToolbarIcon(canvas, paint, fList, getDrawable(fIcons),
                                       r, fSelect, 0xFF525252);
        // draw refresh button 
        RectF r1 = new RectF(getWidth() - BORDER - ITEMWIDTH, BORDER,
                             getWidth() - BORDER, getHeight() - BORDER);
        // -1 is passed as the selected index for the single refresh icon.
        DrawingSupport.drawToolbarIcon(canvas, paint, null, getDrawable(fRefresh),
                                       r1, -1, 0xFF525252);
    }
    
    public void setSelect(int item)
    {   fSelect = item;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {   switch (event.getAction())
        {
        // Down is accepted with no action so that the following up event is delivered.
        case MotionEvent.ACTION_DOWN:
            break;
            
        case MotionEvent.ACTION_UP:
            float x = event.getX();
            // The refresh area is the rightmost 44 pixels inside the border and is checked first,
            // so it takes precedence over the segment. At width 320 it starts at x=273.
            int xpos = getWidth() - BORDER - ITEMWIDTH;
            if (x >= xpos)
            {   if (fCallback != null)
                    fCallback.refreshSelect();
                break;
            }
            xpos = (getWidth() - TOOLWIDTH)/2;
            if (xpos <= x && x <= xpos + TOOLWIDTH)
            {   int cw = TOOLWIDTH/fList.length;
                int i = (int)((x - xpos)/cw);
                if (i < 0) i = 0;
                if (i >= fList.length)
                    i = fList.length-1;
                if (fCallback != null)
                    fCallback.tabBarSelect(i);
                // The tab is highlighted here as well as reported to the callback.
                fSelect = i;
                invalidate();
            }
            break;
        }
        return(true);
    }
}
