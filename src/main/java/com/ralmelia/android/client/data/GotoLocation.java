/*
 * Named point with optional coordinates, built from an explicit latitude and longitude, from a
 * name alone, or from a JSON map with a center coordinates array. hasLocation records whether
 * coordinates were given.
 */
package com.ralmelia.android.client.data;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class GotoLocation implements Serializable{
	public GotoLocation(String n, double lat, double lon){
		name = n;
		latitude = lat;
		longitude = lon;		
		hasLocation = true;
	}
	
	/**
	 * Name-only location: hasLocation is false and latitude and longitude stay 0.0.
	 */
	public GotoLocation(String n){
		name = n;		
		hasLocation = false;
	}

	/**
	 * A missing center throws NullPointerException. The array order is longitude then latitude.
	 */
	public GotoLocation(Map jsonObject) {
		// "center": { "coordinates": [ longitude, latitude ] }
		name = (String)jsonObject.get("name");
		List arr = (List) ((Map) jsonObject.get("center")).get("coordinates");
		longitude = ((Number)arr.get(0)).doubleValue();
		latitude = ((Number)arr.get(1)).doubleValue();
		hasLocation = true;
	}
	
	public boolean getHasLocation(){
		return hasLocation;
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

	/**
	 * Hashes and compares only the coordinate bits, ignoring name and hasLocation. Two name-only
	 * locations are therefore equal, NaN equals NaN, and 0.0 differs from -0.0.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(latitude);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(longitude);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		GotoLocation other = (GotoLocation) obj;
		if (Double.doubleToLongBits(latitude) != Double
				.doubleToLongBits(other.latitude))
			return false;
		if (Double.doubleToLongBits(longitude) != Double
				.doubleToLongBits(other.longitude))
			return false;
		return true;
	}
	
	private static final long serialVersionUID = 1L;
	private String name;
	private double latitude, longitude;
	private boolean hasLocation;
}
