/*
 * Defines the medias table and its upgrade path: when an upgrade crosses version 15, the table is
 * created and filled with one row per file in the photo folder. Each file is matched by name
 * against the projects table to copy its course, step, server id and brush flag. Videos are opened
 * with MediaPlayer to read their length. Any other upgrade drops and recreates the table empty.
 */
package tech.valnodor.huawei.database.table;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;

import tech.valnodor.huawei.application.EnvironmentStatics;
import tech.valnodor.huawei.profile.ProfileFragment;

public class MediaTable {

    public static final String NAME = "medias";

    /**
     * Link columns default to -1, meaning no linked record, and flags and duration default to 0.
     */
    private static final String DATABASE_CREATE = "CREATE TABLE " + NAME + " " +
            "(" + Column.ID + " INTEGER" +
            "," + Column.SERVER_ID + " INTEGER DEFAULT -1" +
            "," + Column.FILE_NAME + " TEXT" +
            "," + Column.SKETCH_ID + " INTEGER DEFAULT -1" +
            "," + Column.SCHOOL_LESSON_ID + " INTEGER DEFAULT -1" +
            "," + Column.PROJECT_ID + " INTEGER DEFAULT -1" +
            "," + Column.TYPE + " TEXT" +
            "," + Column.DURATION + " INTEGER DEFAULT 0" +
            "," + Column.IS_SYNC + " INTEGER DEFAULT 0" +
            "," + Column.IS_DELETED + " INTEGER DEFAULT 0" +
            "," + Column.IS_BRUSH + " INTEGER DEFAULT 0" +
            "," + Column.CREATED_AT + " TEXT" +
            "," + Column.UPDATED_AT + " TEXT" +
            ", PRIMARY KEY (" + Column.ID + ") ON CONFLICT REPLACE" +
            " );";

    public interface Column {
        public static final String ID = "_id";
        /**
         * The constant named SCHOOL_LESSON_ID is stored under the column course_id.
         */
        public static final String SCHOOL_LESSON_ID = "course_id";
        public static final String PROJECT_ID = "project_id";
        public static final String SERVER_ID = "server_id";
        public static final String FILE_NAME = "filename";
        public static final String SKETCH_ID = "sketch_id";
        public static final String TYPE = "type";
        public static final String DURATION = "duration";
        public static final String IS_SYNC = "is_sync";
        public static final String IS_DELETED = "is_deleted";
        public static final String CREATED_AT = "created_at";
        public static final String UPDATED_AT = "updated_at";
        public static final String IS_BRUSH = "is_brush";
    }

    public static void onCreate(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion, Context context) {
        // An upgrade from 14 to 16 takes the migration branch; 16 to 17 falls to the else branch
        // and wipes every media row.
        if (oldVersion <= 15 && newVersion > 15) {
            db.execSQL(DATABASE_CREATE);
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            // Folder path comes from the photofolder preference, falling back to the app default.
            String fname = sharedPref.getString("photofolder", EnvironmentStatics.DEFAULT_PHOTOFOLDER);
            File dir = new File(fname);
            if (!dir.exists()) dir.mkdir();
            ContentValues values = new ContentValues();
            long result;
            for(File file : ProfileFragment.getSortedFiles(dir)) {
                // Look up the project by file name;
                // if not found then its sketch_id = -1 and course_id = -1
                Cursor cursor = db.query(
                        "projects",
                        null,
                        "filename = ?",
                        new String[] { String.valueOf(file.getName()) },
                        null,
                        null,
                        "_id"
                );

                int course_id, sketch_id, project_id;
                boolean is_brush;
                // With several projects sharing the filename, the one with the lowest _id wins
                // because results are ordered by _id.
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    course_id = cursor.getInt(cursor.getColumnIndex("course_id"));
                    sketch_id = cursor.getInt(cursor.getColumnIndex("step"));
                    project_id = cursor.getInt(cursor.getColumnIndex("server_id"));
                    is_brush = cursor.getInt(cursor.getColumnIndex("is_brush")) == 1;
                    cursor.close();
                } else {
                    cursor.close();
                    course_id = -1;
                    sketch_id = -1;
                    project_id = -1;
                    // Without a matching project, a file counts as brush media only if its name
                    // contains brush.
                    is_brush = file.getName().contains("brush");
                }

                // Type 1 is handled as video; every other value is stored as a picture.
                int mediatype = ValnoDorDatabaseHelper.getMediaTypeFromFile(file);
                float duration = 0;
                String dbMediatype;
                if (mediatype == 1) {
                    if (context != null) {
                        MediaPlayer mp = MediaPlayer.create(context, Uri.fromFile(file));
                        if (mp != null) {
                            float rounded = (float) mp.getDuration();
                            // Round video duration to seconds
                            duration = (rounded - (rounded % 1000) + 1000f) / 1000f;
                            mp.release();
                        }
                    } else {
                        // A null context stores duration −1, since no player can be created.
                        duration = -1;
                    }
                    dbMediatype = is_brush ? "BRVideo" : "ARVideo";
                } else {
                    dbMediatype = is_brush ? "BRPicture" : "ARPicture";
                }

                // register medias table
                values.clear();
                values.put(MediaTable.Column.FILE_NAME, file.getName());
                values.put(MediaTable.Column.IS_BRUSH, is_brush ? 1 : 0);
                values.put(MediaTable.Column.IS_DELETED, 0);
                values.put(MediaTable.Column.IS_SYNC, 0);
                values.put(MediaTable.Column.PROJECT_ID, project_id);
                values.put(MediaTable.Column.SCHOOL_LESSON_ID, course_id);
                values.put(MediaTable.Column.SKETCH_ID, sketch_id);
                values.put(MediaTable.Column.TYPE, dbMediatype);
                values.put(MediaTable.Column.DURATION, (int)duration);
                // Both timestamps get the file's last-modified time in epoch milliseconds, written
                // into TEXT columns.
                values.put(MediaTable.Column.CREATED_AT, file.lastModified());
                values.put(MediaTable.Column.UPDATED_AT, file.lastModified());

                // No _id is supplied, so SQLite assigns one and each file adds a new row; the
                // logged result is the new row id, or −1 on failure.
                result = db.insertWithOnConflict(MediaTable.NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                Log.d("syncMedia", "add result:" + result);
            }
        } else {
            db.execSQL("DROP TABLE IF EXISTS " + NAME);
            onCreate(db);
        }
    }
}
