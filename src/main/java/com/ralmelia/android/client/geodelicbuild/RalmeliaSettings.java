package com.ralmelia.android.client.geodelicbuild;

import android.content.Context;

import com.ralmelia.android.client.data.Experience;
import com.ralmelia.android.client.utils.URLSupport;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Properties;

/**
 * Collection of values for the settings
 */
public class RalmeliaSettings {
	/**
	 * Brand IDs are compared against Experience.getIdent(). getBrandName only names RALMELIA and
	 * GREENOPIA.
	 */
	public static final int RALMELIA = 1;
	public static final int TASTE = 3;
	public static final int GREENOPIA = 4;
	
	/**
	 * The singleton instance of the settings
	 */
	private static RalmeliaSettings gSettings;
	
	/***
	 * The flurry API key.
	 */
	private String				fFlurryAPIKey;

	/**
	 * The debug settings that can be applied for this build. A string, parsed by code
	 */
	private String 				fDebugSettings;
	
	/***
	 * The brand to use when starting.
	 */
	private int	   				fBrandID;
	
	/**
	 * The current gender selection for this user. 
	 */
	private int					fGender;
	
	/**
	 * The server to set for this run. 
	 */
	private String				fServer;
	
	/**
	 * The language pack to set for this run - always, regardless of system language, you'll get en too.
	 * The format for this is "xx, yy" where xx and yy are language codes for that locale.
	 */
	private String				fLanguage;
	
	/**
	 * The language without en.
	 */
	private String				fInternalLanguage;
	
	/**
	 * The major build version number (read from the build.info resource)
	 */
	private int					fMajor;
	
	/**
	 * The minor build version number (read from the build.info resource)
	 */
	private int					fMinor;
	
	/**
	 * The build version number (read from the build.info resource)
	 */
	private int					fBuild;
	
	/**
	 * The date of the build
	 */
	private String				fBuildDate;
	
	/**
	 * Constructor, do all settings here.
	 */
	private RalmeliaSettings() {
		/**
		 * The default brand for this project
		 */
		fBrandID = RALMELIA;

		/**
		 * The default gender is "other"
		 */
		fGender = 2;
		
		/**
		 * The server default for the application
		 */
		fServer = "http://server.example";
		
		/**
		 * The Flurry key for the application
		 */
		fFlurryAPIKey = "YOUR_FLURRY_API_KEY";
		
		// Read settings from storage
		loadSettings();
		
		// Parse settings 
		parseSettings();
		
		// Read language settings
		loadLanguages();
		
		// Read version
		loadVersion();
	}
	
	/**
	 * Access to the singleton settings
	 * @return the singleton
	 */
	public static RalmeliaSettings sharedInstance() {
		// Built lazily under the class lock. The first call reads files, so it needs the
		// application object set.
		synchronized (RalmeliaSettings.class) {
			if (gSettings == null) gSettings = new RalmeliaSettings();
			return gSettings;
		}
	}
	
	/**
	 * Determines the languages to query for from the default locale.
	 */
	private void loadLanguages() {
		// get the languages for fetching from the API - always get English and current
		Locale currentLocale = Locale.getDefault();
		// Chinese is split by country: zh_TW gives "zh-Hant", zh_CN gives "zh-Hans", and any other
		// country gives "zh-Hant". French gives fInternalLanguage "fr" and fLanguage "fr, en",
		// while English stays plain "en".
		fLanguage = currentLocale.getLanguage();
		if (fLanguage.equalsIgnoreCase("zh")) {
			if (currentLocale.getCountry().equalsIgnoreCase("TW")) {
				fLanguage = "zh-Hant";
			} else if (currentLocale.getCountry().equalsIgnoreCase("CN")) {
				fLanguage = "zh-Hans";
			} else {
				// default to the trad
				fLanguage = "zh-Hant";
			}
		}
		fInternalLanguage = fLanguage;
		// add English
		if (!fLanguage.equalsIgnoreCase("en")) {
			fLanguage = fLanguage + ", en";
		}
	}
	
