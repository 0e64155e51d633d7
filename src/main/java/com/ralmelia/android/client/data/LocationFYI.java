/*
 * Holds one location notice built from explicit values, which mark it as info, or from a parsed
 * JSON map, which does not. weight and time fall back to defaults when the map lacks them. The
 * timestamp starts at 0 and is only set afterwards through setTimestamp.
 */
package com.ralmelia.android.client.data;

import java.util.HashMap;

public class LocationFYI {

	private long timestamp;
	private long ident;
	private String url;
	private String title;
	private String text;
	private String img_url;
	private boolean info;
	private double weight;
	private double time;
	
		
	/**
	 * The int id is widened to long; info is set true only here.
	 */
	public LocationFYI(int i, String u, String t, String tx, String iu, double w, double tm){
		ident = i;
		url = u;
		title = t;
		text = tx;
		img_url = iu;
		info = true;
		weight = w;
		time = tm;
	}
	
	public LocationFYI(HashMap map){
		// The id is read as an int before widening, so values outside int range lose their high
		// bits.
		ident = ((Number) map.get("id")).intValue();
		url = (String) map.get("url");
		title = (String) map.get("title");
		text = (String) map.get("text");
		img_url = (String) map.get("img_url");

		// A missing or non-numeric weight throws inside the try and is replaced by 10.0; time
		// falls back to 7.0 the same way.
		try {
			weight = ((Number) map.get("weight")).doubleValue();
		}
		catch (Exception e) {
			weight = 10.0;
		}
		
		try {
			time = ((Number) map.get("time")).doubleValue();
		}
		catch (Exception e) {
			time = 7.0;
		}
		
		info = false;

	}
		
	public long getTimestamp() {
		return timestamp;
	}
	
	public void setTimestamp(long t) {
		timestamp = t;
	}
	
	public long getIdent() {
		return ident;
	}
	
	public String getUrl() {
		return url;
	}

	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}
	
	public String getImg_url() {
		return img_url;
	}

	public boolean getInfo() {
		return info;
	}
	
	public double getWeight() {
		return weight;
	}
	
	public double getTime() {
		return time;
	}
	
}
