package com.ralmelia.android.client.server;

import android.util.Log;

import com.ralmelia.android.client.application.LocManager;
import com.ralmelia.android.client.geodelicbuild.AccountInformation;
import com.ralmelia.android.client.geodelicbuild.RalmeliaModel;
import com.ralmelia.android.client.geodelicbuild.RalmeliaSettings;
import com.ralmelia.android.client.utils.FileSupport;
import com.ralmelia.android.client.utils.UIThread;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.AbstractHttpMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The data caching\management server interface for interacting with the MM Server.
 */
public abstract class ServerRequest {

    /**
     * The server interface to process notifications on.
     */
    public interface Delegate {
        /**
         * Called if the requests completed successfully.
         * 
         * @param request The server request that completed.
         */
        void requestCompleted(ServerRequest request);

        /**
         * Called if the request failed to complete successfully.
         * 
         * @param request The server request that got the failure.
         * @param error The error that occurred.
         */
        void requestFailed(ServerRequest request, Throwable error);

        /**
         * Called if the request failed to complete successfully.
         * 
         * @param request The server request that got the failure.
         * @param error The error that occurred.
         * @param data Data returned by the server.
         */
        void requestFailed(ServerRequest request, Throwable error, byte data[]);

    }

    /**
     * Manages notification to the UI thread.
     */
    private class UIRunnable implements Runnable {
        /** If not null, the error that occurred. */
        private Throwable fError;

        /** If not null, the data from the server. */
        private byte[] fData;

        /**
         * Completed with no errors.
         */
        UIRunnable() {
        }

        /**
         * Completed with an error.
         * 
         * @param error The error that occurred.
         */
        UIRunnable(Throwable error) {
            fError = error;
        }

        /**
         * Completed with an error and the data returned by the server.
         * 
         * @param error The error that occurred.
         * @param data Data returned by the server.
         */
        UIRunnable(Throwable error, byte data[]) {
            fError = error;
            fData = data;
        }

        /**
         * Processes the event on the UI thread.
         */
        public void run() {
            // With no error this reports success. An error with server data uses the
            // three-argument callback, otherwise the two-argument one.
            if (fError == null) {
                fDelegate.requestCompleted(ServerRequest.this);
            } else {
                if (fData == null) {
                    fDelegate.requestFailed(ServerRequest.this, fError);
                } else {
                    fDelegate.requestFailed(ServerRequest.this, fError, fData);
                }
            }
        }

    };

    /** The delegate to notify on completion events. */
    protected Delegate fDelegate;

    /**
     * @param delegate The delegate to notify on important events.
     */
    public ServerRequest(Delegate delegate) {
        fDelegate = delegate;
    }

    /**
     * @return The base URL to send requests to.
     */
    protected String getBaseURL() {
        return RalmeliaSettings.sharedInstance().getServer();
    }

    /**
     * You can create the HttpUriRequest to be used to connect to the server.
     * 
     * @return The request to send to the server.
     */
    protected abstract HttpUriRequest generateRequest();

    /**
     * Fires a notification to the delegate on the UI thread that the request failed.
     */
    protected void fireFailed(Throwable error) {
        if (fDelegate != null) {
            // Callbacks always run on the UI thread, not the thread that read the response. With
            // no delegate, nothing is posted.
            UIThread.executeInUIThread(new UIRunnable(error));
        }
    }

    /**
     * Fires a notification to the delegate on the UI thread that the request failed.
     * 
     * @param data Data returned by the server.
     */
    protected void fireFailed(Exception error, byte data[]) {
        if (fDelegate != null) {
            UIThread.executeInUIThread(new UIRunnable(error, data));
        }
    }

    /**
     * Fires a notification to the delegate on the UI thread that the request completed.
     */
    protected void fireComplete() {
        if (fDelegate != null) {
            UIThread.executeInUIThread(new UIRunnable());
        }
    }

    /**
     * Processes the response object.
     * 
     * @param object The JSONObject to parse.
     * @param requestTimestamp A timestamp of when the If-Modified-Since request was made.
     * @throws RalmeliaParserException The Ralmelia service has sent a response we don't understand.
     */
    protected abstract void processResponseObject(JSONObject object, String requestTimestamp)
            throws RalmeliaParserException;

    /**
     * Saves the response object to persistance so it can be restored if the network connection is not available.
     * 
     * @param content The content of the response.
     */
    protected void saveResponseObject(String content) {
    }

