/*
 * Holds application-wide settings: server address, brand id, user gender, language preferences and
 * build version. The lazily created singleton loads them in this order: it reads a private
 * settings file, applies any debug command string stored there, derives language codes from the
 * default locale, and reads version numbers from a bundled build.info resource. Changing the
 * gender or the debug string rewrites the file at once.
 */
package com.ralmelia.android.client.fillin;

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

public class RalmeliaSettings {
	
	public static final int RALMELIA = 1;
	public static final int TASTE = 3;
	public static final int GREENOPIA = 4;
	
	private static RalmeliaSettings gSettings = null;
	
	private String fLanguage;
	private String fInternalLanguage;
	/**
	 * This is the default server. An 's' debug command changes it and resetServer restores it.
	 */
	private String fServer = "http://web.service.example";
	private String fFlurryAPIKey = "flurrykeyfillin";
	
	private String fDebugSettings;
	/**
	 * This default stays when the settings file is missing or cannot be read.
	 */
	private int fGender = 2;
	
	private int fBrandID = 1;
	
	private int fMajor, fMinor, fBuild;
	private String fBuildDate;
	
	private RalmeliaSettings(){
		// The order matters: parseSettings needs the debug string that loadSettings reads, so
		// swapping the two calls would ignore stored overrides.
		loadSettings();
		parseSettings();
		loadLanguages();
		loadVersion();
	}
	
	/**
	 * Lazy singleton guarded by the class lock. The first call reads files through
	 * RalmeliaApplication.
	 */
	public static RalmeliaSettings sharedInstance(){
		synchronized (RalmeliaSettings.class){
			if (gSettings == null) gSettings = new RalmeliaSettings();
			return gSettings;
		}
	}
	
	private void loadLanguages(){
		Locale l = Locale.getDefault();
		fLanguage = l.getLanguage();
		// Chinese is mapped to a script subtag: mainland China gets Simplified, while Taiwan and
		// every other country get Traditional.
		if (fLanguage.equalsIgnoreCase("zh")){
			if (l.getCountry().equalsIgnoreCase("TW")) fLanguage = "zh-Hant";
			else if (l.getCountry().equalsIgnoreCase("CN")) fLanguage = "zh-Hans";
			else fLanguage = "zh-Hant";
		}
		fInternalLanguage = fLanguage;
		// The internal code stays bare, while the public one adds English as a fallback. For
		// example, a French locale gives "fr" and "fr, en", and English gives "en" for both.
		if (!fLanguage.equalsIgnoreCase("en")) fLanguage += ", en";
	}
	
	public void reloadLanguages(){
		loadLanguages();
	}
	
	private void loadVersion(){
		// -1 marks an unknown version, which getVersion and getMMVersion check. It stays when
		// build.info is missing or cannot be read.
		fMajor = fMinor = fBuild = -1;
		Properties prop = new Properties();
		InputStream is = RalmeliaSettings.class.getResourceAsStream("build.info");
		if (is != null){
			try {
				prop.load(is);
				is.close();
			}
			catch (IOException e){
				return;
			}
			fMajor = Integer.parseInt(prop.getProperty("version.major"));
			fMinor = Integer.parseInt(prop.getProperty("version.minor"));
			fBuild = Integer.parseInt(prop.getProperty("version.build"));
			fBuildDate = prop.getProperty("version.date");
		}
	}
	
	public String getFlurryAPIKey(){
		return fFlurryAPIKey;
	}
	
	public int getVersionMajor(){ return fMajor; }
	public int getVersionMinor(){ return fMinor; }
	public int getVersionBuild(){ return fBuild; }
	
	public String getBuildDate(){ return fBuildDate; }
	
	public String getVersion(){
		String s = "Version ";
		// With major 2, minor 1 and build 30 this gives "Version 2.1.30". Without version info it
		// gives just "Version ".
		if (RalmeliaSettings.sharedInstance().getVersionMajor() != -1){
			int major = RalmeliaSettings.sharedInstance().getVersionMajor();
			int minor = RalmeliaSettings.sharedInstance().getVersionMinor();
			int build = RalmeliaSettings.sharedInstance().getVersionBuild();
			s += major + "." + minor + "." + build;
		}
		return s;
	}
	
