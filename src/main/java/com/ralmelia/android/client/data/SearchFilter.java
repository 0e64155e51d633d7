/*
 * Describes one search query as a combination of category labels, free text, an interests flag, a
 * point-of-interest id and a brand name. Each static factory sets one of these parts, and setters
 * can combine them later. getFilterName joins the set parts into a display label, which toString
 * returns. Equality and hashing cover all five fields, so filters can serve as map keys or be
 * checked for duplicates.
 */
package com.ralmelia.android.client.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SearchFilter implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	private List<CategoryLabel> fCatLabels;
	private String fSearch;
	private boolean fInterests;
	private int fPOI;
	private String fBrandName;
	
	/**
	 * Private, so instances come from the factories or the POI constructor, with every field
	 * starting null, false or zero.
	 */
	private SearchFilter() {
	}
	 
	public static SearchFilter initWithCategoryLabel(CategoryLabel c) {
		SearchFilter s = new SearchFilter();
		
		// The list is mutable and handed out by getCatLabels, so further labels can be added after
		// creation.
		s.fCatLabels = new ArrayList<CategoryLabel>();
		s.fCatLabels.add(c);
		
		return s;
	}
	
	public static SearchFilter initWithInterests() {
		SearchFilter s = new SearchFilter();
		
		s.fInterests = true;
		
		return s;
	}
	
	public static SearchFilter initWithSearchString(String search) {
		SearchFilter s = new SearchFilter();
		
		s.fSearch = search;
		
		return s;
	}
	
	public static SearchFilter initWithPOI(int poi) {
		SearchFilter s = new SearchFilter();
		
		s.fPOI = poi;
		
		return s;
	}
	
	public static SearchFilter initWithBrandedModeWithBrandName(String brandName) {
		SearchFilter s = new SearchFilter();
		
		s.fBrandName = brandName;
		
		return s;
	}
	
	/**
	 * A POI of zero cannot be told apart from no POI, because getFilterName treats 0 as unset.
	 */
	public SearchFilter(int POI){
		fPOI = POI; 
	}

	public List<CategoryLabel> getCatLabels() {
		return fCatLabels;
	}

	public void setCatLabels(List<CategoryLabel> catLabels) {
		this.fCatLabels = catLabels;
	}

	public String getSearch() {
		return fSearch;
	}

	public void setSearch(String search) {
		this.fSearch = search;
	}

	public boolean getInterests() {
		return fInterests;
	}

	public void setInterests(boolean interests) {
		this.fInterests = interests;
	}

	public int getPOI() {
		return fPOI;
	}

	public void setPOI(int poi) {
		this.fPOI = poi;
	}
	
	public String getFilterName(){
		// Only a filter with no labels, text, interests or POI shows its brand name, and that name
		// may be null. For example, initWithBrandedModeWithBrandName("X") gives "X", while a
		// filter with nothing set gives null rather than "Empty Search".
		if ((fCatLabels == null) && (fSearch == null) && (!fInterests) && (fPOI == 0))	return fBrandName;		
		// Parts are joined with " & " in a fixed order: labels, text, "Recommended" for a POI,
		// then "Interests". For example, labels A and B plus the search "pizza" give "A & B &
		// pizza".
		StringBuffer sbuffer = new StringBuffer();
		if (fCatLabels != null){
			int count = fCatLabels.size();
			for (int i = 0; i < count; i++){
				CategoryLabel clabel = fCatLabels.get(i);
				if (i > 0) sbuffer.append(" & ");
				sbuffer.append(clabel.getName());
			}
		}
		if (fSearch != null){
			if (sbuffer.length() > 0) sbuffer.append(" & ");
			sbuffer.append(fSearch);
		}
		if (fPOI != 0){
			if (sbuffer.length() > 0) sbuffer.append(" & ");
			sbuffer.append("Recommended");
		}
		if (fInterests){
			if (sbuffer.length() > 0) sbuffer.append(" & ");
			sbuffer.append("Interests");
		}
		// Reached when the only parts set are an empty label list or an empty search string.
		if (sbuffer.length() == 0) sbuffer.append("Empty Search");

		return sbuffer.toString();
	}
	
    @Override
    public String toString()
    {
        return getFilterName();
    }

	public String getBrandName() {
		return fBrandName;
	}
    
	@Override
	public int hashCode(){
	   final int prime = 31;
	   int result = 1;
	   // The fields hashed here are the same ones equals compares, so equal filters get equal
	   // hashes. Hashing the list relies on CategoryLabel.hashCode.
	   result = prime * result + ((fBrandName == null) ? 0 : fBrandName.hashCode());
	   result = prime * result + ((fCatLabels == null) ? 0 : fCatLabels.hashCode());
	   result = prime * result + (fInterests ? 1231 : 1237);
	   result = prime * result + fPOI;
	   result = prime * result + ((fSearch == null) ? 0 : fSearch.hashCode());
	   return result;
	}
	
	@Override
	public boolean equals(Object obj){
	   if (this == obj)
		   return true;
	   if (obj == null)
		   return false;
	   if (getClass() != obj.getClass())
		   return false;
	   SearchFilter other = (SearchFilter) obj;
	   if (fBrandName == null) {
		   if (other.fBrandName != null)
			   return false;
	   } else if (!fBrandName.equals(other.fBrandName))
		   return false;
	   if (fCatLabels == null) {
		   if (other.fCatLabels != null)
			   return false;
	   } else if (!fCatLabels.equals(other.fCatLabels))
		   return false;
	   if (fInterests != other.fInterests)
		   return false;
	   if (fPOI != other.fPOI)
		   return false;
	   if (fSearch == null) {
		   if (other.fSearch != null)
			   return false;
	   } else if (!fSearch.equals(other.fSearch))
		   return false;
	   return true;
	}}
