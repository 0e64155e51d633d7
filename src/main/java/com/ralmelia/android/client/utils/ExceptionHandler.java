/*
 * Installs a process-wide default handler for uncaught exceptions that builds a text report and
 * then hands the exception to the handler that was installed before it. The report holds the app
 * version, the debug settings and the stack trace. It is written to the Android log and then
 * posted to the server with a blocking HTTP request. sendExceptionAlert can also be called
 * directly with another title to report a caught exception.
 */
package com.ralmelia.android.client.utils;

import android.util.Log;

import com.ralmelia.android.client.geodelicbuild.RalmeliaSettings;
import com.ralmelia.android.client.server.ServerV3LogClientError;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.impl.client.DefaultHttpClient;

public class ExceptionHandler implements java.lang.Thread.UncaughtExceptionHandler {
	private static boolean gInit	=	false;
	
	private Thread.UncaughtExceptionHandler	fDefault;
	
	public ExceptionHandler() {
		// The previous handler is captured here, and initialize builds this object before
		// installing it, so fDefault is the handler that was in place before.
		fDefault	=	Thread.getDefaultUncaughtExceptionHandler();
	}
	
	@Override
	public void uncaughtException(java.lang.Thread thread,Throwable ex) {
		// The report is made first, and only then does control pass to the original handler.
		sendExceptionAlert(thread, ex, "crash log");
		
		// call original handler
		if ( fDefault != null ) {
			fDefault.uncaughtException(thread, ex);
		}
	}

	public static void initialize() {
		// gInit keeps repeated calls from chaining one ExceptionHandler onto another.
		if ( !gInit ) {
			gInit	=	true;

			Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
		}
	}

	public static void sendExceptionAlert(java.lang.Thread thread,Throwable ex,String title) {
		StringWriter	result	=	new StringWriter();
		PrintWriter		writer	=	new PrintWriter(result);

		String	version	=	RalmeliaSettings.sharedInstance().getVersion();

		writer.println("Android "+title+" at " + new Date().toString());
		writer.println("Android Version "+version);
		writer.println("Android debug settings "+RalmeliaSettings.sharedInstance().getDebugSettings());

		writer.println("Exception stack trace");
		// A null ex still produces a report with the header lines and an empty trace.
		if ( ex != null ) {
			ex.printStackTrace(writer);
		}
		writer.println("");

		writer.close();

		String	description	=	result.toString();
		Log.e("Ralmelia", description);

		ServerV3LogClientError operation	=	new ServerV3LogClientError(null,description);
		DefaultHttpClient client	=	new DefaultHttpClient();
		try {
			// Runs blocking HTTP on the calling thread. Transport failures, and the refusal of
			// network I/O on the UI thread, are swallowed so the original handler still runs.
			HttpResponse response	=	client.execute(operation.generateRequest());
			StatusLine	status		=	response.getStatusLine();

			Log.e("Ralmelia", "exception status="+status);

		} catch (IOException | RuntimeException e) {
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