	/**
	 * Called to reload the languages info if the language changes without a restart. 
	 */
	public void reloadLanguages() {
		// Only the two language fields are refreshed.
		loadLanguages();
	}
	
	/**
	 * Loads the version information from the properties file.
	 */
	private void loadVersion() {
		// -1 marks "no version", which getMMVersion turns into "0.0.0". fBuildDate then stays
		// null.
		fMajor = -1;
		fMinor = -1;
		fBuild = -1;
		Properties prop = new Properties();
		// With no leading slash, the resource is looked up in this class's package path.
		InputStream istream = RalmeliaSettings.class.getResourceAsStream("build.info");
		if (istream == null) {
			return;
		}
		try {
			prop.load(istream);
			istream.close();
		} catch (IOException e) {
			return;
		}
		// All three keys must be present and numeric. Otherwise NumberFormatException escapes the
		// constructor.
		fMajor = Integer.parseInt(prop.getProperty("version.major"));
		fMinor = Integer.parseInt(prop.getProperty("version.minor"));
		fBuild = Integer.parseInt(prop.getProperty("version.build"));
		fBuildDate = prop.getProperty("version.date");
	}
	
	/***
	 * Get the flurry API key
	 * @return the flurry API key
	 */
	public String getFlurryAPIKey(){
		return fFlurryAPIKey;
	}
	/**
	 * Get the major version
	 * @return the version major number
	 */
	public int getVersionMajor() {
		return fMajor;
	}
	
	/**
	 * Get the minor version
	 * @return the version minor number
	 */
	public int getVersionMinor() {
		return fMinor;
	}

	/**
	 * Get the build version
	 * @return the version build number
	 */
	public int getVersionBuild() {
		return fBuild;
	}
	
	/** 
	 * Get the build date (just as a string)
	 * @return the build date 
	 */
	public String getBuildDate() {
		return fBuildDate;
	}
	
	/**
	 * Returns the version string for display to the user
	 * @return The version string
	 */
	public String getVersion() {
		String version = "Version";
		if (RalmeliaSettings.sharedInstance().getVersionMajor() != -1) {
			int major = RalmeliaSettings.sharedInstance().getVersionMajor();
			int minor = RalmeliaSettings.sharedInstance().getVersionMinor();
			int build = RalmeliaSettings.sharedInstance().getVersionBuild();
			version = "Version " + major + "." + minor + "." + build;
		}
		return version;
	}
	
	/** 
	 * Version string for MM mapping
	 */
	public String getMMVersion() {
		// Gives "0.0.0" without build.info, otherwise for example "2.1.102".
		String version = "0.0.0";
		if (RalmeliaSettings.sharedInstance().getVersionMajor() != -1) {
			int major = RalmeliaSettings.sharedInstance().getVersionMajor();
			int minor = RalmeliaSettings.sharedInstance().getVersionMinor();
			int build = RalmeliaSettings.sharedInstance().getVersionBuild();
			version = major + "." + minor + "." + build;
		}
		return version;
	}
	
	/**
	 * Parse the settings for the options in the options string
	 */
	private void parseSettings() {
		// Settings are single char options followed by all contents up to a 
		// following whitespace. Options are b - brand id, s = server. 
		if (fDebugSettings != null) {
			int len = fDebugSettings.length();
			int i = 0;
			while (i < len) {
				char option = fDebugSettings.charAt(i++);
				// isSpaceChar does not match tab or newline, so those are read as option letters
				// or values.
				if (Character.isSpaceChar(option)) continue;
				// find all the following letters to the next whitespace. 
				StringBuffer setting = new StringBuffer();
				while (i < len) {
					char ch = fDebugSettings.charAt(i++);
					if (Character.isSpaceChar(ch)) break;
					setting.append(ch);
				}
				// handle this option. 
				if (option == 'b') {
					try {
						fBrandID = Integer.parseInt(setting.toString());
					} catch (NumberFormatException e) {
					}
				} else if (option == 's') {
					String server = setting.toString();
					if (-1 == server.indexOf('.')) {
						server = server + ".example";
					}
					if (!server.startsWith("http://")) {
						server = "http://" + server;
					}
					fServer = server;
					URLSupport.setImagePath(fServer + ":8080");
				}
			}
		}
	}

