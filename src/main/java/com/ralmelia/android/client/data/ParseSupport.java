/*
 * Static helpers that turn hex strings into a Bitmap or an ARGB color int.
 */
package com.ralmelia.android.client.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ParseSupport {

	/**
	 * Any non-hex character counts as 0.
	 */
	private static int hexchar(char hi)
	{
		if (hi >= '0' && hi <= '9')
			return hi - '0';
		else if(hi >= 'a' && hi <= 'f')
			return (hi +10 - 'a');
		else if(hi >= 'A' && hi <= 'F')
			return (hi +10 - 'A');
		return 0;

	}


	private static int hex(char hi, char lo)
	{
		return (hexchar(hi) << 4) | hexchar(lo);
	}

	/**
	 * Each pair of hex digits becomes one byte, so ff gives -1, and an odd trailing character is
	 * dropped. decodeByteArray returns null for bytes it cannot decode.
	 */
	public static Bitmap convertStringToImage(String str) {

		if (str == null)return null;
		int len = str.length() / 2;
		byte [] imgbuf = new byte [len];
		for (int i = 0; i < len; i++) {
			imgbuf[i] = (byte) hex(str.charAt(i * 2),str.charAt((i * 2) + 1));
			
		}
		Bitmap bmp = BitmapFactory.decodeByteArray(imgbuf, 0, imgbuf.length);

		return bmp;
	}

	/**
	 * Shifts in one hex digit per character, then forces the alpha to FF. For example, 3366cc
	 * gives 0xFF3366CC, and 80112233 loses its alpha to give 0xFF112233. Null or empty input gives
	 * 0xFF000000.
	 */
	public static int convertStringToColor(String str) {
		if (str == null) return 0xFF << 24;

		int rv = 0;
		int len = str.length();
		for (int i = 0; i < len; i++) {
			rv = (rv << 4) | (hexchar(str.charAt(i)));
		}
		return (rv | 0xFF<<24);
	}

}
