/*
 * Stand-in for the Wi-Fi positioning service's registration callback.
 */
package com.skyhookwireless.wps;

public interface RegistrationCallback {
	void handleSuccess();

	WPSContinuation handleError(WPSReturnCode error);

	void done();
}
