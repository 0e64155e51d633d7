/*
 * Pairs a PointOfInterest with a distance so that a list of POIs can be sorted by that distance,
 * with compareTo ordering them ascending.
 */
package com.ralmelia.android.client.data;

public class POISortRecord implements Comparable<POISortRecord> {

	private double fDist;
	private PointOfInterest fPOI;
	
	public POISortRecord(double dist,PointOfInterest poi) {
		fDist = dist;
		fPOI = poi;
	}
	
	/**
	 * NaN is neither less nor greater than any value here, so it compares equal to every record.
	 */
	@Override
	public int compareTo(POISortRecord another) {
		if (fDist < another.fDist)return -1;
		if (fDist > another.fDist)return 1;
		return 0;
	}

	/**
	 * Equality and hashing use only the distance, so records for different POIs at the same
	 * distance are equal.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(fDist);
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
		POISortRecord other = (POISortRecord) obj;
		if (Double.doubleToLongBits(fDist) != Double.doubleToLongBits(other.fDist))
			return false;
		return true;
	}

	public PointOfInterest getPOI() {
		return fPOI;
	}
	
	public double getDistance() {
		return fDist;
	}
}
