package com.ralmelia.android.client.views.cells;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Base view for the list cells. It only supplies measurement; each subclass does its own drawing.
 */
public class CommonViewCell extends View {

    public CommonViewCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CommonViewCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CommonViewCell(Context context) {
        super(context);
    }

    @Override 
    protected void onMeasure(int widthMeasureSpec , int heightMeasureSpec) {
        
        // 120 x 44 is used as is when the parent sets no limit. AT_MOST caps it, and EXACTLY
        // replaces it.
        int preferredWidth = 120;
        int preferredHeight = 44;
        
        // make sure we're properly sizing based on the constraints
        // our container is defining based on the mode.
        //
        switch (MeasureSpec.getMode(widthMeasureSpec)) {
            case MeasureSpec.AT_MOST: {
                // e.g. AT_MOST 100 gives 100, while AT_MOST 300 keeps 120.
                preferredWidth = Math.min(preferredWidth, 
                        MeasureSpec.getSize(widthMeasureSpec));
                break;
            }
            
            case MeasureSpec.EXACTLY: {
                preferredWidth = MeasureSpec.getSize(widthMeasureSpec);
                break;
            }
        }
        
        // make sure we're properly sizing based on the constraints
        // our container is defining based on the mode.
        //
        switch (MeasureSpec.getMode(heightMeasureSpec)) {
            case MeasureSpec.AT_MOST: {
                preferredHeight = Math.min(preferredHeight, 
                        MeasureSpec.getSize(heightMeasureSpec));
                break;
            }
            
            case MeasureSpec.EXACTLY: {
                preferredHeight = MeasureSpec.getSize(heightMeasureSpec);
                break;
            }
        }

        // report the measured size
        //
        setMeasuredDimension(preferredWidth, preferredHeight);
    }
}
