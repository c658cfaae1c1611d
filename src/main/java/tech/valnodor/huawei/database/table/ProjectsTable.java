/*
 * Describes the SQLite table that stores drawing projects: its column names, its CREATE statement,
 * and static onCreate/onUpgrade hooks that a database helper calls with an open database. Three
 * helpers convert between whole-second Unix timestamps and "yyyy-MM-dd HH:mm:ss" strings in the
 * device's default time zone. That string is the text form kept in created_at and updated_at, and
 * the upgrade path uses the current-date helper to stamp rows that predate those columns.
 */
package tech.valnodor.huawei.database.table;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ProjectsTable {

	public static final String 	NAME = "projects";

	/**
	 * Column names shared by the CREATE statement, the upgrade statements and any code that builds
	 * ContentValues or queries for this table.
	 */
	public interface Column {
		String ID = "_id";
		String SERVER_ID = "server_id";
		String FILE_NAME = "filename";
		String TRANSPARENCE = "transparence";
		String SHIFTX = "shift_x";
		String SHIFTY = "shift_y";
		String SCALE = "scale";
		String ROTATE = "rotate";
		String SKETCH_ID = "sketch_id";
		String SCHOOL_LESSON_ID = "course_id";
		String SCHOOL_STEP = "step";
		String LOCKED = "locked";
		String IS_SYNC = "is_sync";
		String IS_DELETED = "is_deleted";
		String IS_BRUSH = "is_brush"; //create project with brush
		String CREATED_AT = "created_at";
		String UPDATED_AT = "updated_at";
	}

	// Database creation SQL statement
	private static final String DATABASE_CREATE = "CREATE TABLE " + NAME + " ("
			+ Column.ID					+ " INTEGER,"
			+ Column.SERVER_ID			+ " INTEGER DEFAULT -1,"
			+ Column.FILE_NAME			+ " TEXT,"
			+ Column.TRANSPARENCE		+ " FLOAT,"
			+ Column.SHIFTX				+ " FLOAT,"
			+ Column.SHIFTY				+ " FLOAT,"
			+ Column.SCALE				+ " FLOAT,"
			+ Column.ROTATE				+ " FLOAT,"
			+ Column.SKETCH_ID			+ " INTEGER,"
			+ Column.SCHOOL_LESSON_ID	+ " INTEGER,"
			+ Column.SCHOOL_STEP		+ " INTEGER,"
			+ Column.LOCKED				+ " INTEGER,"
			+ Column.IS_SYNC			+ " INTEGER DEFAULT 0,"
			+ Column.IS_DELETED			+ " INTEGER DEFAULT 0,"
			+ Column.IS_BRUSH			+ " INTEGER DEFAULT 0,"
			+ Column.CREATED_AT 		+ " TEXT,"
			+ Column.UPDATED_AT 		+ " TEXT,"
			+ " PRIMARY KEY (" + Column.ID + ") ON CONFLICT REPLACE );";

	/**
	 * Formats the current moment as local time; the catch returns null, so a caller storing the
	 * result may write a null date.
	 */
	public static String getCurrentStringDate(){
		try {
			Date date = new Date();
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			return simpleDateFormat.format(date);
		}catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Takes seconds since the epoch, not milliseconds: the value is multiplied by 1000 before
	 * building the Date, so 90 becomes 1970-01-01 00:01:30 in a UTC zone.
	 */
	public static String getStringDate(long time){
		try {
			Date date = new Date(time*1000);
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			return simpleDateFormat.format(date);
		}catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Inverse of getStringDate: parses a local-time string and divides by 1000, dropping the
	 * milliseconds. A null or unparsable string is caught and yields 0, which cannot be told apart
	 * from the epoch itself.
	 */
	public static long getTimestamp(String date){
		try {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date dateData = simpleDateFormat.parse(date);
			return dateData.getTime()/1000;
		}catch(Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only an upgrade that crosses from version 15 or earlier to a later version does
		// anything; upgrades that start at 16 or above leave this table untouched.
		if (oldVersion <= 15 && newVersion > 15) {
			db.execSQL("alter table "+ProjectsTable.NAME+" add column "+Column.IS_SYNC + " INTEGER DEFAULT 0");
			db.execSQL("alter table "+ProjectsTable.NAME+" add column "+Column.IS_DELETED + " INTEGER DEFAULT 0");
			db.execSQL("alter table "+ProjectsTable.NAME+" add column "+Column.IS_BRUSH + " INTEGER DEFAULT 0");
			db.execSQL("alter table "+ProjectsTable.NAME+" add column "+Column.CREATED_AT + " TEXT");
			db.execSQL("alter table "+ProjectsTable.NAME+" add column "+Column.UPDATED_AT + " TEXT");
			db.execSQL("alter table "+ProjectsTable.NAME+" add column "+Column.SERVER_ID + " INTEGER DEFAULT -1");
			// Rows that gain this column here get -1 as the sketch id, whereas onCreate gives the
			// column no default.
			db.execSQL("alter table "+ProjectsTable.NAME+" add column "+Column.SKETCH_ID + " INTEGER DEFAULT -1");
			// Existing rows have no dates yet, so every row (null where clause) gets the current
			// time as both its created and updated date; the two calls read the clock separately.
			ContentValues values = new ContentValues();
			values.put(Column.CREATED_AT, getCurrentStringDate());
			values.put(Column.UPDATED_AT, getCurrentStringDate());
			db.update(ProjectsTable.NAME, values,null, null);

			// Flags as brush projects the rows whose file name contains "brush"; SQLite's LIKE
			// matches ASCII letters case-insensitively.
			db.execSQL("update "+ProjectsTable.NAME+" set "+Column.IS_BRUSH + "=1 where "+ Column.FILE_NAME+ " LIKE '%brush%'");
		}

	}
}
