/*
 * Holds the SQLite schema for files: column-name constants, the CREATE TABLE text assembled from
 * them, and static create and upgrade hooks run on a given database.
 */
package tech.valnodor.huawei.database.table;

import android.database.sqlite.SQLiteDatabase;

public class FilesTable {
    public static final String NAME = "files";

    /**
     * Timestamps are declared TEXT; the _id key uses ON CONFLICT REPLACE, so re-inserting an _id
     * overwrites the earlier row.
     */
    private static final String DATABASE_CREATE = "CREATE TABLE " + NAME + " " +
            "(" + Column.ID + " INTEGER" +
            "," + Column.POSITION + " INTEGER" +
            "," + Column.SECTION_ID + " INTEGER" +
            "," + Column.SECTION_PARENT_ID + " INTEGER" +
            "," + Column.URL + " TEXT" +
            "," + Column.ENABLE + " INTEGER" +
            "," + Column.CREATED_AT + " TEXT" +
            "," + Column.UPDATED_AT + " TEXT" +
            ", PRIMARY KEY (" + Column.ID + ") ON CONFLICT REPLACE" +
            " );";

    public interface Column {
        String ID = "_id";
        String POSITION = "position";
        String SECTION_ID = "section_id";
        String SECTION_PARENT_ID = "section_parent_id";
        String URL = "url";
        String ENABLE = "enable";
        String CREATED_AT = "created_at";
        String UPDATED_AT = "updated_at";
    }

    public static void onCreate(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE);
    }

    /**
     * Upgrade drops and recreates the table whatever the versions, discarding all stored file
     * rows.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + NAME);
        onCreate(db);
    }
}
