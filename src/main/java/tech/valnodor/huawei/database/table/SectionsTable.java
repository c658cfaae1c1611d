/*
 * Defines the SQLite table of sections, which can nest through parent_id, along with its column
 * names, its CREATE statement, and static onCreate/onUpgrade hooks for a database helper.
 */
package tech.valnodor.huawei.database.table;

import android.database.sqlite.SQLiteDatabase;

public class SectionsTable {

	public static final String 	NAME = "sections";

	public interface Column {
		String ID = "_id";
		String POSITION = "position";
		String TITLE = "title";
		String ENABLE = "enable";
		String IMAGE_COUNT = "image_count";
		String DESCR = "description";
		String IS_NODE = "is_node";
		String CREATED_AT = "created_at";
		String PARENT_ID = "parent_id";
		String UPDATED_AT = "updated_at";
		String LOCKED = "locked";
	}

	// Database creation SQL statement
	private static final String DATABASE_CREATE = "CREATE TABLE " + NAME + " ("
			+ Column.ID					+ " INTEGER,"
			+ Column.POSITION			+ " INTEGER,"
			+ Column.TITLE				+ " TEXT,"
			+ Column.ENABLE				+ " INTEGER,"
			+ Column.IMAGE_COUNT		+ " INTEGER,"
			+ Column.DESCR				+ " TEXT,"
			+ Column.IS_NODE			+ " INTEGER,"
			+ Column.CREATED_AT			+ " TEXT,"
			+ Column.PARENT_ID			+ " INTEGER,"
			+ Column.UPDATED_AT			+ " TEXT,"
			+ Column.LOCKED				+ " INTEGER,"
			+ " PRIMARY KEY (" + Column.ID + ") ON CONFLICT REPLACE );";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	/**
	 * Any version change drops the table and rebuilds it empty, whatever version numbers are
	 * passed. Every stored section is lost and has to be written again afterwards.
	 */
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		database.execSQL("DROP TABLE IF EXISTS " + NAME);
		onCreate(database);
	}
}
