/*
 * Provides a per-install identifier kept in the private file uniqueid.dat. The singleton reads the
 * stored ID when it is created. If reading fails, it derives a new ID, either an MD5 hex digest of
 * the telephony device ID or a random UUID, and tries to save it.
 */
package com.ralmelia.android.client.fillin;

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

/**
 * Created when the class initializes. The constructor opens files through RalmeliaApplication, so
 * the application instance must exist before this class is first used.
 */
public class AccountInformation {

	/**
	 * Built when the class loads, so getInstance never returns null and the file is read once per
	 * process.
	 */
	private static AccountInformation gInstance = new AccountInformation();
	
	private String fUniqueID;
	
	public static AccountInformation getInstance(){
		return gInstance;
	}
	
	private AccountInformation(){
		InputStream is = null;
		try {
			is = RalmeliaApplication.sharedApplication().openFileInput("uniqueid.dat");
			DataInputStream dis = new DataInputStream(is);
			fUniqueID = dis.readUTF();
		}
		catch (IOException e){
			// Any read failure, including a missing file on first run, creates a new ID. A failed
			// save is silently dropped, so a later process may generate a different ID.
			generateUniqueID();
			try {
				OutputStream os = RalmeliaApplication.sharedApplication().openFileOutput("uniqueid.dat", Context.MODE_PRIVATE);
				DataOutputStream dos = new DataOutputStream(os);
				dos.writeUTF(fUniqueID);
				dos.close();
			}
			catch (IOException e1){
			}
		}
		finally {
			if (is != null) try { is.close(); } catch (IOException e){}
		}
	}
	
	private char toHexChar(int value){
		// Masking keeps only the low four bits of a sign-extended shift. For example, byte 0xAB >>
		// 4 gives -6, and -6 & 15 gives 10, which is written as 'A'.
		value &= 15;
		if ((value >= 0) && (value <= 9)) return (char)('0' + value);
		else if ((value >= 10) && (value <= 15)) return (char)('A' + value - 10);
		else return '?';
	}
	
	private void generateUniqueID(){
		TelephonyManager mgr = (TelephonyManager) RalmeliaApplication.sharedApplication().getSystemService(Context.TELEPHONY_SERVICE);
		if (mgr == null || mgr.getDeviceId() == null) {
			// Without telephony or a device ID the ID is a random UUID: 36 characters with dashes
			// instead of 32 hex digits.
			fUniqueID = UUID.randomUUID().toString();
			return;
		}
		
		String enc = "IMEI#:" + mgr.getDeviceId();
		
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(enc.getBytes());
			StringBuffer sbuffer = new StringBuffer();
			byte[] bytes = digest.digest();
			for (int i = 0; i < bytes.length; i++){
				// Each digest byte becomes two uppercase hex characters, high nibble first, so the
				// 16-byte MD5 gives a 32-character ID.
				sbuffer.append(toHexChar(bytes[i] >> 4)).append(toHexChar(bytes[i]));
			}
			fUniqueID = sbuffer.toString();
		}
		catch (NoSuchAlgorithmException e){
			fUniqueID = UUID.randomUUID().toString();
		}
	}

	public String getUniqueID() {
		return fUniqueID;
	}
}
