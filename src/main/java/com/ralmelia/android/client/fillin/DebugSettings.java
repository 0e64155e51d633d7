/*
 * Compile-time feature switches. APPENDLOCATION is true only while TESTNOFYI is false.
 */
package com.ralmelia.android.client.fillin;

public class DebugSettings {
	public static final boolean TESTUNIVERSAL = false;
	public static final boolean TESTNOFYI = false;
	public static final boolean DEBUGIMAGEQUEUE = false;
	public static final boolean USESKYHOOK = true;
	public static final boolean APPENDLOCATION = true && !TESTNOFYI;
}
