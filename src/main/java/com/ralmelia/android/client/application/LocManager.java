/*
 * Declares a location service that offers current and previous fixes, a set or goto location,
 * delegate listeners notified through LocManagerDelegate, and an opaque SaveState for saving and
 * restoring its state.
 */
package com.ralmelia.android.client.application;

import com.ralmelia.android.client.data.OperatingArea;

import java.util.ArrayList;

public interface LocManager {

	public void clearSetLocation();
	public double getAccuracy();
	public double getGotoLatitude();
	public double getGotoLongitude();
	public double getLatitude();
	public double getLongitude();
	public String getName();
	public double getPreviousAcc();
	public double getPreviousLat();
	public double getPreviousLong();
	public void initConnectSequenceDone();
	public String jsonLocation();
	public boolean isGPSSet();
	public boolean isGotoSet();
	public void setLocation(double lat, double lng, String name);
	public void setLocationKeepGPSon(double lat, double lng, String name);
	public void setOperatingAreas(ArrayList<OperatingArea> areas);
	public void setPreviousLocation(double lat, double lng, double acc);
	public void addDelegateListener(LocManagerDelegate listener);
    public void removeDelegateListener(LocManagerDelegate listener);
    public void setRunningState(boolean state);
	public void logError(String error);
	
	public LocManager.SaveState getCurrentState();
	public void restoreSaveState(LocManager.SaveState state);
	
	/**
	 * An empty marker type: callers get one from getCurrentState and pass it back to
	 * restoreSaveState without looking inside.
	 */
	public interface SaveState { }

}
