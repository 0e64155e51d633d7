/*
 * Receives update, failure and disabled notices from a LocManager.
 */
package com.ralmelia.android.client.application;

public interface LocManagerDelegate {

	void locationManagerUpdated(LocManager manager);
	void locationManagerFailed(LocManager manager);
	void locationManagerDisabled(LocManager manager);

}
