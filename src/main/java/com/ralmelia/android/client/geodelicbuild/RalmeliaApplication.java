package com.ralmelia.android.client.geodelicbuild;

import android.app.Application;

import com.ralmelia.android.client.utils.ExceptionHandler;
import com.ralmelia.android.client.utils.UIThread;

public class RalmeliaApplication
	extends Application {

	/**
	 * static value for setting the current (single) application object
	 */
	private static RalmeliaApplication gApplication = null;

	/**
	 * Constructor.
	 */
	public RalmeliaApplication() {
		super();
		
		// We can initialize UI thread stuff here
		gApplication = this;
		UIThread.initializeHandler();
		
		ExceptionHandler.initialize();
	}

	/** Access to the single application object
	 * @return the single application object
	 */
	public static RalmeliaApplication sharedApplication() {
		// Null until the platform constructs the application. The settings and account singletons
		// read files through it.
		return gApplication;
	}
}
