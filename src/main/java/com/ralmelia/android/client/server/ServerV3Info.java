/*
 * Asks the server for the info cards of the current location and keeps the parsed cards for
 * getFyis. The request is a GET to "info" that carries the location label. The response object's
 * "info" array is read card by card into LocationFYI values.
 */
package com.ralmelia.android.client.server;

import com.ralmelia.android.client.data.LocationFYI;

import java.util.ArrayList;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the global FYI cards for the current location. Each card is built as an info entry.
 */
public class ServerV3Info extends ServerRequest {

    private ArrayList<LocationFYI> fFyis = new ArrayList<LocationFYI>();

    public ServerV3Info(Delegate delegate) {
        super(delegate);
    }

    @Override
    protected HttpUriRequest generateRequest() {
        HttpGet get = generateBaseRequest("info");
        setLocationLabel(get);
        return get;
    }

    @Override
    protected void processResponseObject(JSONObject object, String requestTimestamp) throws RalmeliaParserException {
        // The cards are built into a new list and assigned only at the end. If one entry fails
        // partway through, the cards from the previous response stay in place.
        ArrayList<LocationFYI> fyis = new ArrayList<LocationFYI>();
        JSONArray array = object.optJSONArray("info");
        if (array != null) {
            for (int i = 0; i < array.length(); ++i) {
                JSONObject card = array.optJSONObject(i);
                // A single entry that is not an object rejects the whole response.
                if (card == null) {
                    throw new RalmeliaParserException("Info entry " + i + " is not an object");
                }
                // Missing fields take defaults: id 0, the strings null, weight 10.0 and time 7.0.
                fyis.add(new LocationFYI(card.optInt("id"), card.optString("url", null),
                        card.optString("title", null), card.optString("text", null),
                        card.optString("img_url", null), card.optDouble("weight", 10.0), card.optDouble("time", 7.0)));
            }
        }
        // With no "info" array, the cards become an empty list.
        fFyis = fyis;
    }

    public ArrayList<LocationFYI> getFyis() {
        return fFyis;
    }
}
