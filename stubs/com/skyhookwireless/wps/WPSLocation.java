/*
 * Stand-in for a fix from the Wi-Fi positioning service: latitude, longitude and the horizontal
 * position error in metres. This stand-in never delivers one.
 */
package com.skyhookwireless.wps;

public class WPSLocation {
	private final double fLatitude;
	private final double fLongitude;
	private final double fHPE;

	public WPSLocation(double latitude, double longitude, double hpe) {
		fLatitude = latitude;
		fLongitude = longitude;
		fHPE = hpe;
	}

	public double getLatitude() {
		return fLatitude;
	}

	public double getLongitude() {
		return fLongitude;
	}

	public double getHPE() {
		return fHPE;
	}
}
