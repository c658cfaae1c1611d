/*
 * Holds the SQLite schema for lessons: column-name constants, the CREATE TABLE text assembled from
 * them, and static create and upgrade hooks executed on a supplied database.
 */
package tech.valnodor.huawei.database.table;

import android.database.sqlite.SQLiteDatabase;

public class LessonsTable {
    public static final String NAME = "lessons";

    /**
     * product_id and set_product_id are TEXT while locked and enabled are INTEGER; ON CONFLICT
     * REPLACE on _id makes an insert with a known _id overwrite that lesson.
     */
    private static final String DATABASE_CREATE = "CREATE TABLE " + NAME + " " +
            "(" + Column.ID + " INTEGER" +
            "," + Column.PRODUCT_ID + " TEXT" +
            "," + Column.POSITION + " INTEGER" +
            "," + Column.SET_PRODUCT_ID + " TEXT" +
            "," + Column.IMAGE_URL + " TEXT" +
            "," + Column.TITLE + " TEXT" +
            "," + Column.SUBTITLE + " TEXT" +
            "," + Column.TITLERU + " TEXT" +
            "," + Column.TITLEENG + " TEXT" +
            "," + Column.LOCKED + " INTEGER" +
            "," + Column.ENABLED + " INTEGER" +
            ", PRIMARY KEY (" + Column.ID + ") ON CONFLICT REPLACE" +
            " );";

    public interface Column {
        public static final String ID = "_id";
        public static final String PRODUCT_ID = "product_id";
        public static final String POSITION = "position";
        public static final String SET_PRODUCT_ID = "set_product_id";
        public static final String IMAGE_URL = "image_url";
        public static final String TITLE = "title";
        public static final String SUBTITLE = "subtitle";
        public static final String TITLERU = "title_ru";
        public static final String TITLEENG = "title_eng";
        public static final String LOCKED = "locked";
        public static final String ENABLED = "enabled";
    }

    public static void onCreate(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE);
    }

    /**
     * Upgrade disregards both version numbers, dropping the lessons table and building it again
     * empty, so all stored lessons are discarded.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + NAME);
        onCreate(db);
    }
}
