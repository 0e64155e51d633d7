/*
 * Stand-in for the Wi-Fi positioning service's credentials: a user name in a realm.
 */
package com.skyhookwireless.wps;

public class WPSAuthentication {
	private final String fUsername;
	private final String fRealm;

	public WPSAuthentication(String username, String realm) {
		fUsername = username;
		fRealm = realm;
	}

	@Override
	public String toString() {
		return fUsername + "@" + fRealm;
	}
}
