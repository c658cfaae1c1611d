/*
 * Holds the SQLite schema for the lesson_step table: column-name constants, the CREATE TABLE text
 * assembled from them, and static create and upgrade hooks executed on a supplied database.
 */
package tech.valnodor.huawei.database.table;

import android.database.sqlite.SQLiteDatabase;

public class LessonsStepsTable {
    public static final String NAME = "lesson_step";

    /**
     * instrument_ids is declared INTEGER; a duplicate _id on insert replaces the existing row.
     */
    private static final String DATABASE_CREATE = "CREATE TABLE " + NAME + " " +
            "(" + Column.ID + " INTEGER" +
            "," + Column.LESSON_ID + " INTEGER" +
            "," + Column.POSITION + " INTEGER" +
            "," + Column.IMAGE_ID + " INTEGER" +
            "," + Column.DESCRIPTION_ID + " INTEGER" +
            "," + Column.INSTRUMENT_IDS + " INTEGER" +
            ", PRIMARY KEY (" + Column.ID + ") ON CONFLICT REPLACE" +
            " );";

    public interface Column {
        public static final String ID = "_id";
        public static final String LESSON_ID = "lesson_id";
        public static final String POSITION = "position";
        public static final String IMAGE_ID = "image_id";
        public static final String DESCRIPTION_ID = "description_id";
        public static final String INSTRUMENT_IDS = "instrument_ids";
    }

    public static void onCreate(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE);
    }

    /**
     * Upgrade drops and recreates the table regardless of versions, so every stored step row is
     * lost.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + NAME);
        onCreate(db);
    }
}
