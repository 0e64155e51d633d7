/*
 * Describes one state of a search bar by an integer id, a category flag and a display label.
 * Equality and hashing use only the id and the flag, so two states that differ only in label
 * compare equal.
 */
package com.ralmelia.android.client.data;

public class SearchBarState {
	
	public static final int BRANDFILTER = 0;
	public static final int SEARCHBUTTON = 1;
	
	private int fIdent;
	private boolean fCategory;
	private String fLabel;
	
	public SearchBarState(int ident,boolean category,String label){
		fIdent = ident;
		fCategory = category;
		fLabel = label;
	}

	public int getIdent() {
		return fIdent;
	}

	public boolean isCategory() {
		return fCategory;
	}

	public String getLabel() {
		return fLabel;
	}
	
    @Override
    public int hashCode()
    { 
    	final int prime = 31;
    	int result = 1;
    	// 1231 and 1237 are the primes that Boolean.hashCode uses for true and false.
    	result = prime * result + ((fCategory) ?  1231 : 1237);
    	result = prime * result + fIdent;
    	return result;
    }     

    @Override
    public boolean equals(Object obj)
    { 
    	if (this == obj)
    		return true;
    	if (obj == null)
    		return false;
    	if (getClass() != obj.getClass())
    		return false;
    	SearchBarState other = (SearchBarState) obj;
    	if (fCategory != other.fCategory)
    		return false;
    	if (fIdent != other.fIdent)
    		return false;
    	return true;
    }

}
