/*
 * Stand-in for the Wi-Fi positioning service: that service is not rebuilt, and none answers
 * here. Each request reports WPS_ERROR_SERVER_UNAVAILABLE to handleError and then calls done(),
 * so the caller takes its fixes from Android's LocationManager, as on a device without it.
 */
package com.skyhookwireless.wps;

import android.content.Context;
import android.util.Log;

public class XPS {
	private static final String TAG = "XPS";

	public XPS(Context context) {
	}

	public void registerUser(WPSAuthentication auth, WPSAuthentication newAuth, RegistrationCallback callback) {
		Log.i(TAG, "registerUser " + newAuth + ": no positioning service");
		callback.handleError(WPSReturnCode.WPS_ERROR_SERVER_UNAVAILABLE);
		callback.done();
	}

	public void getXPSLocation(WPSAuthentication auth, int period, int iterations,
			WPSPeriodicLocationCallback callback) {
		Log.i(TAG, "getXPSLocation " + auth + ": no positioning service");
		callback.handleError(WPSReturnCode.WPS_ERROR_SERVER_UNAVAILABLE);
		callback.done();
	}

	public void abort() {
	}
}
