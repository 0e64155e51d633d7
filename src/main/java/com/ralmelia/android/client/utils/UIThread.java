/*
 * Posts runnables to the Looper of the thread that first called initializeHandler, so that call
 * must come before executeInUIThread.
 */
package com.ralmelia.android.client.utils;

import android.os.Handler;

public class UIThread {
	private static Handler	gHandler;

	public static void executeInUIThread(Runnable r) {
		gHandler.post(r);
	}

	public static void initializeHandler() {
		if ( gHandler==null ) {
			gHandler	=	new Handler();
		}
	}

}
