/*
 * Holds per-language tables of category labels and operating areas, which subclasses fill through
 * the load methods. Lookups fall back to the "" language key when a language has no entries.
 * Category short names come from a shortnames properties resource for the language, falling back
 * to the default shortnames.prop, and each language's properties are cached after the first read.
 * loadImage decodes a bundled resource into a bitmap and seeds the ImageQueue under a URL.
 */
package com.ralmelia.android.client.startup;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ralmelia.android.client.application.ImageQueue;
import com.ralmelia.android.client.data.CategoryLabel;
import com.ralmelia.android.client.data.OperatingArea;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

public abstract class AbstractInit {
	/** The category labels the app supports for various languages. */
	protected HashMap<String, ArrayList<CategoryLabel>> categories = new HashMap<String, ArrayList<CategoryLabel>>();
	/** The operating areas the app supports for various languages. */
	protected HashMap<String, ArrayList<OperatingArea>> operatingAreas = new HashMap<String, ArrayList<OperatingArea>>();
	
	/**
	 * Caches the Properties per language, including an empty set when no file was found, so each
	 * language reads a resource at most once.
	 */
	private HashMap<String,Properties> langProperties = new HashMap<String, Properties>();
	
	protected AbstractInit() {
	}
	
	private Properties getPropertiesForLanguage(String language) {
		Properties p = langProperties.get(language);
		if (p != null) {
			return p;
		}
		// Test for a properties file with the given language.
		InputStream strm = AbstractInit.class.getResourceAsStream("shortnames_" + language.toUpperCase() + ".prop");
		if (strm == null) {
			strm = AbstractInit.class.getResourceAsStream("shortnames.prop");
		}
		p = new Properties();
		if (strm != null) {
			try {
				p.load(strm);		// reads ISO-8859-1
				strm.close();
			}
			catch (IOException ex) {
				// not much we can do here
			}
		}
		langProperties.put(language, p);
		return p;
	}
	
	/**
	 * The list for the language, or else the "" list, must have been loaded first. Short names are
	 * written into the shared CategoryLabel objects, so a later call for another language that
	 * falls back to the same list overwrites them.
	 */
	public ArrayList<CategoryLabel> getCategoriesForLanguage(String language) {
		ArrayList<CategoryLabel> cats = categories.get(language);
		if (cats == null) cats = categories.get("");
		
		Properties p = getPropertiesForLanguage(language);
		// Cycle through the CategoryLabels and assign the "short names"
		for (CategoryLabel cat : cats) {
			// A label with type 2 and ident 15 looks up key "2_15"; when the key is missing, its
			// full name is used.
			String key = cat.getType() + "_" + cat.getIdent();
			String shortName = p.getProperty(key, cat.getName());
			cat.setShortName(shortName);
		}
		return cats;
	}
	
	public ArrayList<OperatingArea> getOperatingAreasForLanguage(String language) {
		ArrayList<OperatingArea> areas = this.operatingAreas.get(language);
		if (areas == null) areas = this.operatingAreas.get("");
		return areas;
	}
	
	protected void loadCategoryLabel(String lang, CategoryLabel cat) {
		ArrayList<CategoryLabel> cats = categories.get(lang);
		if (cats == null) {
			cats = new ArrayList<CategoryLabel>();
			categories.put(lang, cats);
		}
		cats.add(cat);
	}

	protected void loadOperatingArea(String lang, OperatingArea oa) {
		ArrayList<OperatingArea> areas = operatingAreas.get(lang);
		if (areas == null) {
			areas = new ArrayList<OperatingArea>();
			operatingAreas.put(lang, areas);
		}
		areas.add(oa);
	}

	/**
	 * Fills the image cache with images that come from our project resources
	 */
    protected void loadImage(String url, String resource) {
    	try {
    		byte[] buffer = new byte[256];
    		InputStream strm = AbstractInit.class.getResourceAsStream(resource);
    		final ByteArrayOutputStream output = new ByteArrayOutputStream();
    		int r;
    		// Reads in 256-byte chunks until read returns -1 at end of stream, then decodes the
    		// whole buffer at once and stores the bitmap under the given url.
    		while ( (r = strm.read(buffer)) > 0 ) {
    			output.write(buffer, 0, r);
    		}
    		strm.close();
    		
    		byte[] iconBuffer = output.toByteArray();
    		final Bitmap bmap = BitmapFactory.decodeByteArray(iconBuffer, 0, iconBuffer.length);
    		ImageQueue.sharedQueue().addImage(url, bmap);
    	}
    	catch (IOException ex) {
    	}
	}

}
