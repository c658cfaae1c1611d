/*
 * Holds the SQLite schema for the lesson_steps_data table: column-name constants, the CREATE TABLE
 * text built from them, and static create and upgrade hooks executed on a supplied database.
 */
package tech.valnodor.huawei.database.table;

import android.database.sqlite.SQLiteDatabase;

public class LessonsStepsDataTable {
    public static final String NAME = "lesson_steps_data";

    /**
     * Each row carries lesson_id and step_id as plain INTEGER columns with no foreign-key
     * constraint; a duplicate _id replaces the existing row because of ON CONFLICT REPLACE.
     */
    private static final String DATABASE_CREATE = "CREATE TABLE " + NAME + " " +
            "(" + Column.ID + " INTEGER" +
            "," + Column.LESSON_ID + " INTEGER" +
            "," + Column.STEP_ID + " INTEGER" +
            "," + Column.POSITION + " INTEGER" +
            "," + Column.TYPE + " TEXT" +
            "," + Column.IMAGE_FILENAME + " TEXT" +
            "," + Column.IMAGE_URL + " TEXT" +
            "," + Column.TEXT + " TEXT" +
            "," + Column.TEXT_RU + " TEXT" +
            "," + Column.TEXT_ENG + " TEXT" +
            ", PRIMARY KEY (" + Column.ID + ") ON CONFLICT REPLACE" +
            " );";

    public interface Column {
        public static final String ID = "_id";
        public static final String LESSON_ID = "lesson_id";
        public static final String STEP_ID = "step_id";
        public static final String POSITION = "position";
        public static final String TYPE = "type";
        public static final String IMAGE_FILENAME = "image_filename";
        public static final String IMAGE_URL = "image_url";
        public static final String TEXT = "text";
        public static final String TEXT_RU = "text_ru";
        public static final String TEXT_ENG = "text_eng";
    }

    public static void onCreate(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE);
    }

    /**
     * Upgrade ignores oldVersion and newVersion, dropping the table and creating it again empty,
     * so all stored rows vanish.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + NAME);
        onCreate(db);
    }
}
