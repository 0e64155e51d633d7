/*
 * Immutable value object for one affinity: the constructor sets group, id, name, image URL, color
 * and weight once, and the getters only read them back. toString returns just the name, so string
 * conversion of an Affinity shows its name and nothing else.
 */
package com.ralmelia.android.client.data;

public class Affinity {
    private int fAffinityGroup;
	private int fAffinityID;
	private String fAffinityName;
	private String fAffinityImgUrl;
	private int fAffinityColor;
	private int fAffinityWeight;

	public Affinity(int group, int id, String name, String imgUrl, int color, int weight) {
	    fAffinityGroup = group;
		fAffinityID = id;
		fAffinityName = name;
		fAffinityImgUrl = imgUrl;
		fAffinityColor = color;
		fAffinityWeight = weight;
	}
	
	public int getAffinityWeight(){
		return fAffinityWeight;
	}
	
	public int getAffinityGroup() {
	    return fAffinityGroup;
	}
	
	public int getAffinityID(){
		return fAffinityID;
	}
	
	public String getAffinityName(){
		return fAffinityName;	
	}
	
	public int getAffinityColor(){
		return fAffinityColor;
	}
	
	public String getAffinityImgUrl(){
		return fAffinityImgUrl;
	}
	
	@Override
	public String toString()
	{
	    return fAffinityName;
	}
	
	/**
	 * Group codes; the constructor stores any int as the group without checking it against these.
	 */
	public static final int CATEGORY = 1;
    public static final int CHAIN = 2;
}
