/*
 * Opens the app's SQLite database. On first use it creates the notification list, contact list and
 * Vell tables from DBManager's statements. On a version increase it drops all three and creates
 * them again, so every stored row is lost.
 */
package com.cysanix.vell.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cysanix.vell.util.Ln;

public class DBOpenHelper extends SQLiteOpenHelper {

	public DBOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Ln.d("DBOpenHelper, onCreate");
		db.execSQL(DBManager.CREATE_TABLE_NOTIFICATION_LIST);
		db.execSQL(DBManager.CREATE_TABLE_CONTACT_LIST);
		db.execSQL(DBManager.CREATE_VELL_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Ln.d("DBOpenHelper, onUpgrade " + oldVersion + " -> " + newVersion);
		// IF EXISTS lets the upgrade run even when a table was never created.
		db.execSQL("DROP TABLE IF EXISTS " + DBManager.TABLE_NOTIFICATION_LIST);
		db.execSQL("DROP TABLE IF EXISTS " + DBManager.TABLE_CONTACT_LIST);
		db.execSQL("DROP TABLE IF EXISTS myVell");
		onCreate(db);
	}
}
