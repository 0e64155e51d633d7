/*
 * Serializable latitude/longitude pair, built directly or from a GeoJSON-style object whose
 * coordinates array holds longitude then latitude, supplied either as an org.json JSONObject or as
 * a HashMap.
 */
package com.ralmelia.android.client.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PolyLocation implements Serializable {
    private static final long serialVersionUID = 1L;
    
    public PolyLocation() {
    }
    
    public PolyLocation(double lat,double lon) {
    	latitude = lat;
    	longitude = lon;
    }
    
    /**
     * Missing coordinates leave both values at 0.0. optDouble returns NaN for a missing or
     * non-numeric element.
     */
    public PolyLocation(JSONObject obj) {
        JSONArray atmp = obj.optJSONArray("coordinates");
        if (atmp != null) {
        	latitude = atmp.optDouble(1);
        	longitude = atmp.optDouble(0);
        }
    }
    
    /**
     * Elements must be Double: an Integer coordinate throws ClassCastException, and a missing
     * coordinates key throws NullPointerException.
     */
    public PolyLocation(HashMap obj) {
        ArrayList alist = (ArrayList) obj.get("coordinates");
        latitude = (Double) alist.get(1);
        longitude = (Double) alist.get(0);
   }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    private double latitude;
    private double longitude;
}
