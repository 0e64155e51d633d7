/*
 * Stand-in for the Wi-Fi positioning service's error codes. Only the one this stand-in reports
 * exists.
 */
package com.skyhookwireless.wps;

public enum WPSReturnCode {
	WPS_ERROR_SERVER_UNAVAILABLE
}
