/*
 * Gives the app one device identifier that stays the same across runs. The single instance, built
 * when the class loads, reads the ID from the private file "uniqueid.dat". If that read fails, it
 * makes a new ID and tries to write it back, ignoring write errors. A new ID is the hex MD5 of
 * "IMEI#:" plus the telephony device ID, or a random UUID when there is no device ID or MD5 is
 * unavailable.
 */
package com.ralmelia.android.client.geodelicbuild;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class AccountInformation {
	/**
	 * Created on first use of the class, so the application object must already be set by then.
	 */
	private static AccountInformation gInstance = new AccountInformation();
	private String					  fUniqueID;
	
	public static AccountInformation getInstance() {
		return gInstance;
	}
	
	private AccountInformation() {
		InputStream ins = null;
		try {
			ins = RalmeliaApplication.sharedApplication().openFileInput("uniqueid.dat");
			DataInputStream din = new DataInputStream(ins);
			// Reads the two-byte-length UTF format that writeUTF below produces.
			fUniqueID = din.readUTF();
		} catch (IOException e) {
			generateUniqueID();
			// log to disk for the future
			try {
				OutputStream os = RalmeliaApplication.sharedApplication().openFileOutput("uniqueid.dat", Context.MODE_PRIVATE);
				DataOutputStream dos = new DataOutputStream(os);
				try { dos.writeUTF(fUniqueID); } finally { dos.close(); }
			} catch (IOException e1) {
			}
		} finally {
			if (ins != null) {
				try {
					ins.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	private char toHexChar(int ch) {
		// Masking keeps only the low nibble, so sign-extended bytes still map: 0xA7 >> 4 is -6,
		// and -6 & 15 is 10, giving 'A'.
		ch = ch & 15;
		if (0 <= ch && ch <= 9) return (char)('0' + ch);
		if (10 <= ch && ch <= 15) return (char)('A' + ch - 10);
		return '?';
	}
	
	private void generateUniqueID() {
		TelephonyManager tm = (TelephonyManager)RalmeliaApplication.sharedApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// A device without a device ID, such as a tablet without a modem, gets a random ID too.
		if (tm == null || tm.getDeviceId() == null) {
			fUniqueID = UUID.randomUUID().toString();
		} else {
			// gonna go ahead and hash this. 
			try {
				String enc = "IMEI#:" + tm.getDeviceId();
				MessageDigest md = MessageDigest.getInstance("MD5");
				md.update(enc.getBytes());
				StringBuffer sbuffer = new StringBuffer();
				byte[] bytes = md.digest();
				for (int i = 0; i < bytes.length; i++) {
					// High nibble first, then low; MD5's 16 bytes yield 32 uppercase hex
					// characters.
					sbuffer.append(toHexChar(bytes[i] >> 4)).append(toHexChar(bytes[i]));
				}
				fUniqueID = sbuffer.toString();
			} catch (NoSuchAlgorithmException e) {
				// should never happen. 
				fUniqueID = UUID.randomUUID().toString();
			}
		}
	}
	
	public String getUniqueID() {
		return fUniqueID;
	}
}
