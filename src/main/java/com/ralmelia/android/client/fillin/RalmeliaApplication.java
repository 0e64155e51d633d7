package com.ralmelia.android.client.fillin;

import android.app.Application;

import com.ralmelia.android.client.utils.ExceptionHandler;
import com.ralmelia.android.client.utils.UIThread;

public class RalmeliaApplication extends Application {
	
	private static RalmeliaApplication gApplication = null;
	
	/**
	 * Registers the shared instance at construction, before onCreate, because singletons such as
	 * AccountInformation and RalmeliaSettings open files through it.
	 */
	public RalmeliaApplication(){
		gApplication = this;
		UIThread.initializeHandler();
		ExceptionHandler.initialize();
	}
	
	public static RalmeliaApplication sharedApplication(){
		return gApplication;
	}
}
