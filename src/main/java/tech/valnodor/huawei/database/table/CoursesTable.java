/*
 * Holds the SQLite schema for courses: column-name constants, the CREATE TABLE text built from
 * them, and static create and upgrade hooks run against a given database.
 */
package tech.valnodor.huawei.database.table;

import android.database.sqlite.SQLiteDatabase;

public class CoursesTable {
    public static final String NAME = "courses";

    /**
     * ON CONFLICT REPLACE on the _id key makes an insert with an existing _id overwrite that row
     * instead of failing.
     */
    private static final String DATABASE_CREATE = "CREATE TABLE " + NAME + " " +
            "(" + Column.ID + " INTEGER" +
            "," + Column.POSITION + " INTEGER" +
            "," + Column.LOCKED + " INTEGER" +
            "," + Column.DESCRIPTION + " TEXT" +
            "," + Column.IMAGE_URL + " TEXT" +
            "," + Column.ENABLED + " INTEGER" +
            "," + Column.NAME + " TEXT" +
            "," + Column.LESSONIDS + " TEXT" +
            ", PRIMARY KEY (" + Column.ID + ") ON CONFLICT REPLACE" +
            " );";

    public interface Column {

        String ID = "_id";
        String POSITION = "position";
        String LOCKED = "locked";
        String DESCRIPTION = "description";
        String IMAGE_URL = "image_url";
        String ENABLED = "enable";
        String NAME = "name";
        String LESSONIDS = "lessonids";
    }

    public static void onCreate(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE);
    }

    /**
     * Both version numbers are ignored; the table is dropped and rebuilt empty, so every stored
     * course row is lost.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + NAME);
        onCreate(db);
    }
}
