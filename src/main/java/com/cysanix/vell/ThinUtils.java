/*
 * Loads the thin_utils native library and exposes its orientation-hint call.
 */
package com.cysanix.vell;

public class ThinUtils {
	
	public void load() {
		
		System.loadLibrary("thin_utils");
	}
	
	public native boolean SetOrientationHint(String videoPath, int rotation);

}
