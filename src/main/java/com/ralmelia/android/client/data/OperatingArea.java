/*
 * Circular area given by a name, a center latitude/longitude and a radius, with a test for whether
 * a point lies inside. The JSON constructor converts the radius from miles to meters, while the
 * explicit constructor stores r unchanged.
 */
package com.ralmelia.android.client.data;

import com.ralmelia.android.client.utils.Utilities;

import java.util.List;
import java.util.Map;

public class OperatingArea { 
    public OperatingArea() {}
    public OperatingArea(String n, double lat, double lon, double r) {
        name = n;
        latitude = lat;
        longitude = lon;
        radius = r;
    }
    /**
     * For radius 2 this stores 2 × 1609.344 = 3218.688. center and coordinates must be present or
     * the casts fail.
     */
    public OperatingArea(Map jsonObject) {
        name = (String) jsonObject.get("name");
        // radius is given in miles, stored in meters
        radius = ((Number)jsonObject.get("radius")).doubleValue()*1609.344;
        // Coordinates are ordered longitude then latitude.
        List array = (List)((Map)jsonObject.get("center")).get("coordinates");
        latitude = ((Number) array.get(1)).doubleValue();
        longitude = ((Number) array.get(0)).doubleValue();
    }
    
    public String getName(){
        return name;
    }
    
    public double getLatitude(){
        return latitude;
    }
    
    public double getLongitude(){
        return longitude;
    }
    
    public double getRadius() {
        return radius;
    }
    
    /**
     * Inclusive test: a point exactly at the radius counts as inside. The result is meaningful
     * only if Utilities.distance uses the same unit as radius.
     */
    public boolean inOperatingRadius(double lat, double lon){
        return (Utilities.distance(lat, lon, latitude, longitude) <= radius);
    }
    private static final long serialVersionUID = 1L;
    private String name;
    private double latitude, longitude;
    private double radius;   
}
