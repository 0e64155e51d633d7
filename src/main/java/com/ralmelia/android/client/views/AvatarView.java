/*
 * Draws a translucent ellipse whose size grows with a distance in metres, four tick marks on the
 * ellipse, an avatar chosen by the gender setting standing on it, and an accuracy label in feet
 * when GPS is flagged. startAnimation schedules a repeating 250 ms task on the UITimer shared
 * instance that rotates the ticks 30 degrees and redraws; stopAnimation cancels it and resets the
 * angle. setDistance stores the values and redraws.
 */
package com.ralmelia.android.client.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.ralmelia.android.client.fillin.R;
import com.ralmelia.android.client.geodelicbuild.RalmeliaSettings;
import com.ralmelia.android.client.utils.UITimer;

public class AvatarView extends View {
  private Drawable fMaleAvatar;
  private Drawable fFemaleAvatar;
  private Drawable fRobotAvatar;
  /**
   * Non-null only while the animation runs; it also keeps startAnimation from scheduling twice.
   */
  private UITimer.Task fTask;
  /**
   * Degrees, growing by 30 per tick without wrapping; only cos and sin read it.
   */
  private double fAngle;
  private double fDistance;
  private boolean fHasGPS;
  
  public AvatarView(Context context) {
    super(context);
    initView();
  }
  
  public AvatarView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initView();
  }
  
  private void initView() {
    fMaleAvatar = getResources().getDrawable(R.drawable.avatar_man);
    fFemaleAvatar = getResources().getDrawable(R.drawable.avatar_woman);
    fRobotAvatar = getResources().getDrawable(R.drawable.avatar_robot);
    
    // Distance in metres
    fDistance = 300.0;
  }
  
  /**
   * At one tick per 250 ms the ticks turn 120 degrees per second.
   */
  private void doAnimation() {
    fAngle += 30.0;
    
    invalidate();
  }
  
  public void stopAnimation() {
    if(fTask != null) {
      fTask.cancel();
      fTask = null;
      fAngle = 0.0;
      
      // Redraw so the ticks return to their rest angle.
      invalidate();
    }
  }
  
  public void startAnimation() {
    if(fTask == null) {
      fTask = UITimer.sharedInstance().startRepeating(250, new Runnable() {
        @Override
        public void run() {
          doAnimation();
        }});
    }   
  }
  
  public void setDistance(double distance, boolean hasGPS) {
    fDistance = distance;
    fHasGPS = hasGPS;
    invalidate();
  }
  
  @Override
  protected void onDraw(Canvas canvas) {
    // getWidth()/2 is integer division, truncated before conversion to float. The ellipse center
    // sits 15 px above the bottom, or 45 px on the "Droid" model.
    float centerWidth = getWidth()/2; // relative to center of our control
    float centerHeight = getHeight() - 15;
    if(Build.MODEL.equals("Droid")) {
      centerHeight = getHeight() - 45;
    }
    
    Paint p = new Paint();
    p.setColor(0x3300B3FF);
    p.setAntiAlias(true);
    p.setStyle(Paint.Style.FILL);
    
    // alpha is a size factor, not opacity: distance / 300 clamped to 0 to 2, so 300 m gives a
    // 100x20 ellipse, 600 m or more 160x32, and 0 gives 40x8.
    float alpha = (float)(fDistance / 300.0);
    if(alpha < 0.0f) alpha = 0.0f;
    if(alpha > 2.0f) alpha = 2.0f;
    
    float height = 8 + (12 * alpha);
    float width = 40 + (60 * alpha);
    
    RectF oval = new RectF(centerWidth - width/2, centerHeight-height/2, centerWidth+width/2, centerHeight+height/2);
    canvas.drawOval(oval, p);
    
    // The same paint is reused for the outline, then for the ticks.
    p.setStyle(Paint.Style.STROKE);
    p.setStrokeWidth(2.0f);
    p.setColor(0xEE00A0DF);
    canvas.drawOval(oval, p);
    
    for(int i = 0; i < 4; i++) {
      // Half a unit-circle point scaled by width and height lands on the ellipse edge; the inner
      // end is 70% of the way out, and the four ticks sit 90 degrees apart.
      float ax = (float)Math.cos((i * 90 + fAngle) * Math.PI / 180) / 2;
      float ay = (float)Math.sin((i * 90 + fAngle) * Math.PI / 180) / 2;
      
      float bx = ax * 0.7f;
      float by = ay * 0.7f;
      
      canvas.drawLine(centerWidth + (ax * width), centerHeight + (ay * height), centerWidth + (bx * width), centerHeight + (by * height), p);
    }
    
    Drawable d;
    // Gender 0 picks the male drawable, 1 the female, and any other value the robot.
    switch(RalmeliaSettings.sharedInstance().getGender()) {
    case 0:
      d = fMaleAvatar;
      break;
      
    case 1:
      d = fFemaleAvatar;
      break;
      
    default:
      d = fRobotAvatar;
      break;
    }
    
    int xpos = (getWidth() - d.getIntrinsicWidth())/2;
    // The drawable's bottom edge rests on the ellipse center.
    int ypos = (int)(centerHeight - d.getIntrinsicHeight());
    d.setBounds(xpos, ypos, xpos + d.getIntrinsicWidth(), ypos + d.getIntrinsicHeight());
    canvas.save();
    d.draw(canvas);
    canvas.restore();
    
    String str = null;
    p.setStrokeWidth(1.0f);
    p.setTextSize(14.0f);
    p.setStrokeWidth(1.0f);
    p.setColor(0xFF000000);
    p.setStyle(Paint.Style.FILL);
    p.setTypeface(Typeface.DEFAULT);
    if(fHasGPS) { 
      // Metres convert to feet, truncated: 30 m gives 98 ft.
      str = "Accuracy: \u00B1" + (int)(fDistance/0.3048) + "ft.";
    }
    
    if(str != null) {
      float w = p.measureText(str);
      // Right-aligned 10 px from the right edge with its baseline 12 px above the bottom.
      canvas.drawText(str, getWidth() - w - 10.0f, getHeight() - 12.0f, p);
    }
  }
}
