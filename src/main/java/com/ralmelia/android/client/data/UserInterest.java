/*
 * Holds one user interest as a type string, an integer id and a numeric weight, built directly or
 * from a three-element list in that order.
 */
package com.ralmelia.android.client.data;

import java.util.List;

public class UserInterest {
	
	private static final long serialVersionUID = 1L;

	private String type;
	private int ident;
	private double weight;
	
	public UserInterest(){}

	
	/**
	 * Elements 1 and 2 may be any Number, and the id is narrowed to int. A list with fewer than
	 * three elements fails on get.
	 */
	public UserInterest(List jobject){
		type   = (String) jobject.get(0);
		ident  = ((Number) jobject.get(1)).intValue();
		weight = ((Number) jobject.get(2)).doubleValue();
	}
	
	public UserInterest(String t, int i, double w){
		type = t;
		ident = i;
		weight = w;
	}
	
	public String getType() {
		return type;
	}
	
	public int getIdent() {
		return ident;
	}
	
	public double getWeight() {
		return weight;
	}

}