	public String getMMVersion(){
		String s = "";
		if (RalmeliaSettings.sharedInstance().getVersionMajor() != -1){
			int major = RalmeliaSettings.sharedInstance().getVersionMajor();
			int minor = RalmeliaSettings.sharedInstance().getVersionMinor();
			int build = RalmeliaSettings.sharedInstance().getVersionBuild();
			s += major + "." + minor + "." + build;
		} else s = "0.0.0";
		return s;
	}
	
	private void parseSettings(){
		if (fDebugSettings == null) return;
		int len = fDebugSettings.length();
		StringBuffer str = new StringBuffer();
		for (int i = 0; i < len; ){
			char c = fDebugSettings.charAt(i++);
			if (Character.isSpaceChar(c)) continue;
			char op = c;
			str.setLength(0);
			for (int j = i; j < len; j++){
				c = fDebugSettings.charAt(j);
				if (Character.isSpaceChar(c)) break;
				str.append(c);
				// i moves only past consumed characters, so the next outer pass starts at the
				// space that ended this argument.
				i = j + 1;
			}
			if (op == 'b'){
				try {
					fBrandID = Integer.parseInt(str.toString());
				}
				catch (NumberFormatException e){
				}
			} 
			else if (op == 's'){
				String server = str.toString();
				// A bare host name gets the default domain, and the image path is pointed at the
				// same server on port 8080.
				if (-1 == server.indexOf('.')) server += ".service.example";
				if (!server.startsWith("http://")) server = "http://" + server;
				fServer = server;
				URLSupport.setImagePath(fServer + ":8080");
			}
		}
	}
	
	private void loadSettings(){
		InputStream is = null;
		DataInputStream dis = null;
		try {
			is = RalmeliaApplication.sharedApplication().openFileInput("ralmelia.settings");
			dis = new DataInputStream(is);
			// File layout: a version int, a string that is read and discarded, the gender int, and
			// then the debug string only when the version is 2 or more. Any exception, including a
			// missing file, keeps the defaults.
			int v = dis.readInt();
			dis.readUTF();
			fGender = dis.readInt();
			if (v >= 2) fDebugSettings = dis.readUTF();
			else fDebugSettings = "";
		}
		catch (Exception e){
		}
		finally {
			if (dis != null) try { dis.close(); } catch (IOException e){}
		}
	}
	
	private void saveSettings(){
		OutputStream os = null;
		DataOutputStream dos = null;
		try {
			os = RalmeliaApplication.sharedApplication().openFileOutput("ralmelia.settings", Context.MODE_PRIVATE);
			dos = new DataOutputStream(os);
			// Always writes version 2, matching the layout loadSettings reads. A write failure is
			// silently dropped.
			int v = 2;
			dos.writeInt(v);
			dos.writeUTF("");
			dos.writeInt(fGender);
			if (fDebugSettings == null) fDebugSettings = "";
			dos.writeUTF(fDebugSettings);
		}
		catch (IOException e){
		}
		finally {
			if (dos != null) try { dos.close(); } catch (IOException e){}
		}
	}
	
	public int getBrandID(){ return fBrandID; }
	public String getLanguage(){ return fLanguage; }
	public String getInternalLanguage(){ return fInternalLanguage; }
	public String getServer(){ return fServer; }
	public String getDebugSettings(){ return fDebugSettings; }
	/**
	 * Each setter rewrites the whole file at once, saving the current gender and debug string
	 * together.
	 */
	public void setDebugSettings(String str){ fDebugSettings = str; saveSettings(); }
	public int getGender(){ return fGender; }
	public void setGender(int gender){ fGender = gender; saveSettings(); }
	
	/**
	 * Only brand ids 1 and 4 have names. TASTE and any other id give "?".
	 */
	public String getBrandName(){
		switch (fBrandID){
		case RALMELIA: return "Sherpa";
		case GREENOPIA: return "Greenopia";
		default: return "?";
		}
	}
	
	public void resetServer(){
		fServer = "http://web.service.example";
	}
	
	public boolean isBrandExperience(Experience e){
		// Compares the experience's id with the brand id, so e must not be null.
		return (e.getIdent() == getBrandID());
	}
}
