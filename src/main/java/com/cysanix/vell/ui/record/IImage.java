package com.cysanix.vell.ui.record;

/** An image of an IImageList. */
public interface IImage {
	String getDataPath();
}
