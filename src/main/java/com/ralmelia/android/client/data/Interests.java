/*
 * Serializable tree of interests, each with an id, name, type, a decoded Bitmap image and child
 * Interests of the same class. A node is built from a parsed JSON map, recursing into its
 * interests array, or from explicit values. Custom serialization writes a version number and the
 * fields in a fixed order, handing the bitmap to FileSupport.
 */
package com.ralmelia.android.client.data;

import android.graphics.Bitmap;

import com.ralmelia.android.client.utils.FileSupport;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Interests implements Serializable {
    private static final long serialVersionUID = 1L;
    	private int fIdent;
    	private String fName;
    	private String fType;
    	private ArrayList<Interests> fInterests;
    	private Bitmap fImage;

    	/**
    	 * Order must match readObject. Name and type go through writeUTF, which throws on null.
    	 */
    	private void writeObject(ObjectOutputStream out) throws IOException {
    		out.writeLong(serialVersionUID);
    		out.writeInt(fIdent);
    		out.writeUTF(fName);
    		out.writeUTF(fType);
    		out.writeObject(fInterests);
    		FileSupport.writeBitmap(out, fImage);
    	}

    	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    		// Rejects any stream whose leading long is not 1.
    		long verID = in.readLong();
    		if (verID != serialVersionUID)
    			throw new ClassNotFoundException("Illegal version");
    		fIdent = in.readInt();
    		fName = in.readUTF();
    		fType = in.readUTF();
    		fInterests = (ArrayList<Interests>) in.readObject();
    		fImage = FileSupport.readBitmap(in);
    	}
		public Interests() {}
		/**
		 * Children are built first, one recursive call per element, and a missing interests key
		 * leaves an empty list. The id must be a number. img is a hex string decoded to a Bitmap;
		 * a missing one leaves the image null.
		 */
		public Interests(Map jsonObject){
		 	List array = (List) jsonObject.get("interests");
			int len;
			fInterests = new ArrayList<Interests>();
			if (array != null){
				len = array.size();
				for (int i = 0; i < len; i++)
					fInterests.add(new Interests((Map) array.get(i)));
				}
			fIdent = ((Number) jsonObject.get("id")).intValue();
			fType = (String) jsonObject.get("type");
			fName = (String) jsonObject.get("name");
			fImage = ParseSupport.convertStringToImage((String) jsonObject.get("img"));
			}
	
		public Interests(int ident, String name, String type,
				ArrayList<Interests> interests, Bitmap image) {
			fIdent = ident;
			fName = name;
			fType = type;
			fInterests = interests;
			fImage = image;
		}
		public int getIdent() {
			return fIdent;
		}
		public String getName() {
			return fName;
		}
		public String getType() {
			return fType;
		}
		public ArrayList<Interests> getInterests() {
			return fInterests;
		}
		public Bitmap getImage() {
			return fImage;
		}

}
