package com.cysanix.vell.network;

import android.util.Base64;

/* Base64 of the multipart file bodies, done by android.util.Base64 (no line breaks). */
public class Base64Coder {
	public static char[] encode(byte[] in, int off, int len) {
		return Base64.encodeToString(in, off, len, Base64.NO_WRAP).toCharArray();
	}

	public static byte[] decode(String s) {
		return Base64.decode(s, Base64.DEFAULT);
	}
}
