/*
 * Formats distances given in feet for display, and estimates the distance between two
 * latitude/longitude points.
 */
package com.ralmelia.android.client.utils;

public class Utilities {
	private final static double EARTHRADIUS =6367442;
	
	public static String	distanceToString(double ft) {
		String	result;
		
		if ( ft<1000 ) {
			result	=	(int)ft+" ft";
			
		} else {
			// Below 10 miles, one truncated decimal is shown: 7920 ft is "1.5 mi" and 5280 ft is
			// "1 mi". From 10 miles on, only whole miles are shown, so 60000 ft is "11 mi".
			double	miles	=	ft/5280;
			
			if ( miles<10 ) {
				int		miBase	=	(int)Math.floor(miles);
				int	miTenths	=	(int)Math.floor(miles*10) - 10*miBase;
				
				if ( miTenths==0 ) {
					result	=	miBase+" mi";
				} else {
					result	=	miBase+"."+miTenths+" mi";
				}
			
			} else {
				result	=	(int)miles+" mi";
			}
		}
		
		return result;
	}
	
    // flat-earth approximation; east-west distance shrinks with the cosine of the latitude
    public static double distance(double lata,double lona,double latb,double lonb) {
		// One degree of latitude difference gives about 111,133 in the units of EARTHRADIUS.
		double am=Math.abs(lata-latb)*(Math.PI/180.0)*EARTHRADIUS;
		double om=Math.abs(lona-lonb)*(Math.PI/180.0)*EARTHRADIUS*Math.cos(lata*Math.PI/180.0);
		return Math.sqrt(am*am+om*om);
	}
	
}