    /**
     * Location snapshot, filled only by setLocationLabel; all zero until it has run.
     */
    private double latitude;
    private double longitude;
    private double accuracy;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAccuracy() {
        return accuracy;
    }

    protected void setLocationLabel(AbstractHttpMessage req) {
        // Set the location header
        String locationJson = RalmeliaModel.sharedInstance().locationManager().jsonLocation();
        // The gpsdata header is set only when a JSON location exists. The coordinates below are
        // captured either way.
        if (locationJson != null) {
            req.setHeader("X-Ralmelia-gpsdata", locationJson);
        }

        LocManager lm = RalmeliaModel.sharedInstance().locationManager();
        latitude = lm.getLatitude();
        longitude = lm.getLongitude();
        accuracy = lm.getAccuracy();
    }

    protected StringBuffer generateBaseURL(String requestName) {
        StringBuffer url = new StringBuffer(getBaseURL());
        // Base URL "B" and requestName "category" give "B/api/v3.3/category".
        url.append("/api/v3.3/").append(requestName);
        return url;
    }

    protected HttpGet generateBaseRequest(String requestName) {
        HttpGet get = new HttpGet(generateBaseURL(requestName).toString());
        // The call is virtual, so subclass overrides add their extra headers here too.
        addRequiredHeaders(get);
        return get;
    }

    protected void addRequiredHeaders(AbstractHttpMessage get) {
        RalmeliaSettings settings = RalmeliaSettings.sharedInstance();
        RalmeliaModel model = RalmeliaModel.sharedInstance();

        Log.v("Headers", "X-Ralmelia-version " + RalmeliaSettings.sharedInstance().getMMVersion());

        // Headers are appended with addHeader, so calling this twice on one message sends each
        // header twice.
        get.addHeader("X-Ralmelia-version", RalmeliaSettings.sharedInstance().getMMVersion());

        get.addHeader("X-Ralmelia-platform", "2");

        get.addHeader("X-Ralmelia-GUID", AccountInformation.getInstance().getUniqueID());

        Log.v("Headers", "X-Ralmelia-GUID " + AccountInformation.getInstance().getUniqueID());

        String debugSettings = settings.getDebugSettings();
        // The debug header is sent only for a non-empty debug setting.
        if (debugSettings != null && debugSettings.length() > 0) {
            get.addHeader("X-Ralmelia-debug", debugSettings);
        }

        get.addHeader("X-Ralmelia-brand", Integer.toString(settings.getBrandID()));

        Log.v("Headers", "X-Ralmelia-brand " + Integer.toString(settings.getBrandID()));

        get.addHeader("X-Ralmelia-experience", Integer.toString(model.getExperienceID()));

        Log.v("Headers", "X-Ralmelia-experience " + Integer.toString(model.getExperienceID()));

        get.addHeader("Accept-Language", settings.getLanguage());

        Log.v("Headers", "Accept-Language " + settings.getLanguage());

    }

    /**
     * Processes the response from the server. Will call fireComplete if all goes well.
     * 
     * @param in Stream from the server.
     * @throws IOException If there was an error reading the stream.
     */
    public void processResponse(InputStream in, String requestTimestamp) throws IOException {
        JSONObject obj;

        // Read the entire response into a byte buffer for debugging if needed
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The whole body is buffered first so the raw bytes can be handed to requestFailed when
        // parsing fails or the server reports errors.
        FileSupport.copyFileStream(in, baos);
        byte data[] = baos.toByteArray();

        String str = null;
        try {
            str = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Will never happen
        }

        JSONTokener tokenizer = new JSONTokener(str);
        try {
            obj = new JSONObject(tokenizer);
        } catch (JSONException e) {
            fireFailed(e, data);
            return;
        }

        // Any "errors" array, even an empty one, counts as a server failure, and
        // processResponseObject is never called.
        JSONArray errorArray = obj.optJSONArray("errors");
        if (errorArray != null) {
            fireFailed(new RalmeliaParserException("Server error"), data);
        } else {

            try {
                // Order matters: content is saved only after it parsed, and completion fires only
                // after both steps.
                processResponseObject(obj, requestTimestamp);
                saveResponseObject(str);
                fireComplete();
            } catch (RalmeliaParserException ex) {
                // A parser failure reports no raw data, unlike the failures above.
                fireFailed(ex);
            }
        }
    }

    public Delegate getDelegate() {
        return fDelegate;
    }
}
