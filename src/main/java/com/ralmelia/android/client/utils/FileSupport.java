/*
 * Reads and writes length-prefixed byte records on DataInput and DataOutput, storing a bitmap as
 * PNG bytes and a null bitmap as a zero-length record, and copies one stream into another.
 */
package com.ralmelia.android.client.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileSupport {
	public static void writeData(DataOutput f,byte[] data) throws IOException {
		f.writeInt(data.length);
		f.write(data);
	}

	public static void writeBitmap(DataOutput f,Bitmap bmap) throws IOException {
		if ( bmap == null ) {
			// A zero length with no bytes stands for null, and readBitmap maps it back to null, so
			// an empty data record also reads back as a null bitmap.
			f.writeInt(0);
		} else {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			baos.close();
			writeData(f, baos.toByteArray());
		}
	}

	public static byte[] readData(DataInput f) throws IOException {
		int	len					=	f.readInt();
		byte[]				data	=	new byte[len];

		f.readFully(data);

		return data;
	}

	public static Bitmap readBitmap(DataInput f) throws IOException {
		byte[] data	=	readData(f);
		
		return data.length==0? null : BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	public static void copyFileStream(InputStream in,OutputStream out) throws IOException {
		byte[]	buffer	=	new byte[256];

		for (;;) {
			int	len=	in.read(buffer);
			// Copying stops at end of stream (-1) and also on a zero-byte read.
			if ( len<=0 ) {
				break;
			}

			out.write(buffer, 0, len);
		}
	}
}
