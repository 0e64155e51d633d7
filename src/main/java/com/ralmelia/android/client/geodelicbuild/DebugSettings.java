package com.ralmelia.android.client.geodelicbuild;

/**
 * Build-time switches. These are constants, so changing one takes a rebuild of every class that
 * reads it.
 */
public class DebugSettings {
	public static final boolean APPENDLOCATION = true; // Appends location on map calls
	public static final boolean USESKYHOOK = true;	   // Use skyhook service
	
	public static final boolean TESTNOFYI = false;				// Do not do any FYI calls, every call fails
	public static final boolean TESTUNIVERSAL = false;			// Do all calls, some fail, some sleep
	public static final boolean DEBUGIMAGEQUEUE = false;		// Debug log the image queue
}
