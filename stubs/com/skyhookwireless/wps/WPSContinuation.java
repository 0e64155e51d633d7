/*
 * Stand-in for the Wi-Fi positioning service's answer to a callback: go on or stop.
 */
package com.skyhookwireless.wps;

public enum WPSContinuation {
	WPS_CONTINUE,
	WPS_STOP
}
