/*
 * Immutable value for one store item. The constructor unboxes its two Integer counts, so both must
 * be non-null. It also keeps a category that has no getter.
 */
package com.cysanix.vell.ui.store;

/* One store item (XMLFactory.parseStoreItems); the like count is the item's <badge> flag. */
public class StoreInfo {
	private String videoId;
	private String title;
	private String date;
	private int downloadCount;
	private int likeCount;
	private int category;

	public StoreInfo(String videoId, String title, String date, Integer downloadNumber, Integer badge, int category) {
		this.videoId = videoId;
		this.title = title;
		this.date = date;
		this.downloadCount = downloadNumber;
		this.likeCount = badge;
		this.category = category;
	}

	public String getVideoId() {
		return videoId;
	}

	public String getTitle() {
		return title;
	}

	public String getDate() {
		return date;
	}

	public int getDownloadCount() {
		return downloadCount;
	}

	public int getLikeCount() {
		return likeCount;
	}
}
