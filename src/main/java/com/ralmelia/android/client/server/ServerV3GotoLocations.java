/*
 * Keeps the list of goto locations, seeded from the file "gotolocations.dat" when the object is
 * constructed. generateRequest issues a GET to "goto_locations". processResponse parses the reply
 * and replaces the list when "goto_locations" is present. It rewrites the cache file in either
 * case, then notifies the delegate. An IOException instead reports failure to the delegate and is
 * rethrown.
 */
package com.ralmelia.android.client.server;

import android.content.Context;

import com.ralmelia.android.client.data.GotoLocation;
import com.ralmelia.android.client.geodelicbuild.RalmeliaApplication;
import com.ralmelia.android.client.json.JSONParseEngine;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONObject;

public class ServerV3GotoLocations extends ServerRequest {

    /**
     * Constructs a new server request.
     * 
     * @param delegate The server delegate to notify.
     */
    public ServerV3GotoLocations(Delegate delegate) {
        super(delegate);

        loadFromCache();
    }

    @Override
    protected HttpUriRequest generateRequest() {
        return generateBaseRequest("goto_locations");
    }

    /**
     * Restores the cache from disk.
     */
    private void loadFromCache() {
        // Only a version-1 file is read. fLoadFromCache turns true after its list is read, and any
        // exception, including a missing file, leaves the list unchanged.
        InputStream inputStream = null;
        ObjectInputStream ois = null;
        fLoadFromCache = false;

        try {
            inputStream = RalmeliaApplication.sharedApplication().openFileInput("gotolocations.dat");
            ois = new ObjectInputStream(inputStream);
            int cacheVersion = ois.readInt();
            // If we are an early cache version, then ignore that file.
            if (1 == cacheVersion) {
                fGotoLocations = (ArrayList<GotoLocation>) ois.readObject();
                fLoadFromCache = true;
            }
        } catch (Exception ex) {
            // If the file doesn't exists, ignore it.
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    public boolean wasLoadedFromCache() {
        return fLoadFromCache;
    }

    /**
     * Saves the cache to disk.
     */
    private void saveToCache() {
        // Writes the version int 1 then the list, matching what loadFromCache expects. A null list
        // is written as is, and write errors are ignored.
        ObjectOutputStream oos = null;

        try {
            OutputStream outputStream = RalmeliaApplication.sharedApplication()
                    .openFileOutput("gotolocations.dat", Context.MODE_PRIVATE);
            oos = new ObjectOutputStream(outputStream);
            oos.writeInt(1); // version number
            oos.writeObject(fGotoLocations);
        } catch (IOException ex) {
            // Errors writing the cache are ignored.
        } finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    @Override
    protected void processResponseObject(JSONObject object, String requestTimestamp) throws RalmeliaParserException {
    }

    @Override
    public void processResponse(InputStream in, String requestTimestamp) throws IOException {
        // fireComplete runs only after parsing and saving succeed, so the delegate gets exactly
        // one of complete or failed.
        try {
            internalProcessResponse(in, requestTimestamp);
            fireComplete();
        } catch (IOException ex) {
            fireFailed(ex);
            throw ex;
        }
    }

    /**
     * Public and sends no notifications, so it can be called without involving the delegate.
     */
    public void internalProcessResponse(InputStream in, String requestTimestamp) throws IOException {
        JSONParseEngine engine = new JSONParseEngine(in);
        HashMap<String, Object> obj = (HashMap<String, Object>) engine.parse();

        List<Map> array = (List<Map>) obj.get("goto_locations");

        // When the key is absent, the earlier list, possibly from the cache, is kept and written
        // back.
        if (array != null) {
            ArrayList<GotoLocation> garray = new ArrayList<GotoLocation>();
            int len = array.size();
            for (int i = 0; i < len; ++i) {
                garray.add(new GotoLocation(array.get(i)));
            }

            fGotoLocations = garray;

        }
        saveToCache();
    }

    /** If true, the result was loaded from a cache. */
    private boolean fLoadFromCache;

    /**
     * The goto location that we received.
     */
    private ArrayList<GotoLocation> fGotoLocations;

    /**
     * Returns the parsed list, the cached list, or null when neither was loaded.
     */
    public List<GotoLocation> getGotoLocations() {
        return fGotoLocations;
    }
}
