/*
 * Stand-in for the maps library's MapActivity: the map renderer is not rebuilt here. A plain
 * Activity that asks its subclass whether a route is shown.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
