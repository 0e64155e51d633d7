/*
 * Stand-in for the Wi-Fi positioning service's periodic location callback.
 */
package com.skyhookwireless.wps;

public interface WPSPeriodicLocationCallback {
	WPSContinuation handleWPSPeriodicLocation(WPSLocation location);

	WPSContinuation handleError(WPSReturnCode error);

	void done();
}
