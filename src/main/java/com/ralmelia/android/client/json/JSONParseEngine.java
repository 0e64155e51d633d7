package com.ralmelia.android.client.json;

import com.ralmelia.android.client.utils.FileSupport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Reads a whole stream of JSON into plain Java values: objects as HashMap, arrays as ArrayList,
 * whole numbers as Integer, other numbers as Double, true and false as Boolean, strings as String
 * and null as null.
 */
public class JSONParseEngine {
	private InputStream	fInput;

	public JSONParseEngine(InputStream in) {
		fInput	=	in;
	}

	/**
	 * @return the value the stream holds
	 * @throws IOException if the stream can't be read or is not JSON
	 */
	public Object parse() throws IOException {
		ByteArrayOutputStream	baos	=	new ByteArrayOutputStream();
		FileSupport.copyFileStream(fInput, baos);
		try {
			JSONTokener	tokener	=	new JSONTokener(baos.toString("UTF-8"));
			Object		value	=	tokener.nextValue();
			if ( tokener.more() ) {
				throw new IOException("Unexpected text after the JSON value");
			}
			return convert(value);
		} catch (JSONException e) {
			throw new IOException("Bad JSON: "+e.getMessage(), e);
		}
	}

	private static Object convert(Object value) throws JSONException {
		if ( value instanceof JSONObject ) {
			JSONObject				obj		=	(JSONObject)value;
			HashMap<String,Object>	map		=	new HashMap<String,Object>();
			Iterator<String>		keys	=	obj.keys();
			while ( keys.hasNext() ) {
				String	key	=	keys.next();
				map.put(key, convert(obj.get(key)));
			}
			return map;
		} else if ( value instanceof JSONArray ) {
			JSONArray			arr		=	(JSONArray)value;
			ArrayList<Object>	list	=	new ArrayList<Object>(arr.length());
			for ( int i = 0; i < arr.length(); i++ ) {
				list.add(convert(arr.get(i)));
			}
			return list;
		} else if ( value == JSONObject.NULL ) {
			return null;
		} else if ( value instanceof Number ) {
			Number	n	=	(Number)value;
			if ( (n instanceof Integer) || ((n instanceof Long) && n.longValue() == n.intValue()) ) {
				return Integer.valueOf(n.intValue());
			}
			return Double.valueOf(n.doubleValue());
		} else if ( value instanceof String || value instanceof Boolean ) {
			return value;
		}
		throw new JSONException("Unexpected JSON value "+value);
	}
}
