package vellstub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Video;

import java.io.File;

import org.robolectric.Robolectric;

/**
 * Stand-in for the phone's media store (the "media" provider), its external videos only: the video files the media
 * scanner would have found, with their id, path, display name and size, in an in-memory SQLite table.
 */
public class MediaStoreVideos extends ContentProvider {
	private SQLiteDatabase db;

	public static MediaStoreVideos install() {
		return Robolectric.buildContentProvider(MediaStoreVideos.class).create(MediaStore.AUTHORITY).get();
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT, _size INTEGER)");
		return true;
	}

	/** Scans a video file into the store, as the media scanner does; returns its content uri. */
	public Uri add(File file) {
		ContentValues cv = new ContentValues();
		cv.put(Video.Media.DATA, file.getAbsolutePath());
		cv.put(Video.Media.DISPLAY_NAME, file.getName());
		cv.put(Video.Media.SIZE, file.length());
		return insert(Video.Media.EXTERNAL_CONTENT_URI, cv);
	}

	private static void check(Uri uri) {
		if (!uri.getPath().startsWith(Video.Media.EXTERNAL_CONTENT_URI.getPath())) {
			throw new IllegalArgumentException("media store: unknown uri " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		check(uri);
		return db.query("video", projection, selection, args, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		check(uri);
		return ContentUris.withAppendedId(uri, db.insert("video", null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		check(uri);
		return db.update("video", values, selection, args);
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		check(uri);
		return db.delete("video", selection, args);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
