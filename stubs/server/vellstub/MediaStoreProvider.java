package vellstub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * Stand-in for the phone's media store (authority "media"): the pictures and videos on the phone's storage, each a row
 * with its file's absolute path (_data), name, size and type in an in-memory SQLite database. Queries answer
 * content://media/external/images/media[/id] and content://media/external/video/media[/id]; the gallery's pick
 * hands back an image's uri.
 */
public class MediaStoreProvider extends ContentProvider {
	private SQLiteDatabase db;

	public static MediaStoreProvider install() {
		return Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY).get();
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT, _size INTEGER, "
				+ "mime_type TEXT, kind TEXT)");
		return true;
	}

	/** Adds a picture on the phone's storage; returns its uri (content://media/external/images/media/<id>). */
	public Uri addImage(File file, String mimeType) {
		return add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, file, mimeType, "images");
	}

	/** Adds a video on the phone's storage; returns its uri (content://media/external/video/media/<id>). */
	public Uri addVideo(File file, String mimeType) {
		return add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, file, mimeType, "video");
	}

	private Uri add(Uri table, File file, String mimeType, String kind) {
		ContentValues cv = new ContentValues();
		cv.put("_data", file.getAbsolutePath());
		cv.put("_display_name", file.getName());
		cv.put("_size", file.length());
		cv.put("mime_type", mimeType);
		cv.put("kind", kind);
		return ContentUris.withAppendedId(table, db.insert("files", null, cv));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		List<String> path = uri.getPathSegments();
		if (path.size() < 3 || !path.get(0).equals("external") || !path.get(2).equals("media")
				|| !(path.get(1).equals("images") || path.get(1).equals("video"))) {
			throw new IllegalArgumentException("media store: unknown uri " + uri);
		}
		String where = "kind = '" + path.get(1) + "'" + (path.size() > 3 ? " AND _id = " + Long.parseLong(path.get(3)) : "")
				+ (selection == null ? "" : " AND (" + selection + ")");
		return db.query("files", projection, where, args, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("media store: insert");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		throw new UnsupportedOperationException("media store: update");
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		throw new UnsupportedOperationException("media store: delete");
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