	/**
	 * Loads the settings for the system reading them from a data input stream in the settings file.
	 */
	private void loadSettings() {
		DataInputStream din = null;
		try {
			InputStream ins = RalmeliaApplication.sharedApplication().openFileInput("ralmelia.settings");
			din = new DataInputStream(ins);
			// Layout: int version, UTF brand, int gender, then from version 2 a UTF settings
			// string. Failures are swallowed, keeping whatever was read so far. A missing file
			// leaves fDebugSettings null, which parseSettings treats like "".
			int v = din.readInt();
			// brand is read but we won't use the value
			din.readUTF();
			fGender = din.readInt();
			if (v >= 2) {
				// read the settings 
				fDebugSettings = din.readUTF();
			} else {
				fDebugSettings = "";
			}
		} catch (Exception e) {
		} finally {
			if (din != null) {
				try {
					din.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * Saves the settings to storage. 
	 */
	private void saveSettings() {
		DataOutputStream dout = null;
		try {
			OutputStream ous = RalmeliaApplication.sharedApplication().openFileOutput("ralmelia.settings", Context.MODE_PRIVATE);
			dout = new DataOutputStream(ous);
			// The write order must match loadSettings. Writing version 2 keeps the settings string
			// readable, and the brand slot stays in the format.
			dout.writeInt(2); // version number
			dout.writeUTF(""); // Brand is no longer used, but the format still has it.
			dout.writeInt(fGender);
			// writeUTF(null) throws NullPointerException, so null is stored as "".
			if (fDebugSettings == null) fDebugSettings = "";
			dout.writeUTF(fDebugSettings);
		} catch (IOException e) {
			// ignore save failures
		} finally {
			if (dout != null) {
				try {
					dout.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * Get the current brand ID we query for
	 * @return the fyi brand ID for this run
	 */
	public int getBrandID() {
		return fBrandID;
	}
	
	/**
	 * Get the current language(s) we query for
	 * @return in a string the language(s) we query for
	 */
	public String getLanguage() {
		return fLanguage;
	}
	
	/** 
	 * Get the language on disk.
	 * @return The language (without English ever) for disk storage
	 */
	public String getInternalLanguage() {
		return fInternalLanguage;
	}

	/**
	 * Get the server for this run
	 * @return the URL for the FYI server to use
	 */
	public String getServer() {
		return fServer;
	}
	
	/**
	 * Get the debug settings 
	 * @return string with the settings
	 */
	public String getDebugSettings() {
		return fDebugSettings;
	}
	
	
	/**
	 * Set the debug settings and save them.
	 * @param settings the settings string
	 */
	public void setDebugSettings(String settings) {
		// Only saved. The string is parsed only when the singleton is built, so brand and server
		// keep their values until the next start.
		fDebugSettings = settings;
		saveSettings();
	}
	
	/**
	 * Get the gender for this user
	 * @return the ID
	 */
	public int getGender() {
		return fGender;
	}
	
	/**
	 * Set the default gender for this user. 
	 * @param gender the ID for the gender
	 */
	public void setGender(int gender) {
		fGender = gender;
		// A failed save is ignored, leaving the gender changed only in memory.
		saveSettings();
	}
	
	/**
	 * Return the name of the brand currently in use.
	 * @return the name of the brand
	 */
	public String getBrandName() {
		String brand = "?";
		switch (fBrandID) {
		case RALMELIA:
			brand = "Acme";
			break;
		case GREENOPIA:
			brand = "Evergreen";
			break;
		}
		return brand;
	}

	/**
	 * Resets the server to be the default
	 */
	public void resetServer() {
		// Leaves the image path and the stored settings alone, so an 's' option applies again on
		// the next start.
		fServer = "http://server.example";
	}
	
	/**
	 * Determines if an experience is the experience of the current brand
	 */
	public boolean isBrandExperience(Experience experience) {
		return experience.getIdent() == getBrandID();
	}

}
