/*
 * Serializable, mutable record for one point of interest: id, flags, address parts, display
 * strings, a color, a string map, a brand object, a score array, a raw rating list and a
 * PolyLocation. Each field has a plain setter that stores the given reference. Equality and
 * hashing use only the id. getRating converts the raw two-element rating list into a Rating
 * object.
 */
package com.ralmelia.android.client.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class PointOfInterest implements Serializable{

	private static final long serialVersionUID = 1L;
	private int ident;
	private int flags;
	private String url;
	private String name;
	private String address;
	private String city;
	private String state;
	private String zipcode;
	private String distance;
	private String v2icon;
	private String v2image;
	private int v2color;
	private String blurb;
	private HashMap<String,String> maps;
	private Object brand;
	private double [] score;
	private ArrayList<Object> rating;
	private PolyLocation location;
	
	/**
	 * Non-static inner class, so each Rating keeps a reference to the PointOfInterest that created
	 * it.
	 */
	public class Rating {
		Rating(int s, double r) {
			source = s;
			rating = r;
		}
		private int source;
		private double rating;
		
		public int getSource() {
			return source;
		}
		
		public double getRating() {
			return rating;
		}
	}
	
	/**
	 * Hashes only ident, matching equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ident;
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
		PointOfInterest other = (PointOfInterest) obj;
		if (ident != other.ident)
			return false;
		return true;
	}

	public int getIdent() {
		return ident;
	}
	public void setIdent(int val) {
		ident = val;
	}
	
	public int getFlags() {
		return flags;
	}
	public void setFlags(int val) {
		flags = val;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String val) {
		url = val;
	}
	public String getName() {
		return name;
	}
	public void setName(String val) {
		name = val;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String val) {
		address = val;
	}
	public String getCity() {
		return city;
	}
	public void setCity(String val) {
		city = val;
	}
	public String getState() {
		return state;
	}
	public void setState(String val) {
		state = val;
	}
	public String getZipcode() {
		return zipcode;
	}
	public void setZipcode(String val) {
		zipcode = val;
	}
	public String getDistance() {
		return distance;
	}
	public void setDistance(String val) {
		distance = val;
	}
	public String getV2icon() {
		return v2icon;
	}
	public void setV2icon(String val) {
		v2icon = val;
	}
	public String getV2image() {
		return v2image;
	}
	public void setV2image(String val) {
		v2image = val;
	}
	public int getV2color() {
		return v2color;
	}
	public void setV2color(int val) {
		v2color = val;
	}
	public String getBlurb() {
		return blurb;
	}
	public void setBlurb(String val) {
		blurb = val;
	}
	public HashMap<String,String> getMaps() {
		return maps;
	}
	public void setMaps(HashMap<String,String> val) {
		maps = val;
	}
	public Object getBrand() {
		return brand;
	}
	public void setBrand(Object val) {
		brand = val;
	}
	
	/**
	 * Expects the list to be ordered value then source, as getRating reads it.
	 */
	public void setRating(ArrayList<Object> val) {
		rating = val;
	}
	
	public PolyLocation getLocation() {
		return location;
	}
	
	public void setLocation(PolyLocation val) {
		location = val;
	}
	
	/**
	 * Stores the array itself, so later changes by the caller show through getScore.
	 */
	public void setScore(double[] d) {
		score = d;
	}
	
	public double[] getScore() {
		return score;
	}
	
	// rating list holds [value, source]
	public Rating getRating() {
		if (rating == null) {
			return null;
		}
		// The source at index 1 may be a string or a number. An unparsable string returns null,
		// and any other type leaves 0. A list shorter than two throws IndexOutOfBoundsException.
		int source = 0;
		if (rating.get(1) instanceof String) {
			try {
				source = Integer.parseInt(rating.get(1).toString());
			}
			catch (NumberFormatException e) {
				return null;
			}
		}
		else if (rating.get(1) instanceof Number) {
			source = ((Number)rating.get(1)).intValue();
		}
		// The value at index 0 follows the same rules. For example, ["4.5", "2"] gives source 2
		// and rating 4.5, and [4, null] gives source 0 and rating 4.0.
		double rv = 0;
		if (rating.get(0) instanceof String) {
			try {
				rv = Double.parseDouble(rating.get(0).toString());
			}
			catch (NumberFormatException e) {
				return null;
			}
		}
		else if (rating.get(0) instanceof Number) {
			rv = ((Number)rating.get(0)).doubleValue();
		}
		return new Rating(source,rv);
	}
}
