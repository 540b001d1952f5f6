/*
 * Declares a list of IImage items with lookup by index or Uri, removal, closing and a map of
 * bucket ids.
 */
package com.cysanix.vell.ui.record;

import android.net.Uri;

import java.util.HashMap;

public interface IImageList {
	void close();
	int getCount();
	boolean isEmpty();
	IImage getImageAt(int i);
	int getImageIndex(IImage i);
	IImage getImageForUri(Uri uri);
	boolean removeImageAt(int i);
	boolean removeImage(IImage image);
	HashMap<String, String> getBucketIds();
}
