package com.ralmelia.android.client.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Repeating timers that run their work on the UI thread: first one period after they start, then
 * every period until cancelled.
 */
public class UITimer {
	private static UITimer	gTimer	=	new UITimer();

	private Handler	fHandler	=	new Handler(Looper.getMainLooper());

	public static UITimer sharedInstance() {
		return gTimer;
	}

	/**
	 * A running timer. cancel() may be called from inside its own run, and more than once.
	 */
	public class Task implements Runnable {
		private Runnable	fRunnable;
		private long		fPeriod;
		private boolean		fCancelled;

		private Task(Runnable r,long period) {
			fRunnable	=	r;
			fPeriod		=	period;
		}

		public void run() {
			if ( !fCancelled ) {
				fRunnable.run();
				if ( !fCancelled ) {
					fHandler.postDelayed(this, fPeriod);
				}
			}
		}

		public void cancel() {
			fCancelled	=	true;
			fHandler.removeCallbacks(this);
		}
	}

	public Task startRepeating(int ms,Runnable r) {
		Task	task	=	new Task(r, ms);
		fHandler.postDelayed(task, ms);
		return task;
	}
}
