/*
 * Tracks the device position from two sources and lets a manually set location override them. One
 * source is the Android LocationManager (GPS first, then the network provider); the other is
 * Skyhook XPS, which starts only when Wi-Fi was on at construction. Every fix from either source
 * goes through locationChanged, which stores it, stops the watchdog timer and notifies delegates
 * unless a manual location is set. setLocation, clearSetLocation and restoreSaveState start and
 * stop the sources through setRunningState, which has no effect until the first delegate
 * notification sets initialized. Callbacks append short codes to an in-memory log, and logError
 * sends that log to the server when location can't be obtained.
 */
package com.ralmelia.android.client.application;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.ralmelia.android.client.data.OperatingArea;
import com.ralmelia.android.client.geodelicbuild.AccountInformation;
import com.ralmelia.android.client.geodelicbuild.RalmeliaSettings;
import com.ralmelia.android.client.server.ServerV3LogClientError;
import com.ralmelia.android.client.utils.UIThread;
import com.ralmelia.android.client.utils.UITimer;
import com.skyhookwireless.wps.RegistrationCallback;
import com.skyhookwireless.wps.WPSAuthentication;
import com.skyhookwireless.wps.WPSContinuation;
import com.skyhookwireless.wps.WPSLocation;
import com.skyhookwireless.wps.WPSPeriodicLocationCallback;
import com.skyhookwireless.wps.WPSReturnCode;
import com.skyhookwireless.wps.XPS;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocManagerImpl implements LocManager
{
/**
 * Snapshot of the manual location, handed out by getCurrentState and read back by
 * restoreSaveState. restoreSaveState casts to this type, so only objects made here may be passed
 * back.
 */
public class SaveStateInternal implements SaveState
    {
    private double fLatitude;
    private double fLongitude;
    private String fName;
    /**
     * Whether a manual location was set when the snapshot was taken; on restore it decides whether
     * updates resume.
     */
    private boolean fDefined;

    /**
     * Copies the outer object's manual location, and whether one is set, at construction time; GPS
     * values are not saved.
     */
    SaveStateInternal()
        {
        fDefined = fGotoDefined;
        fLatitude = fGotoLatitude;
        fLongitude = fGotoLongitude;
        fName = fGotoName;
        }
    }

private Context fContext = null;
private LocationManager fManager = null;
/**
 * While true, getLatitude, getLongitude, getAccuracy and getName report the manual location, and
 * new fixes are stored without notifying delegates.
 */
private boolean fGotoDefined = false;
private double fGotoLatitude;
private double fGotoLongitude;
private String fGotoName;
/**
 * Read by SkyhookCallback after each Skyhook fix; false makes it return WPS_STOP, which ends
 * periodic Skyhook delivery.
 */
private boolean fCurrentRunning;
private boolean fInternalRunning;
/**
 * Captured once in the constructor; it decides whether Skyhook is started and whether logError
 * does anything.
 */
private boolean fWifiEnabled;
/**
 * Skyhook user name, either read from skyhookreg.dat or taken from the account's unique ID at
 * registration.
 */
private String fRegister;

/**
 * Set by the first fire(); until then setRunningState ignores every call.
 */
private boolean initialized = false;
/**
 * Set once Skyhook delivers a fix and never cleared in this class, so from then on
 * setRunningState(true) restarts Skyhook rather than the platform provider.
 */
private boolean UsingSkyhook = false;
private boolean LMSuccessfullyRunning = false;
private boolean SkyhookSuccessfullyRunning = false;
/**
 * Provider passed to requestLocationUpdates. The constructor or the watchdog timer switches it to
 * NETWORK_PROVIDER, and nothing switches it back.
 */
private String LMConnectStyle = LocationManager.GPS_PROVIDER;

/**
 * Grows by one comma-terminated entry per addToLog call and is sent whole by logError.
 */
private String fDebugLog = "";
private static final String regRealm = "YOUR_SKYHOOK_REALM";
private static final String regUserName = "YOUR_SKYHOOK_USERNAME";
private WPSAuthentication fSkyhookAuth;
private boolean fGPSDefined = false;
/**
 * Returned by getGPSLatitude, getGPSLongitude and getGPSAccuracy before any fix arrives;
 * getLatitude and getLongitude use their own fallback instead.
 */
private double fGPSLatitude = 34.017195;
private double fGPSLongitude = -118.495797;
private double fGPSAccuracy = 300;
private boolean fskyhookNewRegistration = false;
private XPS fSkyhookManager = null;
private ArrayList<LocManagerDelegate> fDelegates = new ArrayList<LocManagerDelegate>();
private UITimer.Task fTimer;
/**
 * Plain storage for callers, kept through setPreviousLocation and the getPrevious getters; nothing
 * else in the class reads them.
 */
double fPrevLatitude = 0.0;
double fPrevLongitude = 0.0;
double fPrevAccuracy = 0.0;

private int fAttemptcount = 0;

public double getPreviousLat()
	{
	return fPrevLatitude;
	}
public double getPreviousLong()
	{
	return fPrevLongitude;
	}
	
public double getPreviousAcc()
	{
	return fPrevAccuracy;
	}
	
public void setPreviousLocation(double lat, double lng, double acc)
	{
	fPrevLatitude = lat;
	fPrevLongitude = lng;
	fPrevAccuracy = acc;
	}
	
/**
 * Last error code Skyhook reported; it stays null until one arrives and is only shown in
 * logError's report.
 */
private String SkyhookErrorCode;

/**
 * Receives platform LocationManager updates for whichever provider LMConnectStyle named when
 * initLM or setRunningState registered it.
 */
private class GPSCallback implements LocationListener
	{
	public void onLocationChanged(Location loc) 
		{
		LMSuccessfullyRunning = true;
		addToLog("GPSCallback ", "Loc Mg CB a4");
		locationChanged( loc.getLatitude(), loc.getLongitude(), loc.getAccuracy());
		}
	public void onProviderDisabled(String provider) 
		{
		// The provider was switched off, so delegates hear locationManagerDisabled; the watchdog
		// timer keeps running.
		LMSuccessfullyRunning = false;
		addToLog("GPSCallback ", "a5");
		fireNoGPS();
		}
	public void onProviderEnabled(String provider) 
		{
		addToLog("GPSCallback ", "a6");
		}
	public void onStatusChanged(String provider, int status, Bundle extras) 
		{
		addToLog("GPSCallback ", "a7="+status);
		}
	}
private GPSCallback fGPSCallback = new GPSCallback();

/**
 * Receives Skyhook periodic fixes. Its return values tell XPS whether to keep going.
 */
private class SkyhookCallback implements WPSPeriodicLocationCallback
	{
	public void done()
		{
		}
	/**
	 * Records the code for the error report and tells XPS to keep trying.
	 */
	public WPSContinuation handleError( final WPSReturnCode code)
		{
		addToLog("Skyhook ", "a3="+code);
		SkyhookErrorCode=code.toString();
		return(WPSContinuation.WPS_CONTINUE);
		}
	@Override
	public WPSContinuation handleWPSPeriodicLocation( final WPSLocation loc) 
		{
		// Deliver the location on the UI thread
		UIThread.executeInUIThread(new Runnable()
			{
			public void run() 
				{
				addToLog("Skyhook ", " SkyHook connected a1="+loc.getLatitude()+","+loc.getLongitude()+","+loc.getHPE());
				SkyhookSuccessfullyRunning = true;
				UsingSkyhook = true;
				locationChanged( loc.getLatitude(), loc.getLongitude(), loc.getHPE());
				// Once Skyhook works, platform updates are dropped so that only Skyhook feeds
				// locationChanged.
				if(LMSuccessfullyRunning)
					{
					addToLog("Skyhook ", "turning off LM a2");
					fManager.removeUpdates(fGPSCallback);
					LMSuccessfullyRunning = false;
					}
				}
			});
		// The answer is computed now, on Skyhook's thread, from fCurrentRunning as it stands,
		// before the posted runnable has run.
		WPSContinuation answer=WPSContinuation.WPS_CONTINUE;
        if (!fCurrentRunning)
			{
            answer=WPSContinuation.WPS_STOP;
			}
		return(answer);
		}
	}
private SkyhookCallback fSkyhookCallback = new SkyhookCallback();

/**
 * Starts both sources and a watchdog timer that fires every 20000 ms until the first fix cancels
 * it. With GPS enabled and no fix, the first tick at 20 s switches to the network provider and
 * re-registers, and the tick at 40 s sends the error report, notifies delegates of failure and
 * cancels itself. With GPS disabled, failure is reported at 20 s.
 */
public LocManagerImpl( Context context, LocManagerDelegate delegate)
	{
	fContext = context;
	fDelegates.add( delegate);
	fGotoDefined = false;
	WifiManager iMgr = (WifiManager) fContext.getSystemService(Context.WIFI_SERVICE);
	if(iMgr==null)
		{
		fWifiEnabled = false;
		}
	else
		{
		fWifiEnabled = iMgr.isWifiEnabled();
		}
	fManager = (LocationManager)fContext.getSystemService( Context.LOCATION_SERVICE);
	boolean lIsGPSEnabled = fManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	if(lIsGPSEnabled==false)
		{
		LMConnectStyle = LocationManager.NETWORK_PROVIDER;
		addToLog("Skyhook ", "a8.5 LM GPS bypassed");
		}
	else
		{
		addToLog("Skyhook ", "a8.6 LM GPS trying first");
		}
	initLM();
	if(fWifiEnabled)
		{
		initSkyHook();
		}
	Log.v("", "---------------------------------------------------- STARTINMG TIMER");
	fTimer = UITimer.sharedInstance().startRepeating( 20000, new Runnable()
		{
		@Override
		public void run() 
			{
			addToLog("Skyhook ", "a9");
			if(LMConnectStyle==LocationManager.GPS_PROVIDER)
				{
				LMConnectStyle =LocationManager.NETWORK_PROVIDER;
				addToLog("Skyhook ", "a9.5-- trying LM with NW provider");
				// The listener is removed first so that initLM doesn't leave it registered for
				// both providers.
				fManager.removeUpdates(fGPSCallback);
				initLM();
				}
			else
				{
				addToLog("Skyhook ", "a9.6");
				logError("");
				fireFailed();
				fTimer.cancel();
				}
			}
		});
	}

public void setOperatingAreas(ArrayList<OperatingArea> operatingAreas) { }

/**
 * Re-fetches the manager and drops any earlier registration of the same callback before asking for
 * updates at most every 5000 ms or 5 m of movement.
 */
public void initLM()
	{
	addToLog("Skyhook ", "a9.7 type="+LMConnectStyle);
	fManager = (LocationManager)fContext.getSystemService( Context.LOCATION_SERVICE);
	addToLog("Skyhook ", "a9.75 fManager="+fManager);
	fManager.removeUpdates(fGPSCallback);
	fManager.requestLocationUpdates( LMConnectStyle, 5000, 5, fGPSCallback);
	}
/**
 * A missing or unreadable skyhookreg.dat (any IOException) triggers a new registration.
 * Registration uses the fixed user name as the authorising account and the unique ID as the new
 * user. On success the name is saved and Skyhook starts on the UI thread; on error the code is
 * only logged.
 */
public void initSkyHook()
	{
	fSkyhookManager = new XPS(fContext);
	boolean newreg = false;
	try 
		{
		InputStream is = fContext.openFileInput("skyhookreg.dat");
		if (is != null) 
			{
			DataInputStream dis = new DataInputStream(is);
			try { fRegister=dis.readUTF(); } finally { dis.close(); }
			addToLog("Skyhook ", "a11");
			}
		else
			{
			newreg = true;
			addToLog("Skyhook ", "a12");
			}
		} 
	catch (IOException e) 
		{
        newreg = true;
		addToLog("Skyhook ", "a13");
		}
	if(newreg)
		{
		addToLog("Skyhook ", "a14");
        WPSAuthentication auth = new WPSAuthentication(regUserName, regRealm);
		fRegister = AccountInformation.getInstance().getUniqueID();
		addToLog("Skyhook ", "a15");
        WPSAuthentication newauth = new WPSAuthentication(fRegister, regRealm);
        fSkyhookManager.registerUser(auth, newauth, new RegistrationCallback() 
			{
			@Override
			public void handleSuccess() 
				{
				fskyhookNewRegistration = true;
				addToLog("Skyhook ", "a16");

				// Store the registration and start Skyhook on the UI thread
				UIThread.executeInUIThread(new Runnable()
					{
					public void run()
						{
						try 
							{
							addToLog("Skyhook ", "a17");
							// If the write fails, Skyhook still starts with the in-memory name,
							// but the next launch finds no file and registers again.
							OutputStream os = fContext.openFileOutput("skyhookreg.dat", Context.MODE_PRIVATE);
							if (os != null) 
								{
								DataOutputStream dos = new DataOutputStream(os);
								try { dos.writeUTF(fRegister); } finally { dos.close(); }
								}
							} 
						catch (IOException e) 
							{
							addToLog("Skyhook ", "a18");
							}
						addToLog("Skyhook ", "a19");
						startSkyhook();
						}
					});
				addToLog("Skyhook ", "a20");
				}
			@Override
			public void done() {
				addToLog("Skyhook ", "a21");
				}
			public WPSContinuation handleError(WPSReturnCode error)
				{
				addToLog("Skyhook ", "a22, code="+error);
				return WPSContinuation.WPS_CONTINUE;
				}
			});
		}
	else
		{
		startSkyhook();
		}
	}
/**
 * Requests periodic XPS locations under the saved name and marks Skyhook as running so that
 * SkyhookCallback keeps returning WPS_CONTINUE.
 */
private void startSkyhook()
	{
	fSkyhookAuth = new WPSAuthentication(fRegister, regRealm);
	fSkyhookManager.getXPSLocation(fSkyhookAuth, 5, 50, fSkyhookCallback);
	fInternalRunning = true;
	fCurrentRunning = true;
	}
/**
 * Shared sink for both sources. Stopping the timer here ensures a failure is never reported after
 * a fix has arrived.
 */
private void locationChanged( double latitude, double longitude, double accuracy)
	{
	fGPSDefined = true;
	fGPSLatitude = latitude;
	fGPSLongitude = longitude;
	fGPSAccuracy = accuracy;
	
	if( fTimer != null)
		{
		fTimer.cancel();
		}
	fTimer = null;
	
	if( !fGotoDefined)
		{
		fire();
		}
	}

/**
 * Returns null while neither a manual location nor a fix exists. With only a fix, the snapshot has
 * fDefined false, so restoring it clears any manual location and resumes updates.
 */
public SaveState getCurrentState()
	{
	SaveState s = null;
	if( fGotoDefined || fGPSDefined)
		{
		s = new SaveStateInternal();
		}
	return s;
	}

public void restoreSaveState( SaveState s)
	{
	if( s != null)
		{
		SaveStateInternal state = (SaveStateInternal)s;
		fGotoLatitude = state.fLatitude;
		fGotoLongitude = state.fLongitude;
		fGotoName = state.fName;
		fGotoDefined = state.fDefined;
		addToLog("Skyhook ", "a23");
		// Updates resume only if the restored state had no manual location.
		fInternalRunning = !fGotoDefined;
		setRunningState( fInternalRunning);
		}
	}

/**
 * initialized is set before delegates run, so a delegate calling setRunningState during the update
 * is honoured.
 */
private void fire()
	{
	initialized = true;
	for( LocManagerDelegate d: fDelegates)
		{
		d.locationManagerUpdated( this);
		}
	}

private void fireNoGPS()
	{
	for( LocManagerDelegate d: fDelegates)
		{
		d.locationManagerDisabled( this);
		}
	}

public void addDelegateListener( LocManagerDelegate d)
	{
	fDelegates.add( d);
	}

public void removeDelegateListener( LocManagerDelegate d)
	{
	fDelegates.remove( d);
	}

/**
 * SimpleDateFormat isn't thread-safe, so the shared instance is used only inside formattedDate's
 * synchronized block. It yields day name, day, month, year and time in GMT, and the caller appends
 * " GMT".
 */
private static DateFormat gDateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss");
static { gDateFormat.setTimeZone(TimeZone.getTimeZone("GMT")); }

private static String formattedDate()
	{
    synchronized( gDateFormat)
        {
		Date date = new Date();
		return gDateFormat.format( date) + " GMT";
        }
	}

/**
 * Builds a GeoJSON-style Point with longitude before latitude; the other properties are fixed
 * values. It returns null when there is no fix or when a JSONException occurs.
 */
public String jsonLocation()
	{
	String s = null;
	if( fGPSDefined)
		{
		JSONObject ret = new JSONObject();
		try
			{
			JSONObject geometry = new JSONObject();
			geometry.put( "type", "Point");
			JSONArray coordinates = new JSONArray();
			coordinates.put( fGPSLongitude);
			coordinates.put( fGPSLatitude);
			geometry.put( "coordinates", coordinates);
			ret.put( "geometry", geometry);
			JSONObject properties = new JSONObject();
			properties.put( "altitude", 0.0);
			properties.put( "ground_speed", 0.0);
			properties.put( "heading", 0.0);
			properties.put( "magnetic_variation", 0.0);
			// Converts the accuracy from metres to feet; for example, 30 m becomes 30 / 0.3048 ≈
			// 98.4.
			properties.put( "precision", fGPSAccuracy / .3048);
			properties.put( "satellites", 8);
			properties.put( "utc", formattedDate());
			ret.put( "properties", properties);
			s = ret.toString();
			}
		catch (JSONException exception) { }
		}
	return s;
	}

/**
 * Acts only when a manual location is set. It restarts the sources but doesn't notify delegates;
 * they hear of the change on the next fix.
 */
public void clearSetLocation()
	{
	if( fGotoDefined)
		{
		fGotoDefined = false;
		fInternalRunning = true;
		setRunningState( true);
		addToLog("Skyhook ", "a24");
		}
	}

public void setLocation( double lat, double lng, String name)
	{
	// Delegates are notified only when nothing was known before. Then setRunningState(false) runs
	// before fire sets initialized, so it has no effect on the sources.
	boolean setrunning = !(fGotoDefined || fGPSDefined);
	fGotoDefined = true;
	fGotoLatitude = lat;
	fGotoLongitude = lng;
	fGotoName = name;
	
	fInternalRunning = false;
	addToLog("Skyhook ", "a25");
	setRunningState( false);
	if( setrunning)
		{
		fire();
		}
	}

/**
 * Overwrites the manual fields without setting fGotoDefined, so the getters report them only if a
 * manual location was already active. The sources keep running and delegates are always notified.
 */
public void setLocationKeepGPSon( double lat, double lng, String name)
	{
	fGotoLatitude = lat;
	fGotoLongitude = lng;
	fGotoName = name;

	fire();
	}

/**
 * false stops whichever source has been marked as running and clears all running flags. true
 * restarts Skyhook if it has ever delivered a fix; otherwise it re-registers the platform listener
 * at a 500 ms interval, if that listener isn't already running.
 */
public void setRunningState( boolean flag)
	{
	Log.v( "gps", "a26="+flag);
	if( initialized)
		{
		
		if( !flag)
			{
			if( LMSuccessfullyRunning)
				{
				Log.v( "gps", "a27");
				if( fManager != null)
					{
					LMSuccessfullyRunning = false;
					fManager.removeUpdates(fGPSCallback);
					}
				}
			if( SkyhookSuccessfullyRunning)
				{
				Log.v( "gps", "a29");
				if( fSkyhookManager != null)
					{
					fSkyhookManager.abort();
					}
				}
				
			fCurrentRunning = false;
			LMSuccessfullyRunning = false;
			SkyhookSuccessfullyRunning = false;
			}
		else
			{
			if(UsingSkyhook)
				{
				Log.v( "gps", "a30");
				if( fSkyhookManager != null)
					{
					startSkyhook();
					fCurrentRunning = true;
					}
				}	
			else if( !LMSuccessfullyRunning)
				{
				if( fManager != null)
					{
					Log.v( "gps", "a31");
					fManager.requestLocationUpdates( LMConnectStyle, 500, 5, fGPSCallback);
					fCurrentRunning = true;
					}
				}
			}
		}
	}

public boolean isGPSDefined()
	{
	return( fGPSDefined);
	}

public double getGPSLatitude()
	{
	return( fGPSLatitude);
	}

public double getGPSLongitude()
	{
	return( fGPSLongitude);
	}

public double getGPSAccuracy()
	{
	return( fGPSAccuracy);
	}

public boolean isGotoDefined()
	{
	return( fGotoDefined);
	}

public double getGotoLatitude()
	{
	return( fGotoLatitude);
	}

public double getGotoLongitude()
	{
	return( fGotoLongitude);
	}

public String getGotoName()
	{
	String s = null;
	if( fGotoDefined)
		{
		s = fGotoName;
		}
	return( s);
	}

/**
 * Precedence is manual location, then last fix, then a fixed fallback; a manual location reports
 * 1.0, and no data at all reports 100.
 */
public double getAccuracy()
	{
	return( fGotoDefined ? 1.0 : fGPSDefined ? fGPSAccuracy : 100);
	}

public double getLatitude()
	{
	return( fGotoDefined ? fGotoLatitude : fGPSDefined ? fGPSLatitude : 34.006277);
	}

public double getLongitude()
	{
	return( fGotoDefined ? fGotoLongitude : fGPSDefined ? fGPSLongitude : -118.488047);
	}

public String getName()
	{
	String s = null;
	if( fGotoDefined)
		{
		s = fGotoName;
		}
	return( s);
	}

public boolean isGPSSet()
	{
	return( fGPSDefined);
	}

public boolean isGotoSet()
	{
	return( fGotoDefined);
	}

public void initConnectSequenceDone() { }

private void fireFailed() 
	{
	for( LocManagerDelegate d: fDelegates)
		{
		d.locationManagerFailed( this);
		}
	}	

/**
 * The tag is ignored, and the log has no size limit.
 */
public void addToLog( String tag, String message)
	{
	fDebugLog += message +",";
	}

/**
 * Only runs when Wi-Fi was enabled at construction. It writes the report to logcat and posts it
 * through ServerV3LogClientError.
 */
public void logError( String title) 
	{
	if(fWifiEnabled)
		{
		StringWriter writer = new StringWriter();
		PrintWriter out = new PrintWriter( writer);
		String version = RalmeliaSettings.sharedInstance().getVersion();
		String Android_ID = android.provider.Settings.System.getString(fContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		fManager = (LocationManager)fContext.getSystemService( Context.LOCATION_SERVICE);
		out.println("Location Error Report- DATA:");
		out.println("Android "+title+" at "+ new Date().toString());
		out.println("Ralmelia Version "+version);
		out.println("Android debug settings " + RalmeliaSettings.sharedInstance().getDebugSettings());
		out.println("Model " + Build.MODEL);
		out.println("Carrier " + Build.BRAND);
		out.println("GUID " + AccountInformation.getInstance().getUniqueID());
		out.println("fWifiEnabled " + fWifiEnabled);
		out.println("Skyhook Registration status"+fRegister);
		out.println("Skyhook # Attempts" + fAttemptcount);
		out.println("fskyhookNewRegistration  " + fskyhookNewRegistration);
		out.println("Android Version  " + Android_ID);
		out.println("GPS Enabled   " + fManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
		out.println("SkyhookErrorCode   " + SkyhookErrorCode);
		out.println("log:  " + fDebugLog);
		Log.v("Locationlog", "Location Error Report");
		Log.v("Locationlog", "Android "+title+" at "+ new Date().toString());
		Log.v("Locationlog", "Ralmelia Version "+version);
		Log.v("Locationlog", "Android debug settings " + RalmeliaSettings.sharedInstance().getDebugSettings());
		Log.v("Locationlog", "Model " + Build.MODEL);
		Log.v("Locationlog", "Carrier " + Build.BRAND);
		Log.v("Locationlog", "GUID " + AccountInformation.getInstance().getUniqueID());
		Log.v("Locationlog", "fWifiEnabled " + fWifiEnabled);
		Log.v("Locationlog", "Skyhook Registration status: "+fRegister);
		Log.v("Locationlog", "Skyhook # Attempts" + fAttemptcount);
		Log.v("Locationlog", "fskyhookNewRegistration  " + fskyhookNewRegistration);
		Log.v("Locationlog", "Android Version  " + Android_ID);
		Log.v("Locationlog", "GPS Enabled   " + fManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
		Log.v("Locationlog", "SkyhookErrorCode   " + SkyhookErrorCode);
		Log.v("Locationlog", "log:  " + fDebugLog);
		out.close();
		String e = writer.toString();
		Log.e( "Ralmelia", e);
		final ServerV3LogClientError error = new ServerV3LogClientError( null, e);
		final DefaultHttpClient client = new DefaultHttpClient();
		// The report is sent off the UI thread, which the watchdog timer runs on.
		new Thread() { public void run() {
		try
			{
			final HttpUriRequest	request = error.generateRequest();
			// Turns off Expect: 100-continue so the request body is sent without waiting for an
			// interim response.
			request.getParams().setBooleanParameter("http.protocol.expect-continue", false);
			final HttpResponse response = client.execute(request);
			int response_code = response.getStatusLine().getStatusCode();
			// Only status 204 counts as delivered; any other code is logged as a failure.
			if( response_code == 204)
				{
				Log.v("Locationlog", "Sent log email.............................");
				}
			else
				{
				Log.e( "Locationlog", String.format("Failed to send e-mail with Location Error. Response=%d", response_code));
				}
			}
		catch(IOException e1)
			{
			Log.v("Locationlog", "Exception when sending log email.............................");
			}
		finally
			{
			// The client's connections are released on success, on a failed status and on an
			// IOException alike.
			client.getConnectionManager().shutdown();
			}
		} }.start();
		}
	}

}
