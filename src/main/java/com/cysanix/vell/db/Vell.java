/*
 * Holds one row of the myVell table and converts it to and from ContentValues keyed by the table's
 * column names. DBManager can then insert or update it and rebuild it from query results. isMyVell
 * and isUnknownVell are strings, and Util.setMyVell writes "1" or "0" into isMyVell before saving
 * the row again.
 */
package com.cysanix.vell.db;

import android.content.ContentValues;

import java.io.File;

/*
 * One row of the myVell table (DBManager.CREATE_VELL_TABLE).
 * getDate() gives add_time: the REAL date column comes back from the cursor as a 6-digit "%g" string.
 */
public class Vell {
	/**
	 * Zero means the object has no stored key, and getContentValues then leaves _id out.
	 */
	private long id;
	private String title;
	private String path;
	private String thumbPath;
	private double date;
	private int isStore;
	private int isVideo;
	private String isMyVell;
	private String isUnknownVell;
	private String videoId;
	private long addTime;

	public long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getThumbPath() {
		return thumbPath;
	}

	public void setThumbPath(String thumbPath) {
		this.thumbPath = thumbPath;
	}

	public Long getDate() {
		return addTime;
	}

	public void setDate(double date) {
		this.date = date;
	}

	public int getIsStoreContent() {
		return isStore;
	}

	public void setIsStoreContent(int isStore) {
		this.isStore = isStore;
	}

	public int getIsVideo() {
		return isVideo;
	}

	public void setIsVideo(int isVideo) {
		this.isVideo = isVideo;
	}

	public void setIsMyVell(String isMyVell) {
		this.isMyVell = isMyVell;
	}

	public void setIsUnknownVell(String isUnknownVell) {
		this.isUnknownVell = isUnknownVell;
	}

	public String getVideoId() {
		return videoId;
	}

	public void setVideoId(String videoId) {
		this.videoId = videoId;
	}

	public long getAddTime() {
		return addTime;
	}

	public void setAddTime(long addTime) {
		this.addTime = addTime;
	}

	/**
	 * Takes only the last path segment; path must be set, since new File(null) throws.
	 */
	public String getFileName() {
		return new File(path).getName();
	}

	public String getThumbName() {
		return new File(thumbPath).getName();
	}

	/**
	 * _id is added only when non-zero, so a loaded object keeps its key when the values are passed
	 * to an update.
	 */
	public ContentValues getContentValues() {
		ContentValues cv = new ContentValues();
		if (id != 0) {
			cv.put("_id", id);
		}
		cv.put("title", title);
		cv.put("path", path);
		cv.put("thumb_path", thumbPath);
		cv.put("date", date);
		cv.put("is_store", isStore);
		cv.put("is_video", isVideo);
		cv.put("is_myvell", isMyVell);
		cv.put("is_unknownvell", isUnknownVell);
		cv.put("video_id", videoId);
		cv.put("add_time", addTime);
		return cv;
	}

	/**
	 * Expects every column to be present, because the numeric values are unboxed into primitive
	 * fields.
	 */
	public void setValueFromContentValues(ContentValues cv) {
		id = cv.getAsLong("_id");
		title = cv.getAsString("title");
		path = cv.getAsString("path");
		thumbPath = cv.getAsString("thumb_path");
		date = cv.getAsDouble("date");
		isStore = cv.getAsInteger("is_store");
		isVideo = cv.getAsInteger("is_video");
		isMyVell = cv.getAsString("is_myvell");
		isUnknownVell = cv.getAsString("is_unknownvell");
		videoId = cv.getAsString("video_id");
		addTime = cv.getAsLong("add_time");
	}
}
