/*
 * Shows point-of-interest tiles from a DataSource as a ring spun by horizontal drags and flings
 * and zoomed by a tap, drawn with OpenGL ES 1.x. Touch handlers and a 50 ms UITimer task change
 * fAngle and fZoom and request renders. On its own thread the renderer then deletes queued
 * textures, places each tile by its angle from the front, and draws the background and then the
 * tiles from back to front. Each tile is drawn into a bitmap once and kept as a texture in a
 * Cache. Evicted textures wait in fTextureDeleteQueue until a frame deletes them. With more than
 * 11 tiles, ring positions and data indices are mapped by unscramble and rescramble.
 */
package com.ralmelia.android.client.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.ralmelia.android.client.application.ImageQueue;
import com.ralmelia.android.client.data.Experience;
import com.ralmelia.android.client.data.PointOfInterest;
import com.ralmelia.android.client.geodelicbuild.RalmeliaModel;
import com.ralmelia.android.client.geodelicbuild.RalmeliaSettings;
import com.ralmelia.android.client.utils.CacheMap;
import com.ralmelia.android.client.utils.UITimer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class CarouselView extends GLSurfaceView implements ImageQueue.Callback {

  /**
   * Callbacks get data-source indices; ring positions are unscrambled before each call.
   */
  public static interface DataSource {
    public int getNumPOIs();
    public PointOfInterest getPOI(int inx);
    public void carouselDidChange(CarouselView s);
    public void carouselDidSelect(CarouselView s, int pageIndex);
    public void carouselStartZoomOnPage(CarouselView s, int pageIndex);
    public void carouselEndZoomOnPage(CarouselView s, int pageIndex);
  }

  /**
   * Values for fRoll, which scales how far tiles rise on screen as they turn toward the back of
   * the ring.
   */
  public final static double ROLLUP = 1.1;
  public final static double ROLLDOWN = 0.8;

  /**
   * Front zoom bump: a tile exactly at the front is drawn 1.31 times larger, easing to 1 at
   * FRONTANGLE degrees.
   */
  private final static double FRONTBUMP = 1.31;
  private final static double FRONTANGLE = 20.0;
  private final static double ZDEPTH = 2.1;

  /**
   * Fling duration in ms; touchEnd halves it for slow or stale flings.
   */
  private final static long PAGESTOPTIME = 1000;
  /**
   * Degrees of rotation per pixel dragged, so a 64 px drag moves one TABANGLE step of 32 degrees.
   */
  private final static float PAGESPEED = 0.5f;
  private final static double TABANGLE = 32.0;
  private static final int LTEXTURE = 512;
  private static final int TEXTUREWIDTH = 256;
  private static final int TEXTUREHEIGHT = 256;

  private DataSource fDataSource;

  private boolean is_droid = false;
  private boolean is_nexusone = false;
  private double fAngle;
  private int fBackgroundTexture;
  private boolean fNeedSwap;
  private String fBackgroundURL;
  /**
   * Texture names waiting for deletion on the GL thread; the list's own monitor guards it.
   */
  private ArrayList<Integer> fTextureDeleteQueue = new ArrayList<Integer>();

  /**
   * A 6×6 quad centred on the origin, in triangle-strip order: bottom-left, bottom-right,
   * top-left, top-right.
   */
  private float gCubeVertices[] = {
    -3.0f, -3.0f, 0.0f,
    3.0f, -3.0f, 0.0f,
    -3.0f, 3.0f, 0.0f,
    3.0f, 3.0f, 0.0f
  };

  /**
   * The t coordinate is flipped so that bitmap row 0, the first row uploaded, appears at the top
   * of the quad.
   */
  private short gCubeTextures[] = {0, 1, 1, 1, 0, 0, 1, 0};
  private FloatBuffer gCubeVerticesBuffer = FloatBuffer.wrap(gCubeVertices);
  private ShortBuffer gCubeTexturesBuffer = ShortBuffer.wrap(gCubeTextures);

  private double fZoom;
  private boolean fZoomFlag;
  private double fRoll;

  private long fStartTime;
  private long fTime;
  private double fSpeed;
  private double fStartAngle;

  private UITimer.Task fTimer;

  private boolean fTapFlag;
  /**
   * fStartXPos and fStartAngle anchor a drag. fLastXPos and fLastTime are a velocity sample that
   * is refreshed at most every 200 ms.
   */
  private float fStartXPos;
  private long fLastTime;
  private float fLastXPos;
  private boolean fIsDragging;

  private Bitmap fInternalBitmap;
  private IntBuffer fInternalIntBuffer;

  private Cache fCache;

  private Experience fExperience;

  public CarouselView(Context context) {
    super(context);
    initialize();
  }

  public CarouselView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initialize();
  }

  private void initialize() {
    setRenderer(new CarouselRenderer());
    setRenderMode(RENDERMODE_WHEN_DIRTY); // render only when requested
    fAngle = 0.0;
    fZoom = 0.0;
    fZoomFlag = false;
    fRoll = ROLLDOWN;
  }

  private int getNumTiles() {
    int ct = 0;

    if (fDataSource != null) {
      ct = fDataSource.getNumPOIs();
    }

    return ct;
  }

  private PointOfInterest getTileAtIndex(int i) {
    PointOfInterest tile = null;
    
    if(fDataSource != null) {
      tile = fDataSource.getPOI(unscramble(i));
    }

    return tile;
  }

  /**
   * Maps a ring position to a data index for more than 11 tiles so that data items alternate sides
   * of the front. With ct=13, positions 0,12,1,11 map to data 0,1,2,3. For example, position 12
   * gives (13-12-1)*2+1=1.
   */
  private int unscramble(int i) {
    int ct = getNumTiles();

    if(ct <= 11) {
      return i;
    } else {
      int ni = i*2;

      if(ni < ct) {
        return ni;
      } else {
        return (ct-i-1)*2+1;
      }
    }
  }

  /**
   * Inverse of unscramble: odd data indices count back from the last position. With ct=13, data 3
   * gives 13-1-1=11, and unscramble(11) is 3.
   */
  private int rescramble(int i) {
    int ct = getNumTiles();

    if(ct <= 11) {
      return i;
    } else {
      if((i&1) != 0) {
        return ct-1-i/2;
      } else {
        return i/2;
      }
    }
  }

  private void fireStartZoomOnPage(int i) {
    if(fDataSource != null) {
      fDataSource.carouselStartZoomOnPage(this, unscramble(i));
    }
  }

  private void fireEndZoomOnPage(int i) {
    if(fDataSource != null) {
      fDataSource.carouselEndZoomOnPage(this, unscramble(i));
    }
  }

  private void fireDidSelect(int i) {
    if(fDataSource != null) {
      fDataSource.carouselDidSelect(this, unscramble(i));
    }
  }

  private void fireDidChange() {
    if(fDataSource != null) {
      fDataSource.carouselDidChange(this);
    }
  }

  /**
   * Scales the width×height area of bm, offset by (x,y), to fill a 512×512 RGBA texture, and
   * returns the new texture name. It must run on the GL thread.
   */
  private int bitmapToTexture(GL10 gl, Bitmap bm, int x, int y, int width, int height) {
    final int TEMP_WIDTH = LTEXTURE;
    final int TEMP_HEIGHT = LTEXTURE;

    Bitmap bmap = Bitmap.createBitmap(TEMP_WIDTH, TEMP_HEIGHT, Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(bmap);

    float xratio = ((float)TEMP_WIDTH)/((float)width);
    float yratio = ((float)TEMP_HEIGHT)/((float)height);

    c.scale(xratio, yratio);
    c.drawColor(0);
    c.drawBitmap(bm, x, y, new Paint());

    IntBuffer pixels = IntBuffer.allocate(TEMP_WIDTH*TEMP_HEIGHT);
    bmap.copyPixelsToBuffer(pixels);
    bmap.recycle();

    int [] textureArray = new int[1];

    gl.glGenTextures(1, textureArray, 0);
    int name = textureArray[0];

    gl.glBindTexture(GL10.GL_TEXTURE_2D, name);
    gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, TEMP_WIDTH, TEMP_HEIGHT, 0,
        GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixels);

    gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);

    return name;
  }
  private void initBackground(GL10 gl) {
    Bitmap bmap = null;
    int shifter = 340;

    // Also records fBackgroundURL, which swapExperienceBackground and imageQueueLoad compare
    // against.
    String backgroundUrl = getExperienceUrl();

    if(backgroundUrl != null) {
      // Can return null while the image is not yet loaded; imageQueueLoad then flags a swap so a
      // later frame reloads it.
      bmap = ImageQueue.sharedQueue().imageFromURL(backgroundUrl);
    }

    if(bmap == null) {
      switch(RalmeliaSettings.sharedInstance().getBrandID()) {
        default:
          // These model flags also pick the background transform in onDrawFrame.
          if (Build.MODEL.equals("Droid")) {
            is_droid = true;
          }

          if (Build.MODEL.equals("Nexus One")) {
            is_nexusone = true;
          }
          
          String str;
          
          if(is_droid == false) {
            str = "ralmelia_background.png";
          } else {
            str = "droidbackground.png";
          }

          try {
            InputStream is = CarouselView.class.getResourceAsStream(str);
            bmap = BitmapFactory.decodeStream(is);
            is.close();
          } catch (IOException e) {
            // failure to decode....so let the color show through
          } catch (OutOfMemoryError e) {
          }

          break;
      }
    }

    if(bmap != null) {
      if(is_droid == true)  //if we are on the droid use custom image as background and scale image to fit screen
    	{
    	  if(RalmeliaModel.sharedInstance().getCurExperience() != null)
    	  {
    		  fBackgroundTexture = bitmapToTexture(gl, bmap, 0, 0, 320, 421); 
    	  }
    	  else
    	  {
    		  // Drawing at y=-340 into a 480×514 window keeps only the part of the image below row
    		  // 340.
    		  fBackgroundTexture = bitmapToTexture(gl, bmap, 0, -shifter, 480,854-shifter);
    	  }//end else
    	}//end if
    	else	//else use ralmelia background scaled to fit screen
    	{
    	  fBackgroundTexture = bitmapToTexture(gl, bmap, 0, 0, 320, 421); 
    	}//end else
    } //end if

    if(bmap != null) {
      bmap.recycle();
    } 
  }

  private void drawTileInternal(Canvas c, PointOfInterest tile, boolean sel) {
    RectF wrect = new RectF(0, 0, DrawingSupport.TILEXSIZE+16, DrawingSupport.TILEYSIZE+16);

    DrawingSupport.drawPOI(c, wrect, sel, tile);
  }

  private void resetBitmapMemory() {
    if(fInternalBitmap != null) {
      fInternalBitmap.recycle();
    } 

    fInternalBitmap = null;
    fInternalIntBuffer = null;
  }

  private void allocBitmapMemory() {
    if(fInternalBitmap == null) {
      fInternalBitmap = Bitmap.createBitmap(TEXTUREWIDTH, TEXTUREHEIGHT, Bitmap.Config.ARGB_8888);
      fInternalIntBuffer = IntBuffer.allocate(TEXTUREWIDTH*TEXTUREHEIGHT);
    }
  }

  /**
   * Returns the cached texture for this tile, distance text and selection state. On a miss it
   * draws the tile into the shared 256×256 bitmap and uploads it. The bitmap is allocated lazily
   * and dropped in onSurfaceChanged.
   */
  private CarouselTexture getTileImage(GL10 gl, PointOfInterest tile, String dist, boolean sel) {
    final float INSET = 16;

    synchronized(fCache) {
      CarouselKey key = new CarouselKey(tile, dist, sel);

      CarouselTexture image = fCache.get(key);

      if(image == null) {
        allocBitmapMemory();

        Canvas c = new Canvas(fInternalBitmap);

        // The scale makes the tile plus its 16 px inset fill the texture, matching the rectangle
        // in drawTileInternal.
        float xratio = ((float)TEXTUREWIDTH)/(DrawingSupport.TILEXSIZE+INSET);
        float yratio = ((float)TEXTUREHEIGHT)/(DrawingSupport.TILEYSIZE+INSET);

        c.scale(xratio, yratio);
        c.drawColor(0);
        drawTileInternal(c, tile, sel);
        fInternalIntBuffer.clear();
        fInternalBitmap.copyPixelsToBuffer(fInternalIntBuffer);

        int [] textureArray = new int[1];
        gl.glGenTextures(1, textureArray, 0);
        int name = textureArray[0];

        gl.glBindTexture(GL10.GL_TEXTURE_2D, name);
        gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, TEXTUREWIDTH, TEXTUREHEIGHT, 0,
            GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, fInternalIntBuffer);

        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);

        image = new CarouselTexture(name);

        fCache.put(key, image);
      }

      return image;
    }
  }

  /**
   * Places one tile on the ring. x follows sine, while y and depth z grow as cosine falls, so back
   * tiles sit higher and are drawn smaller through 1.2/z. At drawAngle 0, x=0, y=0.05, z=1, and
   * with zoom 0 the scale is 1.2*1.31=1.572.
   */
  private void drawTileAtAngle(GL10 gl, PointOfInterest tile, double drawAngle, String dist, boolean sel) { 
	double	aspect = DrawingSupport.TILEYSIZE/(double)DrawingSupport.TILEXSIZE;
    double s = Math.sin(Math.PI*drawAngle/180);
    double c = Math.cos(Math.PI*drawAngle/180);
    double x = s/1.5;
    double y = ((1-c)/2)*fRoll+0.05;
    double z = 1+1.1*(1-c)/2;
    // Brightness and alpha stay at 1 until cosine drops to -0.7 (about 134 degrees) and reach 0 at
    // -0.9 (about 154 degrees).
    float fade = (float) (5*(0.9+c));
    
    if(fade > 1) {
      fade = 1;
    }

    if(fade < 0) {
      fade = 0;
    }
  
    // z bump collapses in transition
    double frontZoom = 1.2/z;

    // zoom in when selecting
    double a = Math.abs(drawAngle);
 
    if(a < FRONTANGLE) {
      double bump = 1+(FRONTBUMP-1)*(1-a/FRONTANGLE);
      // At full zoom a front tile grows by up to 2.3 times and moves down by 0.3.
      frontZoom *= (1+1.3*fZoom)*bump;
      y -= fZoom*0.3;
    }

    double deltaAngle = drawAngle/FRONTANGLE;
      
    if(deltaAngle < -1) 
      deltaAngle = -1;

    if(deltaAngle > 1)
      deltaAngle = 1;

    // Tiles within ±20 degrees of the front are pushed sideways by up to 0.12, in proportion to
    // their angle.
    x += 0.12*deltaAngle;

	CarouselTexture t = getTileImage(gl, tile, dist, sel);
	  
	gl.glColor4f(fade, fade, fade, fade);

	if(t != null) {
	  gl.glBindTexture(GL10.GL_TEXTURE_2D, t.getTexture());
	  gl.glPushMatrix();
	  gl.glTranslatef((float)x, (float)y, 1);
	  // Dividing by 9 makes the 6-unit quad span frontZoom*2/3 units wide, with height scaled by
	  // the tile aspect.
	  gl.glScalef((float)(frontZoom/9.0), (float)(aspect*frontZoom/9.0), 1);
	  gl.glDrawArrays (GL10.GL_TRIANGLE_STRIP, 0, 4);
	  gl.glPopMatrix();
	}
  }

  public void setDataSource(DataSource dataSource) {
    fDataSource = dataSource;
    requestRender();
  }

  /**
   * With 11 or fewer tiles the angle is clamped to the positions the renderer uses: ct=4 gives the
   * range -32 to 64. With more tiles it wraps into [0, ct*32).
   */
  void setAngle(double a) {
    int ct = getNumTiles();
    fAngle = a;
    if(ct <= 1) {
      fAngle = 0;
    } else if(ct <= 11) {
      int min = (ct-1)/2;
      int max;

      if(fAngle < -min*TABANGLE) {
        fAngle = -min*TABANGLE;
      } 

      max = ct-1-min;

      if(fAngle > max*TABANGLE) {
        fAngle = max*TABANGLE;
      }
    } else {
      // IEEEremainder gives a result in ±half the period, so negatives are shifted up by one
      // period.
      fAngle = Math.IEEEremainder(a, ct*TABANGLE);
      if(fAngle < 0) fAngle += ct*TABANGLE;
    }
    requestRender();
  }

  void setZoom(double z) {
    fZoom = z;

    if (fZoom < 0) {
      fZoom = 0;
    }

    if (fZoom > 1) {
      fZoom = 1;
    }

    requestRender();
  }

  /**
   * Spins back to angle 0. The speed is chosen so that startAnimationWithSpeed projects a target
   * of 0 or, when wrapped, the full circle. With ct=12 and fAngle=352, s becomes 128 and the
   * target is 384, which setAngle wraps to 0.
   */
  public void resetTiles() {
    fZoom = 0;
    fZoomFlag = false;

    if(fAngle != 0) {
      double max = getNumTiles()*TABANGLE;
      double s = fAngle;

      if(s > max/2 && max >= 360) { // go back the shorter way round
        s -= max;
      }

      s = -s*2/PAGESPEED;
      startAnimationWithSpeed(s, 500, false);
    }

    requestRender();
  }

  public void resetTilesAndCache() {
    if(fCache != null) {
      synchronized(fCache) {
        fCache.clear(); // this will cause all textures to get deleted
      }
    }
    requestRender();
  }

  @Override
  public void imageQueueLoad(ImageQueue queue, String url) {
    // A downloaded URL either matches the recorded background and flags a swap, or evicts cached
    // tiles whose image, or icon when there is no image, uses it, so they are redrawn with it.
    boolean redraw = false;

    if(url.equalsIgnoreCase(fBackgroundURL)) {
      setNeedBackgroundSwap();
      requestRender();
    } else {
      if(fCache != null) {
        synchronized(fCache) {
          Set<CarouselKey> klist = fCache.getKeys();
          // The keys are copied first because entries are removed while iterating.
          ArrayList<CarouselKey> keys = new ArrayList<CarouselKey>(klist);

          for(CarouselKey k : keys) {
            if(k.getPOI().getV2image() != null) {
              if(url.compareTo(k.getPOI().getV2image()) == 0) {
                fCache.remove(k);
                redraw = true;
              }
            } else if (k.getPOI().getV2icon() != null) {
              if(url.compareTo(k.getPOI().getV2icon()) == 0) {
                fCache.remove(k);
                redraw = true;
              }
            }
          }
        }

        if(redraw) {
          requestRender();
        }
      }
    }
  }

  private synchronized void setNeedBackgroundSwap() {
    fNeedSwap = true;
  }

  /**
   * Reads and clears the flag under the view's monitor, so each signal causes one reload.
   */
  private synchronized boolean getNeedSwapBackground() {
    boolean needSwap = fNeedSwap;

    fNeedSwap = false;

    return needSwap;
  }

  /**
   * True when the experience's background URL differs from the one last loaded, or when there is
   * no experience but a URL was loaded.
   */
  private synchronized boolean swapExperienceBackground() {
    if(fExperience == null) {
      return fBackgroundURL != null;
    } else {
      return (fExperience.getBackgroundURL().equalsIgnoreCase(fBackgroundURL) == false);
    }
  }

  private synchronized String getExperienceUrl() {
    if(fExperience == null) {
      fBackgroundURL = null;
    } else {
      fBackgroundURL = fExperience.getBackgroundURL();
    }

    return fBackgroundURL;
  }

  public synchronized void setExperience(Experience e) {
    fExperience = e;
  }

  /**
   * Returns the ring position, not the data index, whose angle wrapped into ±half the ring lies
   * nearest the front; ties keep the lower index.
   */
  public int frontPage() { 
    double near = 0;
    int nval = 0;
    int ct = getNumTiles();
    double maxAngle = ct*TABANGLE;

    for(int i = 0; i < ct; i++) {
      double drawAngle = i*TABANGLE-fAngle;

      if(drawAngle < -maxAngle/2) {
        drawAngle += maxAngle;
      } 

      if(drawAngle > maxAngle/2) {
        drawAngle -= maxAngle;
      }

      drawAngle = Math.abs(drawAngle);

      if(i == 0 || near > drawAngle) {
        near = drawAngle;
        nval = i;
      }
    }

    return nval;
  }

  /**
   * Takes a data index. Positions past half the ring become negative so that the 11-or-fewer clamp
   * in setAngle accepts them.
   */
  public void setFrontPage(int page) {
    int ct = getNumTiles();
    int mpage = rescramble(page);

    if(mpage > ct/2) {
      mpage = mpage-ct;
    }

    double drawAngle = mpage*TABANGLE;

    setAngle(drawAngle);
  }

  void updateZoom() {
    long elapsed = System.currentTimeMillis()-fStartTime;

    if(elapsed > fTime) elapsed = fTime;

    setZoom(((double) elapsed)/fTime);
  }

  /**
   * Eases out: the velocity fSpeed*(1-t/T) falls to zero at T, for a total turn of fSpeed*T/2.
   * Elapsed time is capped at fTime, so the last tick lands exactly on the target.
   */
  void updateAnimationAngle() {
    long elapsed = System.currentTimeMillis()-fStartTime;

    if(elapsed > fTime) elapsed = fTime;

    double esec = ((double) elapsed)/1000;
    double tsec = ((double) fTime)/1000;
    double a = fStartAngle+fSpeed*(esec-esec*esec/(2*tsec));

    if(elapsed > fTime) {
      a = TABANGLE*Math.floor(0.5+a/TABANGLE);
    }

    setAngle(a);
  }

  /**
   * Finishes a running animation. A zoom reports its end and resets zoom; a spin takes its final
   * angle and reports the front page as selected.
   */
  void stopAnimation() {
    if(fTimer != null) {
      if(fZoomFlag) {
        fireEndZoomOnPage(frontPage());
        fZoomFlag = false;
        fZoom = 0;
      } else {
        updateAnimationAngle();
        fireDidSelect(frontPage());
      }
      fTimer.cancel();
      fTimer = null;
    }
  }

  void driveAnimation() {
    long elapsed = System.currentTimeMillis()-fStartTime;

    if(elapsed >= fTime) {
      stopAnimation();
    } else if(fZoomFlag) {
      updateZoom();
    } else {
      updateAnimationAngle();
    }
  }

  /**
   * Snaps the projected stop point, fAngle+speed*T/2, to the nearest tile and recomputes the speed
   * to land there. With fAngle=10, s=100 and t=1000, the projection is 60, the target 64 and the
   * speed 108. The limit of ±300 degrees per second applies before snapping.
   */
  void startAnimationWithSpeed(double s, long t, boolean limitSpeed) {
    fTime = t;
    fSpeed = s;
    fStartAngle = fAngle;
    fStartTime = System.currentTimeMillis();
    fZoomFlag = false;

    if(limitSpeed) {
      if(fSpeed > 300.0) {
        fSpeed = 300.0;
      }

      if(fSpeed < -300.0) {
        fSpeed = -300.0;
      }
    }

    double nearest = TABANGLE*Math.floor(0.5+(fAngle+fSpeed*fTime/(2*1000))/TABANGLE);

    fSpeed = 2*1000*(nearest-fAngle)/fTime; // recompute speed

    // Drives the animation at 20 ticks per second (every 50 ms) until driveAnimation sees fTime
    // elapsed. A running animation's timer is replaced.
    if(fTimer != null) {
      fTimer.cancel();
    }
    fTimer = UITimer.sharedInstance().startRepeating(1000/20, new Runnable() {
      public void run() {
        driveAnimation();
      }
    });
  }

  /**
   * Snaps the angle to the nearest tile and then zooms from 0 to 1 over 400 ms through
   * driveAnimation.
   */
  void startZoomAnimation() {
    fStartTime = System.currentTimeMillis();
    fZoomFlag = true;
    fTime = 400;
    fAngle = Math.floor(0.5+(fAngle/TABANGLE))*TABANGLE;
    setZoom(0);
    fTimer = UITimer.sharedInstance().startRepeating(1000/20, new Runnable() {
      public void run() {
        driveAnimation();
      }
    });
  }

  public void setRoll(double value) {
    fRoll = value;
    requestRender();
  }

  public void centerAndRefresh() {
    fZoom = 0;
    fZoomFlag = false;
    fAngle = Math.floor(.5+(fAngle/TABANGLE))*TABANGLE;
    requestRender();
  }

  public void recenterCarousel()
  {
	  fZoom = 0;
	  fAngle = 0;
	  fZoomFlag = false;
	  requestRender();
  }

  public void clearAllTextures() {
  }

  @Override
  public void onPause() {
    super.onPause();
    ImageQueue.sharedQueue().removeCallback(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    ImageQueue.sharedQueue().addCallback(this);
  }

  /**
   * Only touches between y=80 and 260 px start a drag, and only when there are tiles. A running
   * animation is finished first so its selection callback fires before the drag.
   */
  void touchBegan(float x, float y) {
    fIsDragging = false;

    fireDidChange();

    if(y < 80 || y > 260) {
      /* don't track in top or bottom area */
    } else if (fZoomFlag) {
      /* ignore events during zooming animation */
    } else {
      /* track everything else */
      int ct = getNumTiles();

      if(ct != 0) {
        fIsDragging = true;

        if(fTimer != null) {
          stopAnimation();
        }

        fStartAngle = fAngle;
        fStartXPos = x;
        fLastXPos = x;
        fLastTime = System.currentTimeMillis();
        fTapFlag = true;
      }
    }
  }

  /**
   * A drag that stayed within 10 px counts as a tap and zooms the front page. Otherwise the speed
   * over the last sample window, in degrees per second, starts a fling.
   */
  void touchEnd(float x, float y) {
    if(fIsDragging) {
      float delta = PAGESPEED*(fStartXPos-x);

      setAngle(fStartAngle+delta);

      if(fTapFlag) {
        startZoomAnimation();
        fireStartZoomOnPage(frontPage());
      } else {
        long runTime = PAGESTOPTIME;
        long curTime = System.currentTimeMillis();
        long deltaTime = curTime-fLastTime;
        double runSpeed = PAGESPEED*(fLastXPos-x)/(deltaTime/1000.0);

        // A sample older than 0.3 s or slower than 20 degrees per second gives a 500 ms fling
        // instead of 1000 ms.
        if(deltaTime/1000.0 > .3 || Math.abs(runSpeed) < 20) {
          runTime /= 2;
        }

        startAnimationWithSpeed(runSpeed, runTime, true);
      }
    }
  }

  void touchMoved(float x, float y) {
    if(fIsDragging) {
      if(fTapFlag) {
        // Movement under 10 px from the start keeps the gesture a tap and leaves the angle
        // unchanged.
        if(Math.abs(x-fStartXPos) < 10) {
          return;
        } else {
          fTapFlag = false; 
        }
      }

      float delta = PAGESPEED*(fStartXPos-x);

      setAngle(fStartAngle+delta);

      long now = System.currentTimeMillis();

      if(now-fLastTime > 200) {
        fLastXPos = x;
        fLastTime = now;
      }
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if(event.getAction() == MotionEvent.ACTION_DOWN) {
      touchBegan(event.getX(), event.getY()); 
    } else if(event.getAction() == MotionEvent.ACTION_MOVE) {
      touchMoved(event.getX(), event.getY()); 
    } else if(event.getAction() == MotionEvent.ACTION_UP) {
      touchEnd(event.getX(), event.getY()); 
    }

    // Returning true consumes every event, including the ACTION_DOWN, so move and up events keep
    // arriving.
    return true;
  }

  private class CarouselTexture {

    private int fTexture;

    CarouselTexture(int texture) {
      fTexture = texture;
    }

    int getTexture() {
      return fTexture;
    }

    /**
     * Only queues the name; onDrawFrame deletes it on the GL thread, since eviction can happen on
     * the UI thread in imageQueueLoad.
     */
    void release(GL10 gl) {
      synchronized (fTextureDeleteQueue) {
        fTextureDeleteQueue.add(fTexture);
      }
    }

  }

  /**
   * Cache key: equal when POI, distance text and flag are all equal, and hashCode uses the same
   * three fields.
   */
  private static class CarouselKey {

    private PointOfInterest fPOI;
    private String fDist;
    private boolean fEnabled;

    public CarouselKey(PointOfInterest poi, String dist, boolean enabled) {
      fPOI = poi;
      fDist = dist;
      fEnabled = enabled;
    }

    public PointOfInterest getPOI() {
      return fPOI;
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + (fEnabled ? 1231 : 1237);
      result = prime * result + ((fPOI == null) ? 0 : fPOI.hashCode());
      result = prime * result + ((fDist == null) ? 0 : fDist.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      CarouselKey other = (CarouselKey) obj;
      if (fEnabled != other.fEnabled)
        return false;
      if (fPOI == null) {
        if (other.fPOI != null)
          return false;
      } else if (!fPOI.equals(other.fPOI))
        return false;
      if (fDist == null) {
        if (other.fDist != null)
          return false;
      } else if (!fDist.equals(other.fDist))
        return false;
      return true;
    }

  }

  /**
   * Texture cache of capacity 24 that queues evicted textures for deletion while a GL reference is
   * set.
   */
  private class Cache extends CacheMap<CarouselKey, CarouselTexture> {

    private GL10 fGL;

    public Cache(int capacity, GL10 gl) {
      super(capacity);
      fGL = gl;
    }

    /**
     * Clearing the GL reference before a clear() keeps the evicted entries from being queued, and
     * pending names are dropped.
     */
    public void clearGL() {
      fGL = null;
      synchronized (fTextureDeleteQueue) {
        fTextureDeleteQueue.clear();
      }
    }

    public void setGL(GL10 gl) {
      fGL = gl;
    }

    @Override
    protected void removing(CarouselTexture c) {
      if(fGL != null) {
        c.release(fGL);
      }
    }

  }

  private static class TileRecord implements Comparable<TileRecord> {

    private double fAngle;
    private boolean fSel;
    private PointOfInterest fTile;

    TileRecord(double angle, boolean sel, PointOfInterest tile) { 
      fAngle = angle;
      fSel = sel;
      fTile = tile;
    }

    double getAngle() {
      return fAngle;
    }

    boolean getSelect() {
      return fSel;
    }

    PointOfInterest getTile() {
      return fTile;
    }

    @Override
      public int compareTo(TileRecord o) {
        double f = Math.abs(fAngle);
        double g = Math.abs(o.fAngle);

        if(f < g) {
          return 1;
        } else if(f > g) {
          return -1;
        } else {
          return 0;
        }
      }

  }

  private class CarouselRenderer implements Renderer {

    private boolean fFirstDisplay;
    private int fNumber;

    public int[] getConfigSpec() {
      return new int[] {EGL10.EGL_DEPTH_SIZE, 0, EGL10.EGL_NONE };
    }
 
    public void onDrawFrame(GL10 gl) {
      try {
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

        /*
         * Delete the textures queued for release here, on the GL thread,
         * so the cache can drop entries gracefully.
         */

        synchronized (fTextureDeleteQueue) {
        // Deletion happens here, on the GL thread, in one batch; errors are only logged.
        if (!fTextureDeleteQueue.isEmpty()) {
          int len = fTextureDeleteQueue.size();
          int[] list = new int[len];

          for (int i = 0; i < len; i++) {
            list[i] = fTextureDeleteQueue.get(i);
          }

          gl.glDeleteTextures(len, list, 0);
          int err = gl.glGetError();
          if(err != GL10.GL_NO_ERROR) {
            Log.d("Ralmelia", "Error code "+err+" returned");
          }

          fTextureDeleteQueue.clear();
        }
        }

        int ct = getNumTiles();
        double maxAngle = ct * TABANGLE;
        int split = ct / 2;
        ArrayList<TileRecord> tiles = new ArrayList<TileRecord>();

        for (int i = 0; i < ct; i++) {
          int n = i;

          // Positions past half the ring get negative indices. With ct=4 they are -1,0,1,2,
          // matching the clamp in setAngle.
          if (n > split) {
            n -= ct;
          }

          double drawAngle = n * TABANGLE - fAngle;

          // Wrapping applies only from 12 tiles up, since 11×32 is 352, less than a full turn.
          if (maxAngle >= 360) {
            if (drawAngle < -maxAngle / 2) {
              drawAngle += maxAngle;
            }

            if (drawAngle > maxAngle / 2) {
              drawAngle -= maxAngle;
            }
          }

          // Tiles beyond ±170 degrees are skipped; by then their fade has already reached zero.
          if (drawAngle < -170 || drawAngle > 170) {
            continue;
          }

          tiles.add(new TileRecord(drawAngle, false, getTileAtIndex(i)));
        }

        TileRecord[] sortList = tiles.toArray(new TileRecord[tiles.size()]);
        Arrays.sort(sortList);

        if (getNeedSwapBackground() || swapExperienceBackground()) {
          if (fBackgroundTexture != 0) {
            int textures[] = new int[1];
            textures[0] = fBackgroundTexture;
            gl.glDeleteTextures(1, textures, 0);
        	fBackgroundTexture = 0;
          }
        }

        if (fBackgroundTexture == 0) {
          initBackground(gl);
        }

        if (fBackgroundTexture != 0) {
          gl.glBindTexture(GL10.GL_TEXTURE_2D, fBackgroundTexture);
          gl.glPushMatrix();
          
          if (Build.MODEL.equals("Droid")) {
            is_droid = true;
          }  
          
          if((is_droid == true) && (RalmeliaModel.sharedInstance().getCurExperience() == null))
        	{	
                gl.glTranslatef(0.0f, -.65f, 1.0f);
                // 0.33333×6 makes the quad span the full 2-unit width of the viewport.
                gl.glScalef(0.33333f, 0.33645f, 1.0f);
        	}
          else if((is_droid == true) && (RalmeliaModel.sharedInstance().getCurExperience() != null))
        	{
        	  gl.glTranslatef(0.0f, .07f, 1.0f);
        	  gl.glScalef(0.33333f, 0.51645005f, 1.0f);
        	}//end else if
          else
        	{
        	  if (is_nexusone == false) {
        	    gl.glTranslatef(0.0f, -.07f, 1.0f);  //dont apply this fix for nexus one
        	  }// end if
              gl.glScalef(0.33333f, 0.33645f, 1.0f);
        	}//end else

          gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
          gl.glPopMatrix();
        }

        // The lock on fCache keeps imageQueueLoad from evicting entries mid-frame.
        synchronized(fCache) {
          if(fFirstDisplay) {
            fNumber++;

            // For the first frames after a surface change, drawing stops at a deadline of
            // now+fNumber×250 ms and another frame is requested, spreading texture creation over
            // frames. After five such passes, or one complete pass, all tiles are drawn every
            // frame.
            long time = System.currentTimeMillis()+fNumber*250;

            if(fNumber > 4) {
              fFirstDisplay = false;
            }

            for(TileRecord t : sortList) {
              drawTileAtAngle(gl, t.getTile(), t.getAngle(), t.getTile().getDistance(), t.getSelect());
              if(time < System.currentTimeMillis()) {
                requestRender();
                return;
              }
            }

            fFirstDisplay = false;
          } else {
            for(TileRecord t : sortList) {
              drawTileAtAngle(gl, t.getTile(), t.getAngle(), t.getTile().getDistance(), t.getSelect());
            }
          }
        }
      } catch (OutOfMemoryError e) {
      }
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
      float aspect = (float) width / height;

      gl.glViewport(0, 0, width, height);

      gl.glDisable(GL10.GL_DEPTH_TEST);

      gl.glClearColor(0.85f, 0.9f, 1.0f, 1);

      gl.glVertexPointer (3, GL10.GL_FLOAT, 0, gCubeVerticesBuffer);
      gl.glEnableClientState (GL10.GL_VERTEX_ARRAY);
      gl.glTexCoordPointer (2, GL10.GL_SHORT, 0, gCubeTexturesBuffer);
      gl.glEnableClientState (GL10.GL_TEXTURE_COORD_ARRAY);
      gl.glEnable(GL10.GL_TEXTURE_2D);
      gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
      gl.glEnable(GL10.GL_BLEND);

      gl.glMatrixMode (GL10.GL_PROJECTION);
      gl.glLoadIdentity ();
      // Scaling y by width/height makes one unit span the same pixels on both axes: on 320×480,
      // one unit is 160 px each way.
      gl.glScalef(1.0f, aspect, 1.0f);
      gl.glMatrixMode (GL10.GL_MODELVIEW);
      gl.glLoadIdentity ();

      fFirstDisplay = true;
      fNumber = 0;

      // Cached textures and the background are released here so that the next frame rebuilds them
      // for this surface.
      resetBitmapMemory();

      if (fCache != null) {
        synchronized (fCache) {
          fCache.clearGL();
          fCache.clear();
          fCache.setGL(gl);
        }
      } else {
        fCache = new Cache(24, gl);
      }

      if (fBackgroundTexture != 0) {
        int textures[] = new int[] { fBackgroundTexture };
        gl.glDeleteTextures(1, textures, 0);
        fBackgroundTexture = 0;
      }
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }
  }

}
