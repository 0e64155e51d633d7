/*
 * Holds an icon sent by the server: a numeric id, a name, a bitmap and a color. It is built either
 * directly or from a parsed map whose "img" and "color" strings ParseSupport converts. It
 * serializes itself by hand so that the Bitmap is written through FileSupport instead of by
 * default field serialization.
 */
package com.ralmelia.android.client.data;

import android.graphics.Bitmap;

import com.ralmelia.android.client.utils.FileSupport;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;

public class ResponseIcon implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private int fIdent;
	private String fName;
	private Bitmap fImage;
	private int fColor;
	
	private void writeObject(ObjectOutputStream out) throws IOException {
		// The version long is written first so readObject can check it, and readObject must read
		// the fields back in this exact order: id, name, color, then bitmap.
		out.writeLong(serialVersionUID);
		out.writeInt(fIdent);
		out.writeUTF(fName);
		out.writeInt(fColor);
		FileSupport.writeBitmap(out, fImage);
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		long version = in.readLong();
		// A stream written under a different serialVersionUID is rejected with
		// ClassNotFoundException instead of being read with a mismatched layout.
		if (version != serialVersionUID) {
			throw new ClassNotFoundException("Illegal version");
		}
		fIdent = in.readInt();
		fName = in.readUTF();
		fColor = in.readInt();
		fImage = FileSupport.readBitmap(in);
	}
	
	public ResponseIcon(){}
	
	public ResponseIcon(int ident,String name,Bitmap image,int color){
		fIdent = ident;
		fName = name;
		fImage = image;
		fColor = color;
	}

	@SuppressWarnings("unchecked")
	public ResponseIcon(Map jobject) {
		
		// The id may arrive as any Number and is narrowed, so a value parsed as a long or double
		// is truncated to int.
		fIdent = ((Number) jobject.get("id")).intValue();
		fName  = (String) jobject.get("name");
		fImage = ParseSupport.convertStringToImage((String) jobject.get("img"));
		fColor = ParseSupport.convertStringToColor((String) jobject.get("color"));
	}
	
	public int getIdent() {
		return fIdent;
	}

	public String getName() {
		return fName;
	}

	public Bitmap getImage() {
		return fImage;
	}

	public int getColor() {
		return fColor;
	}
}
