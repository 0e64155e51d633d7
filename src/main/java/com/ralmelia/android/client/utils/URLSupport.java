/*
 * Turns relative paths into absolute server or image-server URLs, optionally appending account and
 * location query parameters read from the settings and model singletons.
 */
package com.ralmelia.android.client.utils;

import com.ralmelia.android.client.application.LocManager;
import com.ralmelia.android.client.geodelicbuild.AccountInformation;
import com.ralmelia.android.client.geodelicbuild.RalmeliaModel;
import com.ralmelia.android.client.geodelicbuild.RalmeliaSettings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class URLSupport {
	public static String	gImagePath	=	"http://imageserver.example:8080";

	public static String expandURL(String path,boolean appendAcct,boolean addLocation) {
		// A path that already contains a scheme separator is returned untouched, with no
		// parameters added.
		if ( !path.contains("://") ) {
			String server	=	RalmeliaSettings.sharedInstance().getServer();

			path			=	server+path;

			boolean	started	=	false;

			if ( appendAcct ) {
				started		=	true;
				AccountInformation	acctInfo	=	AccountInformation.getInstance();

				path		=	path+"?user_guid="+acctInfo.getUniqueID();
			}

			if ( addLocation ) {
				// If UTF-8 encoding fails, the parameters appended before the failure are kept and
				// the rest are skipped.
				try {
					// The separator depends on whether user_guid came first; for example, "/a"
					// with both flags becomes server + "/a?user_guid=ID&platform_id=2", followed
					// by the other parameters.
					path	=	path+(started? '&' : '?')+"platform_id=2";

					String	gpsdata	=	gpsData();
					if ( gpsdata != null ) {
						path	=	path+"&gpsdata="+URLEncoder.encode(gpsdata, "UTF-8");
					}

					path	=	path+"&brand_id="+Integer.toString(RalmeliaSettings.sharedInstance().getBrandID());

					String	debugData	=	RalmeliaSettings.sharedInstance().getDebugSettings();
					if ( debugData != null && debugData.length()>0 ) {
						path	=	path+"&debug="+URLEncoder.encode(debugData, "UTF-8");
					}

					path	=	path+"&experience_id="+Integer.toString(RalmeliaModel.sharedInstance().getExperienceID());

					LocManager			lm	=	RalmeliaModel.sharedInstance().locationManager();
					if ( lm != null && lm.isGotoSet() ) {
						path	=	path+"&lat="+lm.getGotoLatitude()+"&lng="+lm.getGotoLongitude();
					}
				} catch (UnsupportedEncodingException e) {
				}
			}
		}

		return path;
	}

	private static String gpsData() {
		return RalmeliaModel.sharedInstance().locationManager()==null? null : RalmeliaModel.sharedInstance().locationManager().jsonLocation();
	}

	public static String expandImageURL(String url) {
		if ( url.contains("://") ) {
			return url;

		} else {
			String	result	=	gImagePath;
			// A null image path falls back to the main server.
			if ( result==null ) {
				result	=	RalmeliaSettings.sharedInstance().getServer();
			}

			// This puts exactly one slash between the base and a relative path, so "img/a.png"
			// becomes base + "/img/a.png".
			if ( !url.startsWith("/") ) {
				result	=	result+"/";
			}
			return result+url;
		}
	}

	public static void setImagePath(String value) {
		gImagePath	=	value;
	}

}
