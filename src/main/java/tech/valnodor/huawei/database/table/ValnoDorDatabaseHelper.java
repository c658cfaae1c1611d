/*
 * Keeps the app's local SQLite copy of server-side lessons, steps, courses, sections and files,
 * plus the user's own projects and media with their sync flags. Server responses go in through the
 * put* methods, each inside one transaction. Screens read the data back through Cursor getters, or
 * through RxJava Observables that run the query on the computation scheduler. Projects and media
 * are matched by file name, and their is_sync and is_deleted columns record whether a row still
 * has to reach the server or be removed there. Table creation and schema upgrades go to the
 * per-table classes, in a fixed order.
 */
package tech.valnodor.huawei.database.table;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import tech.valnodor.huawei.MainActivity;
import tech.valnodor.huawei.application.BaseActivity;
import tech.valnodor.huawei.application.EnvironmentStatics;
import tech.valnodor.huawei.brush.BrushActivity;
import tech.valnodor.huawei.profile.ProfileFragment;
import tech.valnodor.huawei.purchase.Products;
import tech.valnodor.huawei.server.response.course.Course;
import tech.valnodor.huawei.server.response.schoolnet.Description;
import tech.valnodor.huawei.server.response.schoolnet.Image;
import tech.valnodor.huawei.server.response.schoolnet.LessonsResponse;
import tech.valnodor.huawei.server.response.schoolnet.Step;
import tech.valnodor.huawei.server.response.schoolpack.LessonpackResponse;
import tech.valnodor.huawei.server.response.sections.Datum;
import tech.valnodor.huawei.server.response.sections.Section;
import tech.valnodor.huawei.server.response.sections.SectionsResponse;
import tech.valnodor.huawei.view.L;

// This class creates and upgrades our database tables
public class ValnoDorDatabaseHelper extends SQLiteOpenHelper {
    private static final String NAME = "valnodor.db";
    /**
     * Raising VERSION makes SQLiteOpenHelper call onUpgrade with the stored and new numbers on the
     * next open, and onUpgrade passes both on to every table class.
     */
    private static final int VERSION = 16;

    /**
     * Static, so every helper instance shares the one value. It starts at -1 and is never changed
     * anywhere in this class.
     */
    public static int lastIdChanged = -1;

    /**
     * Used to measure video length with MediaPlayer, to tell whether updateProject runs for a
     * BrushActivity, and to pass on to MediaTable during upgrades. It may be null; addMedia and
     * the eight-argument updateMedia skip measuring when it is.
     */
    Context context;

    public ValnoDorDatabaseHelper(Context context) {
        // Opening the database is deferred until the first getReadableDatabase or
        // getWritableDatabase call, which is when onCreate or onUpgrade run.
        super(context, NAME, null, VERSION);
        this.context = context;
    }

    // 1 for video files (mov, avi), 0 otherwise
    public static int getMediaTypeFromFile(File f) {
        int type = 0;

        // The extension is everything after the last dot, compared case-sensitively. For example
        // "clip.mov" gives "mov" and returns 1, "CLIP.MOV" gives "MOV" and returns 0, and
        // "photo.png" returns 0. A name without a dot makes lastIndexOf return -1, so the whole
        // name is compared.
        String extension = f.getName().substring(f.getName().lastIndexOf(".") + 1);
        if (extension.equals("mov") || extension.equals("avi")) {
            type = 1;
        }

        return type;
    }

    /**
     * Turns a comma-separated id string into trimmed items, so "3, 5,7" becomes ["3", "5", "7"]. A
     * null input gives an empty list. The returned list is a fresh ArrayList that callers may
     * append to.
     */
    private static List<String> splitIdList(String ids) {
        List<String> result = new ArrayList<>();
        if (ids != null) {
            for (String id : ids.split(",")) {
                result.add(id.trim());
            }
        }
        return result;
    }

    /**
     * Builds the bind markers for an SQL IN list, one "?" per id. For example count 3 gives "?, ?,
     * ?". Callers must pass exactly that many arguments in the same order.
     */
    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append("?");
        }
        return sb.toString();
    }

    /**
     * Each subscription runs func once and emits its result as one item. An exception is logged
     * and passed to the subscriber's onError.
     */
    private static <T> Observable<T> makeObservable(final Callable<T> func) throws Exception {
        // Nothing runs until a subscriber attaches, and every new subscription runs the query
        // again. The getters below add subscribeOn(Schedulers.computation()), so the callable runs
        // on that scheduler rather than on the subscribing thread. Any Cursor that is emitted
        // belongs to the subscriber, which must close it.
        return Observable.create(
                new Observable.OnSubscribe<T>() {
                    @Override
                    public void call(Subscriber<? super T> subscriber) {
                        try {
                            subscriber.onNext(func.call());
                        } catch (Exception ex) {
                            L.e("Error:", ex.getMessage());
                            subscriber.onError(ex);
                        }
                    }
                });
    }

    /**
     * Inserts one media row for a file, choosing its type and, for videos, measuring the duration
     * when none was given. The row starts with is_sync 0 and is_deleted 0, so it counts as not yet
     * uploaded.
     */
    public void addMedia(File f, int courseId, int sectionId, int projectId, boolean isBrush, float duration, long created_at, long updated_at) {
        // Type choice: a video file gives "ARVideo", or "BRVideo" when isBrush is set. Any other
        // file gives "ARPicture", or "BRPicture" when isBrush is set.
        String type = "ARPicture";
        if (getMediaTypeFromFile(f) == 1) {
            // Only a duration of exactly 0 asks MediaPlayer for the length. MediaPlayer.create
            // returns null when the file can't be opened, and then the duration stays 0.
            if (duration == 0 && context != null) {
                MediaPlayer mediaPlayer = MediaPlayer.create(context, Uri.fromFile(f));
                if (mediaPlayer != null) {
                    float d = mediaPlayer.getDuration();
                    // This rounds the millisecond length down to whole seconds and then adds one.
                    // For example 2500 ms gives (2500 - 500 + 1000) / 1000 = 3, and 3000 ms gives
                    // (3000 - 0 + 1000) / 1000 = 4.
                    duration = (int) ((d - d % 1000f + 1000f) / 1000f);
                    mediaPlayer.release();
                }
            }

            type = "ARVideo";
            if (isBrush) {
                type = "BRVideo";
            }
        } else {
            if (isBrush)
                type = "BRPicture";
        }

        SQLiteDatabase db = getWritableDatabase();

        ContentValues values = new ContentValues();

        values.clear();
        values.put("filename", f.getName());
        values.put("is_brush", (isBrush) ? 1 : 0);
        values.put("is_deleted", 0);
        values.put("is_sync", 0);
        values.put("project_id", projectId);
        values.put("course_id", courseId);
        values.put("sketch_id", sectionId);
        values.put("type", type);
        values.put("duration", (int) duration);
        values.put("created_at", created_at);
        values.put("updated_at", updated_at);

        // With CONFLICT_REPLACE, a new row that breaks a uniqueness constraint of the table
        // replaces the old row instead of failing. The result is only logged; a -1 failure is not
        // reported to the caller.
        long res = db.insertWithOnConflict("medias", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        Log.d("syncMedia", "add result:" + res);
    }

    /**
     * Creates a project row with default transform values: transparence 0.5, no shift, scale 1, no
     * rotation, and course and step -1. Both timestamps are set to the current date string.
     */
    public void addProject(String fileName, boolean isTimeLapsMovie, boolean isBrush) throws Exception {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.clear();
            values.put("filename", fileName);
            values.put("transparence", 0.5f);
            values.put("shift_x", 0);
            values.put("shift_y", 0);
            values.put("scale", 1);
            values.put("rotate", 0);
            values.put("course_id", -1);
            values.put("step", -1);
            values.put("locked", isTimeLapsMovie);
            values.put("is_sync", 0);
            values.put("is_deleted", 0);
            values.put("is_brush", (isBrush) ? 1 : 0);
            values.put("created_at", ProjectsTable.getCurrentStringDate());
            values.put("updated_at", ProjectsTable.getCurrentStringDate());


            // Throwing before setTransactionSuccessful makes endTransaction in the finally block
            // roll the insert back, and the exception then reaches the caller.
            if (db.insertWithOnConflict("projects", null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1) {
                throw new Exception("insert in db error");
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Does the same as addProject, but converts the server's created and updated times with
     * ProjectsTable.getStringDate. It runs without its own transaction, so the insert commits on
     * its own.
     */
    public void addProjectFromServer(String fileName, boolean isTimeLapsMovie, long created_at, long updated_at, boolean isBrush) throws Exception {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.clear();
        values.put("filename", fileName);
        values.put("transparence", 0.5f);
        values.put("shift_x", 0);
        values.put("shift_y", 0);
        values.put("scale", 1);
        values.put("rotate", 0);
        values.put("course_id", -1);
        values.put("step", -1);
        values.put("locked", isTimeLapsMovie);
        values.put("is_sync", 0);
        values.put("is_deleted", 0);
        values.put("is_brush", (isBrush) ? 1 : 0);
        values.put("created_at", ProjectsTable.getStringDate(created_at));
        values.put("updated_at", ProjectsTable.getStringDate(updated_at));

        if (db.insertWithOnConflict("projects", null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1) {
            throw new Exception("insert in db error");
        }
    }

    /**
     * Removes the local sections and files under parentId that the server response no longer
     * lists. It checks local section _id against each Datum's section id, and local file _id
     * against each Datum's own id. It does this in two separate passes with separate deletes.
     */
    public void deleteSections(SectionsResponse sectionsResponse, int parentId) {
        ArrayList<Integer> sectionsServerIds = new ArrayList<Integer>();
        ArrayList<Integer> sectionsToDelete = new ArrayList<Integer>();
        // When the response carries no data, the id list stays empty, so every enabled local
        // section under parentId gets deleted.
        if (sectionsResponse.getData() != null) {
            for (Datum d : sectionsResponse.getData()) {
                sectionsServerIds.add(d.getSectionId());
            }
        }

        // getSimpleSections returns only enabled sections, so disabled local sections are never
        // picked for deletion here.
        Cursor localSections = getSimpleSections(parentId);
        localSections.moveToFirst();
        while (!localSections.isAfterLast()) {
            Integer id = localSections.getInt(localSections.getColumnIndex("_id"));
            if (!sectionsServerIds.contains(id)) {
                sectionsToDelete.add(id);
            }

            localSections.moveToNext();
        }
        localSections.close();

        if (!sectionsToDelete.isEmpty()) {
            SQLiteDatabase db = getWritableDatabase();
            ArrayList<String> sectionFiles = new ArrayList<String>();
            String where = "";
            // The WHERE clause gets one "_id = ?" per id, joined with OR, so [7, 9] becomes "_id =
            // ? OR _id = ?" with arguments ["7", "9"]. " OR " is appended after every id except
            // one equal to the list's last element.
            for (Integer id : sectionsToDelete) {
                sectionFiles.add(String.valueOf(id));
                where += "_id = ?";
                if (!Objects.equals(id, sectionsToDelete.get(sectionsToDelete.size() - 1))) {
                    where += " OR ";
                }
            }
            db.delete("sections", where, sectionFiles.toArray(new String[sectionFiles.size()]));
        }


        // Second pass: the ids of the files rows from the response, compared with local files
        // whose section_parent_id equals parentId. That is the column putSections fills from the
        // section's parent id.
        ArrayList<Integer> filesServerIds = new ArrayList<Integer>();
        ArrayList<Integer> filesToDelete = new ArrayList<Integer>();
        if (sectionsResponse.getData() != null) {
            for (Datum d : sectionsResponse.getData()) {
                filesServerIds.add(d.getId());
            }
        }

        // Files whose _id is missing from the response are gathered and then deleted with the same
        // OR-joined WHERE pattern as sections.
        Cursor localFiles = getSimpleFiles(parentId);
        localFiles.moveToFirst();
        while (!localFiles.isAfterLast()) {
            Integer id = localFiles.getInt(localFiles.getColumnIndex("_id"));
            if (!filesServerIds.contains(id)) {
                filesToDelete.add(id);
            }

            localFiles.moveToNext();
        }
        localFiles.close();

        if (!filesToDelete.isEmpty()) {
            SQLiteDatabase db = getWritableDatabase();
            ArrayList<String> sectionFiles = new ArrayList<String>();
            String where = "";
            for (Integer id : filesToDelete) {
                sectionFiles.add(String.valueOf(id));
                where += "_id = ?";
                if (!Objects.equals(id, filesToDelete.get(filesToDelete.size() - 1))) {
                    where += " OR ";
                }
            }
            db.delete("files", where, sectionFiles.toArray(new String[sectionFiles.size()]));
        }


    }

    /**
     * Returns true when at least one medias row has this exact file name. The cursor is closed
     * before returning.
     */
    public boolean existsMedia(String fileName) {
        SQLiteDatabase db = getReadableDatabase();
        String whereClause = "filename = ?";
        String[] selectionArgs = new String[]{String.valueOf(fileName)};
        Cursor cursor = db.query("medias", null, whereClause, selectionArgs, null, null, "_id");
        boolean exists = (cursor.getCount() > 0);
        cursor.close();
        return exists;
    }

    /**
     * Returns true when at least one projects row has this exact file name.
     */
    public boolean existsProject(String fileName) {
        SQLiteDatabase db = getReadableDatabase();
        String whereClause = "filename = ?";
        String[] selectionArgs = new String[]{String.valueOf(fileName)};
        Cursor cursor = db.query("projects", null, whereClause, selectionArgs, null, null, "_id");
        boolean exists = (cursor.getCount() > 0);
        cursor.close();
        return exists;
    }

    /**
     * Returns every media except those of type "BRPicture", newest updated_at first, including
     * rows flagged is_deleted. The caller owns and must close the cursor.
     */
    public Cursor getAllMedias() {
        SQLiteDatabase db = getReadableDatabase();
        String whereClause = "type != ?";
        String[] selectionArgs = new String[]{"BRPicture"};
        String orderBy = "updated_at DESC";
        Cursor cursor = db.query("medias", null, whereClause, selectionArgs, null, null, orderBy);
        return cursor;
    }

    /**
     * Returns all projects, including soft-deleted ones, ordered by file name. The caller closes
     * the cursor.
     */
    public Cursor getAllProjectsList() {
        SQLiteDatabase db = getReadableDatabase();
        String sortOrder = "filename ASC";
        Cursor cursor = db.query("projects", null, null, null, null, null, sortOrder);

        return cursor;
    }

    /**
     * Builds full Step objects for a lesson, ordered by position. Each step row points at two rows
     * of lesson_steps_data, an image and a description, found by their _id. Those two rows are
     * then read into Image and Description objects. If an image or description row is missing,
     * moveToFirst leaves the cursor without a row and the getters throw, which ends the call with
     * that exception.
     */
    public ArrayList<Step> getAllSteps(int lessonId) throws Exception {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("lesson_step", null, "lesson_id = ?", new String[]{String.valueOf(lessonId)}, null, null, "position");

        ArrayList<Step> steps = new ArrayList<Step>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Step step = new Step();
            step.setId(cursor.getInt(cursor.getColumnIndex("_id")));
            // The step's position is its 0-based index in the position-ordered result, not the
            // stored position column. So stored positions 2, 5 and 9 become 0, 1 and 2.
            step.setPosition(cursor.getPosition());
            step.setInstruments(cursor.getInt(cursor.getColumnIndex("instrument_ids")));

            int imageId = cursor.getInt(cursor.getColumnIndex("image_id"));
            int descriptionId = cursor.getInt(cursor.getColumnIndex("description_id"));

            // Ordering by position is irrelevant here because _id selects at most one row.
            Cursor imageCursor = db.query("lesson_steps_data", null, "_id = ?", new String[]{String.valueOf(imageId)}, null, null, "position");
            imageCursor.moveToFirst();

            Image image = new Image();
            image.setId(imageId);
            // The image takes its stored position from lesson_steps_data.
            image.setPosition(imageCursor.getInt(imageCursor.getColumnIndex("position")));
            image.setImageUrl(imageCursor.getString(imageCursor.getColumnIndex("image_url")));
            image.setType(imageCursor.getString(imageCursor.getColumnIndex("type")));
            step.setImage(image);
            imageCursor.close();

            // Descriptions share lesson_steps_data with images; putLessons stores both, keyed by
            // their own ids.
            Cursor textCursor = db.query("lesson_steps_data", null, "_id = ?", new String[]{String.valueOf(descriptionId)}, null, null, "position");
            textCursor.moveToFirst();

            Description description = new Description();
            description.setId(descriptionId);
            description.setPosition(textCursor.getInt(textCursor.getColumnIndex("position")));
            description.setText(textCursor.getString(textCursor.getColumnIndex("text")));
            description.setType(textCursor.getString(textCursor.getColumnIndex("type")));
            step.setDescription(description);
            textCursor.close();

            cursor.moveToNext();
            steps.add(step);
        }

        cursor.close();
        return steps;
    }

    /**
     * Emits the files of one section ordered by position, queried on the computation scheduler.
     * The subscriber must close the emitted cursor.
     */
    public Observable<Cursor> getFiles(final int sectionId) throws Exception {
        Callable<Cursor> query = new Callable<Cursor>() {
            @Override
            public Cursor call() {

                SQLiteDatabase db = getReadableDatabase();
                Cursor cursor = db.query("files", null, "section_id = ?", new String[]{String.valueOf(sectionId)}, null, null, "position");

                return cursor;
            }

        };

        return makeObservable(query)
                .subscribeOn(Schedulers.computation());
    }

    /**
     * Returns the _id values of the lessons found by getFreeLessonsList, as strings in lesson
     * position order. It returns null, not an empty list, when that method finds no course row.
     */
    public ArrayList<String> getFreeLessonsIdsList() {
        Cursor coursesCursor = getFreeLessonsList();
        if (coursesCursor == null)
            return null;

        coursesCursor.moveToFirst();
        ArrayList<String> lessonIdsList = new ArrayList<>();
        while (!coursesCursor.isAfterLast()) {
            lessonIdsList.add(coursesCursor.getString(coursesCursor.getColumnIndex("_id")));
            coursesCursor.moveToNext();
        }
        coursesCursor.close();

        return lessonIdsList;
    }

    /**
     * Reads the lessonids text of the courses row with _id 4, turns it into a bind list, and
     * returns that row's lessons that are enabled and not locked, ordered by position. It returns
     * null when the course row is absent; otherwise the caller closes the returned cursor.
     */
    public Cursor getFreeLessonsList() {
        SQLiteDatabase db = getReadableDatabase();

        // The course is selected by a fixed _id.
        Cursor cursor = db.query("courses", null, "_id = ?", new String[]{"4"}, null, null, "position");

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            String coursesIdsStr = cursor.getString(cursor.getColumnIndex("lessonids"));
            // strip the surrounding brackets of the stored id list
            String coursesIdsReducedStr = coursesIdsStr.substring(1, coursesIdsStr.length() - 1);

            // For example a stored value "[3,5]" becomes "3,5" after the brackets are removed, and
            // then ["3", "5"].
            List<String> idArgs = splitIdList(coursesIdsReducedStr);
            cursor.close();

            // With two ids the query reads "_id IN (?, ?)", and the ids are bound as arguments
            // rather than joined into the SQL text.
            cursor = getReadableDatabase().rawQuery("SELECT * FROM lessons WHERE _id IN (" + placeholders(idArgs.size())
                    + ")  AND enabled = 1  AND locked = 0  ORDER BY position", idArgs.toArray(new String[idArgs.size()]));
            return cursor;
        }

        cursor.close();
        return null;
    }

    /**
     * Emits the lessons rows with this _id, normally zero or one, on the computation scheduler.
     */
    public Observable<Cursor> getLesson(final int lessonId) throws Exception {
        Callable<Cursor> query = new Callable<Cursor>() {
            @Override
            public Cursor call() {

                SQLiteDatabase db = getReadableDatabase();
                Cursor cursor = db.query("lessons", null, "_id = ?", new String[]{String.valueOf(lessonId)}, null, null, "position");

                return cursor;
            }

        };

        return makeObservable(query)
                .subscribeOn(Schedulers.computation());
    }

    /**
     * Finds the lesson with _id equal to productId, reads its set_product_id, and then emits every
     * lesson that has the same set_product_id, ordered by _id. If no lesson has that id, reading
     * the empty cursor throws, and makeObservable passes the error to onError.
     */
    public Observable<Cursor> getLessonSet(final int productId) throws Exception {
        Callable<Cursor> query = new Callable<Cursor>() {
            @Override
            public Cursor call() {

                SQLiteDatabase db = getReadableDatabase();
                final int selectedLessonId = productId;
                Cursor tempCursor = db.query("lessons", null, "_id = ?", new String[]{String.valueOf(selectedLessonId)}, null, null, "_id");
                tempCursor.moveToFirst();
                String setId = tempCursor.getString(tempCursor.getColumnIndex("set_product_id"));
                tempCursor.close();

                // set_product_id is filled by putLessonsSets. Lessons never covered by a set keep
                // whatever that column held before.
                Cursor cursor = db.query("lessons", null, "set_product_id = ?", new String[]{String.valueOf(setId)}, null, null, "_id");

                return cursor;
            }

        };

        return makeObservable(query)
                .subscribeOn(Schedulers.computation());
    }

    /**
     * Emits a cursor over courses when searchType is non-zero, or over lessons when it is 0,
     * ordered by position.
     */
    public Observable<Cursor> getLessonsList(final int searchType, final String search) throws Exception {
        Callable<Cursor> query = new Callable<Cursor>() {
            @Override
            public Cursor call() {

                SQLiteDatabase db = getReadableDatabase();

                String tableName;
                String search_title;
                String where;
                // The two tables name their columns differently: courses uses "name" and "enable",
                // lessons uses "title" and "enabled".
                if (searchType != 0) {
                    tableName = "courses";
                    search_title = "name";
                    where = "enable";
                } else {
                    tableName = "lessons";
                    search_title = "title";
                    where = "enabled";
                }

                // An empty or null search returns every row of the table, enabled or not.
                if (search == null || search.equals("")) {
                    Cursor cursor = db.query(tableName, null, null, null, null, null, "position");
                    return cursor;
                } else {
                    // With a search term the result is narrowed to enabled rows whose title or
                    // name contains it. For example "cat" is bound as "%cat%". Only the table and
                    // column names are joined into the SQL, and they come from the fixed choices
                    // above.
                    Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM " + tableName +
                            " WHERE " + search_title + " LIKE ?  AND " + where + " = 1  ORDER BY position", new String[]{"%" + search + "%"});
                    return cursor;
                }
            }

        };

        return makeObservable(query)
                .subscribeOn(Schedulers.computation());
    }

    /**
     * All media rows with this file name, newest updated_at first. Callers such as
     * markMediaToRemove read only the first row.
     */
    public Cursor getMedia(String filename) {
        SQLiteDatabase db = getReadableDatabase();

        String whereClause = "filename = ?";
        String[] selectionArgs = new String[]{filename};
        String orderBy = "updated_at DESC";
        Cursor cursor = db.query("medias", null, whereClause, selectionArgs, null, null, orderBy);
        return cursor;
    }

    /**
     * Looks a media row up by its local _id, as opposed to its file name.
     */
    public Cursor getMediaLocal(int id) {
        SQLiteDatabase db = getReadableDatabase();
        String whereClause = "_id = ?";
        String[] selectionArgs = new String[]{String.valueOf(id)};
        Cursor cursor = db.query("medias", null, whereClause, selectionArgs, null, null, "_id");
        return cursor;
    }

    /**
     * The media the gallery lists: not soft-deleted and not "BRPicture", newest first. SQLite
     * reads "?AND" as a bind marker followed by AND, so the clause works despite the missing
     * space.
     */
    public Cursor getMediasToShow() {
        SQLiteDatabase db = getReadableDatabase();
        String whereClause = "is_deleted = ?AND  type != ? ";
        String[] selectionArgs = new String[]{String.valueOf(0), "BRPicture"};
        String orderBy = "updated_at DESC";
        Cursor cursor = db.query("medias", null, whereClause, selectionArgs, null, null, orderBy);
        return cursor;
    }

    /**
     * Media whose duration column holds -1.
     */
    public Cursor getMediasWithoutDuration() {
        SQLiteDatabase db = getReadableDatabase();
        String whereClause = "duration = ?";
        String[] selectionArgs = new String[]{"-1"};
        String orderBy = "updated_at DESC";
        Cursor cursor = db.query("medias", null, whereClause, selectionArgs, null, null, orderBy);
        return cursor;
    }

    /**
     * For each section id, in the order given, queries up to five files by position (the "5" is
     * the LIMIT). toList then gathers all the cursors into one list, emitted once. An empty id
     * list emits an empty list. Every cursor in the list belongs to the subscriber.
     */
    public Observable<List<Cursor>> getPreviewFiles(ArrayList<Integer> idsList) {
        Observable<List<Cursor>> result = Observable.from(idsList)
                .map(new Func1<Integer, Cursor>() {
                    @Override
                    public Cursor call(Integer integer) {
                        SQLiteDatabase db = getReadableDatabase();
                        Cursor cursor = db.query("files", null, "section_id = ?",
                                new String[]{String.valueOf(integer)}, null, null, "position", "5");
                        return cursor;
                    }
                })
                .toList()
                .subscribeOn(Schedulers.computation());

        return result;
    }

    /**
     * Projects are found by file name, the key that the rename, mark-to-remove and sync methods
     * also use.
     */
    public Cursor getProject(String fileName) {
        SQLiteDatabase db = getReadableDatabase();

        String whereClause = "filename = ?";
        String[] selectionArgs = new String[]{String.valueOf(fileName)};
        Cursor cursor = db.query("projects", null, whereClause, selectionArgs, null, null, "_id");


        return cursor;
    }

    /**
     * Looks a project up by its local _id; getProject(int) looks one up by server_id instead.
     */
    public Cursor getProjectLocal(int id) {
        SQLiteDatabase db = getReadableDatabase();

        String whereClause = "_id = ?";
        String[] selectionArgs = new String[]{ String.valueOf(id) };
        Cursor cursor = db.query("projects", null, whereClause, selectionArgs, null, null, "_id");

        return cursor;
    }

    /**
     * Projects not soft-deleted, most recently updated first.
     */
    public Cursor getProjectsListCursor() {
        SQLiteDatabase db = getReadableDatabase();
        String whereClause = "is_deleted = ?";
        String[] selectionArgs = new String[]{String.valueOf(0)};
        Cursor cursor = db.query("projects", null, whereClause, selectionArgs, null, null, "updated_at DESC");


        return cursor;
    }

    /**
     * Every file row in random order. Callers that want one random file read the first row.
     */
    public Cursor getRandomFile() {
        SQLiteDatabase db = getReadableDatabase();

        String sortOrder = "RANDOM()";
        Cursor cursor = db.query("files", null, null, null, null, null, sortOrder);
        return cursor;
    }

    /**
     * Every lesson row in random order, for the same first-row use as getRandomFile.
     */
    public Cursor getRandomLesson() {
        SQLiteDatabase db = getReadableDatabase();

        String sortOrder = "RANDOM()";
        Cursor cursor = db.query("lessons", null, null, null, null, null, sortOrder);
        return cursor;
    }

    /**
     * Emits every enabled section, in any parent, ordered by position.
     */
    public Observable<Cursor> getSections() throws Exception {
        Callable<Cursor> query = new Callable<Cursor>() {
            @Override
            public Cursor call() {
                SQLiteDatabase db = getReadableDatabase();

                Cursor cursor = db.query("sections", null, "enable = ?",
                        new String[]{String.valueOf(1)},
                        null, null, "position");


                return cursor;
            }

        };

        return makeObservable(query)
                .subscribeOn(Schedulers.computation());
    }

    /**
     * Emits the _id of the enabled sections under lessonId, in position order. A non-empty search
     * keeps only sections whose title contains it, and the search text is bound as "%text%".
     */
    public Observable<ArrayList<Integer>> getSectionsIds(final int lessonId, final String searchRequest) throws Exception {
        Callable<ArrayList<Integer>> query = new Callable<ArrayList<Integer>>() {
            @Override
            public ArrayList<Integer> call() {

                SQLiteDatabase db = getReadableDatabase();
                Cursor sectionsCursor;
                // Both branches filter on parent_id and enable = 1; only the title filter differs.
                if (searchRequest != null && !searchRequest.equals("")) {
                    sectionsCursor = getReadableDatabase().rawQuery("SELECT * FROM sections WHERE title LIKE ? AND parent_id = ? AND enable =1  ORDER BY position",
                            new String[]{"%" + searchRequest + "%", String.valueOf(lessonId)});
                } else {
                    sectionsCursor = db.query("sections", null,
                            "parent_id = ? AND enable = ?",
                            new String[]{String.valueOf(lessonId), String.valueOf(1)},
                            null, null, "position");
                }

                sectionsCursor.moveToFirst();
                ArrayList<Integer> sectionIdList = new ArrayList<>();
                while (!sectionsCursor.isAfterLast()) {
                    sectionIdList.add(sectionsCursor.getInt(sectionsCursor.getColumnIndex("_id")));
                    sectionsCursor.moveToNext();
                }
                sectionsCursor.close();
                return sectionIdList;
            }

        };

        return makeObservable(query)
                .subscribeOn(Schedulers.computation());
    }

    /**
     * Emits section titles under lessonId in position order. A non-empty search keeps only enabled
     * sections whose title matches.
     */
    public Observable<ArrayList<String>> getSectionsNames(final int lessonId, final String searchRequest) throws Exception {
        Callable<ArrayList<String>> query = new Callable<ArrayList<String>>() {
            @Override
            public ArrayList<String> call() {

                SQLiteDatabase db = getReadableDatabase();
                Cursor sectionsCursor;
                if (searchRequest != null && !searchRequest.equals("")) {
                    sectionsCursor = getReadableDatabase().rawQuery("SELECT * FROM sections WHERE title LIKE ? AND parent_id = ? AND enable =1  ORDER BY position",
                            new String[]{"%" + searchRequest + "%", String.valueOf(lessonId)});
                } else {
                    // Without a search this branch does not filter on enable, so disabled sections
                    // are listed too, unlike getSectionsIds.
                    sectionsCursor = db.query("sections", null,
                            "parent_id = ?",
                            new String[]{String.valueOf(lessonId)},
                            null, null, "position");
                }

                sectionsCursor.moveToFirst();
                ArrayList<String> sectionNameList = new ArrayList<>();
                while (!sectionsCursor.isAfterLast()) {
                    sectionNameList.add(sectionsCursor.getString(sectionsCursor.getColumnIndex("title")));
                    sectionsCursor.moveToNext();
                }
                sectionsCursor.close();
                return sectionNameList;
            }

        };

        return makeObservable(query)
                .subscribeOn(Schedulers.computation());
    }


    /**
     * The course row or rows with this _id, ordered by position.
     */
    public Cursor getSimpleCourse(int courseId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("courses", null, "_id = ?",
                new String[]{String.valueOf(courseId)},
                null, null, "position");
        return cursor;
    }

    /**
     * Files are matched on section_parent_id, the section's parent, so this returns the files of
     * every section under parentId.
     */
    public Cursor getSimpleFiles(int parentId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("files", null,
                "section_parent_id = ?",
                new String[]{String.valueOf(parentId)},
                null, null, "position");
        return cursor;
    }

    /**
     * Enabled sections directly under parentId, in position order. deleteSections relies on this
     * to get the local side of its comparison.
     */
    public Cursor getSimpleSections(int parentId) {
        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.query("sections", null,
                "parent_id = ? AND enable = ?",
                new String[]{String.valueOf(parentId), String.valueOf(1)},
                null, null, "position");

        return cursor;
    }

    /**
     * Emits every lesson_steps_data row of a step, image and description alike, ordered by
     * position.
     */
    public Observable<Cursor> getStepData(final int stepId) throws Exception {
        Callable<Cursor> query = new Callable<Cursor>() {
            @Override
            public Cursor call() {

                SQLiteDatabase db = getReadableDatabase();
                Cursor cursor = db.query("lesson_steps_data", null, "step_id = ?", new String[]{String.valueOf(stepId)}, null, null, "position");

                return cursor;
            }

        };

        return makeObservable(query)
                .subscribeOn(Schedulers.computation());
    }

    /**
     * Emits the raw lesson_step rows of a lesson in position order. getAllSteps is the version
     * that also resolves the image and description of each step.
     */
    public Observable<Cursor> getSteps(final int lessonId) throws Exception {
        Callable<Cursor> query = new Callable<Cursor>() {
            @Override
            public Cursor call() {

                SQLiteDatabase db = getReadableDatabase();
                Cursor cursor = db.query("lesson_step", null, "lesson_id = ?", new String[]{String.valueOf(lessonId)}, null, null, "position");

                return cursor;
            }

        };

        return makeObservable(query)
                .subscribeOn(Schedulers.computation());
    }

    /**
     * Emits the steps stored at position - 1, position and position + 1 of a lesson, so position 4
     * asks for 3, 4 and 5. Missing neighbours are simply absent, so the list holds zero to three
     * steps. Each step is resolved into Image and Description objects the same way as in
     * getAllSteps.
     */
    public Observable<ArrayList<Step>> getSurroundSteps(final int lessonId, final int position) throws Exception {
        Callable<ArrayList<Step>> query = new Callable<ArrayList<Step>>() {
            @Override
            public ArrayList<Step> call() {

                SQLiteDatabase db = getReadableDatabase();
                String positions [] = { String.valueOf(position -1), String.valueOf(position), String.valueOf(position + 1)};
                Cursor cursor = db.query("lesson_step", null,
                        "lesson_id = ? AND ( position = ? OR position = ? OR position = ? )",
                        new String[]{
                                String.valueOf(lessonId),
                                positions[0],
                                positions[1],
                                positions[2]}, null, null, "position");

                ArrayList<Step> surroundSteps = new ArrayList<>();

                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Step localStep = new Step();
                    localStep.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                    // Here the step keeps its stored position column, unlike getAllSteps, which
                    // uses the row index.
                    localStep.setPosition(cursor.getInt(cursor.getColumnIndex("position")));

                    int imageId = cursor.getInt(cursor.getColumnIndex("image_id"));
                    int descriptionId = cursor.getInt(cursor.getColumnIndex("description_id"));

                    Cursor imageCursor = db.query("lesson_steps_data", null, "_id = ?", new String[]{String.valueOf(imageId)}, null, null, "position");
                    imageCursor.moveToFirst();
                    Image image = new Image();
                    image.setId(imageId);
                    image.setPosition(imageCursor.getInt(imageCursor.getColumnIndex("position")));
                    image.setImageUrl(imageCursor.getString(imageCursor.getColumnIndex("image_url")));
                    image.setType(imageCursor.getString(imageCursor.getColumnIndex("type")));
                    localStep.setImage(image);
                    imageCursor.close();

                    Cursor textCursor = db.query("lesson_steps_data", null, "_id = ?", new String[]{String.valueOf(descriptionId)}, null, null, "position");
                    textCursor.moveToFirst();
                    Description description = new Description();
                    description.setId(descriptionId);
                    description.setPosition(textCursor.getInt(textCursor.getColumnIndex("position")));
                    description.setText(textCursor.getString(textCursor.getColumnIndex("text")));
                    description.setType(textCursor.getString(textCursor.getColumnIndex("type")));
                    localStep.setDescription(description);
                    textCursor.close();

                    cursor.moveToNext();
                    surroundSteps.add(localStep);
                }

                cursor.close();
                return surroundSteps;
            }

        };

        return makeObservable(query)
                .subscribeOn(Schedulers.computation());
    }

    /**
     * Returns the lowest is_sync over medias and over projects together. A value of 0 means at
     * least one row in either table is still unsynced.
     */
    public int getSyncStatus() {

        Cursor cursor = getReadableDatabase().rawQuery("select min(is_sync) from medias", null);
        cursor.moveToFirst();
        int syncMediaStat = cursor.getInt(0);
        cursor.close();

        cursor = getReadableDatabase().rawQuery("select min(is_sync) from projects", null);
        cursor.moveToFirst();
        int syncProjectStat = cursor.getInt(0);
        cursor.close();

        return Math.min(syncMediaStat, syncProjectStat);
    }

    /**
     * Returns the _id of the sections under lessonId whose locked column is 0, in position order.
     * The enable flag is not checked.
     */
    public ArrayList<Integer> getUnlockedSectionsIds(int lessonId) {
        SQLiteDatabase db = getReadableDatabase();

        Cursor sectionsCursor = db.query("sections", null,
                "parent_id = ? AND locked = ?",
                new String[]{String.valueOf(lessonId), "0"},
                null, null, "position");

        sectionsCursor.moveToFirst();
        ArrayList<Integer> sectionIdList = new ArrayList<>();
        while (!sectionsCursor.isAfterLast()) {
            sectionIdList.add(sectionsCursor.getInt(sectionsCursor.getColumnIndex("_id")));
            sectionsCursor.moveToNext();
        }
        return sectionIdList;
    }

    /**
     * A lesson counts as locked only if its row exists, its locked flag is 1, and neither its own
     * product_id nor its set_product_id has been purchased.
     */
    public boolean isLockedLesson(int lessonId) {
        SQLiteDatabase db = getReadableDatabase();

        // an unknown lesson counts as locked
        boolean locked = true;

        Cursor lessons = db.query("lessons", null, "_id = ?", new String[]{String.valueOf(lessonId)}, null, null, null);
        if (lessons != null && lessons.getCount() != 0) {
            lessons.moveToFirst();
            int metaLocked = lessons.getInt(lessons.getColumnIndex("locked"));
            boolean isProductLocked = (metaLocked == 1);

            String productId = lessons.getString(lessons.getColumnIndex("product_id"));
            String setProductId = lessons.getString(lessons.getColumnIndex("set_product_id"));

            // Either purchase is enough, so buying the whole set unlocks each lesson in it.
            boolean unlocked = Products.PRODUCTS.isPurchased(productId) || Products.PRODUCTS.isPurchased(setProductId);

            locked = isProductLocked && !unlocked;
        }

        return locked;
    }

    /**
     * Reads the locked flag of the first matching section. An unknown sectionId leaves the cursor
     * without a row, and getInt then throws.
     */
    public boolean isLockedSection(int sectionId) {
        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.query("sections", null,
                "_id = ?",
                new String[]{String.valueOf(sectionId)},
                null, null, "position");
        cursor.moveToFirst();
        int locked = cursor.getInt(cursor.getColumnIndex("locked"));
        return (locked == 1);
    }

    /**
     * Empties the projects and medias tables and deletes the files in the project and photo
     * folders. The folder paths come from the default shared preferences, with the app defaults
     * used when unset.
     */
    public void logout(final Context context) {
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        try {
            // Only these two table deletes are covered by the transaction. File deletions happen
            // straight away on disk and are not undone if a later step throws.
            db.delete("projects", null, null);
            db.delete("medias", null, null);
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

            String projectfolder = sharedPreferences.getString("projectfolder", BaseActivity.DEFAULT_PROJECTFOLDER);
            File[] files = ProfileFragment.getSortedFiles(new File(projectfolder));

            // The result of file.delete() is ignored, so a file that can't be removed is skipped
            // silently.
            for (File file : files) {
                file.delete();
            }

            String photofolder = sharedPreferences.getString("photofolder", EnvironmentStatics.DEFAULT_PHOTOFOLDER);
            files = ProfileFragment.getSortedFiles(new File(photofolder));

            for (File file : files) {
                file.delete();
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Decides between a soft and a hard delete. A synced media (is_sync at least 1), while
     * Products reports the app unlocked, keeps its row with is_deleted set to 1. Otherwise the row
     * is removed outright. A file name with no row does nothing.
     */
    public void markMediaToRemove(String fileName) throws Exception {
        Cursor mediaCursor = getMedia(fileName);
        if (mediaCursor.getCount() > 0) {
            mediaCursor.moveToFirst();

            int is_sync = mediaCursor.getInt(mediaCursor.getColumnIndex("is_sync"));
            mediaCursor.close();
            // The cursor is closed before the branch because neither branch reads it again.
            if (Products.PRODUCTS.isUnlocked() && is_sync >= 1) {
                SQLiteDatabase db = getWritableDatabase();
                db.beginTransaction();
                try {
                    String whereClause = "filename = ?";
                    String[] selectionArgs = new String[]{String.valueOf(fileName)};

                    ContentValues values = new ContentValues();
                    values.clear();
                    values.put("is_deleted", 1);


                    if (db.update("medias", values, whereClause, selectionArgs) == -1) {
                        throw new Exception("insert in db error");
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } else {
                // Unsynced media, or any media while the app is not unlocked, has nothing to tell
                // the server, so the row is simply deleted.
                mediaCursor.close();
                removeMedia(fileName);
            }
        }
    }

    /**
     * Applies the same soft-or-hard choice as markMediaToRemove to the projects row with this file
     * name.
     */
    public void markProjectToRemove(String fileName) throws Exception {
        Cursor projectCursor = getProject(fileName);
        if (projectCursor != null && projectCursor.getCount() > 0) {
            projectCursor.moveToFirst();
            int is_sync = projectCursor.getInt(projectCursor.getColumnIndex("is_sync"));
            projectCursor.close();
            if (Products.PRODUCTS.isUnlocked() && is_sync >= 1) {
                SQLiteDatabase db = getWritableDatabase();
                db.beginTransaction();
                try {
                    String whereClause = "filename = ?";
                    String[] selectionArgs = new String[]{String.valueOf(fileName)};

                    ContentValues values = new ContentValues();
                    values.clear();
                    values.put("is_deleted", 1);


                    if (db.update("projects", values, whereClause, selectionArgs) == -1) {
                        throw new Exception("insert in db error");
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } else
                removeProject(fileName);

        }
    }

    /**
     * Runs once when the database file is first created. Each table class creates its own table.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        SectionsTable.onCreate(sqLiteDatabase);
        FilesTable.onCreate(sqLiteDatabase);
        LessonsTable.onCreate(sqLiteDatabase);
        LessonsStepsTable.onCreate(sqLiteDatabase);
        LessonsStepsDataTable.onCreate(sqLiteDatabase);
        ProjectsTable.onCreate(sqLiteDatabase);
        CoursesTable.onCreate(sqLiteDatabase);
        MediaTable.onCreate(sqLiteDatabase);
    }

    /**
     * Every table class receives the old and new version and does its own migration. MediaTable
     * also gets the context, which the others don't take.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        SectionsTable.onUpgrade(sqLiteDatabase, oldVersion, newVersion);
        FilesTable.onUpgrade(sqLiteDatabase, oldVersion, newVersion);
        LessonsTable.onUpgrade(sqLiteDatabase, oldVersion, newVersion);
        LessonsStepsTable.onUpgrade(sqLiteDatabase, oldVersion, newVersion);
        LessonsStepsDataTable.onUpgrade(sqLiteDatabase, oldVersion, newVersion);
        CoursesTable.onUpgrade(sqLiteDatabase, oldVersion, newVersion);
        ProjectsTable.onUpgrade(sqLiteDatabase, oldVersion, newVersion);
        MediaTable.onUpgrade(sqLiteDatabase, oldVersion, newVersion, context);
    }

    /**
     * Writes a whole lessons response in one transaction: each lesson row, its steps with their
     * image and description rows, and the courses attached to it. Every write replaces a
     * conflicting row, so running it again with the same data overwrites rather than duplicates.
     * Any failed insert throws and rolls back the entire response.
     */
    public void putLessons(LessonsResponse lessonsResponse) throws Exception {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            // A null or empty data list commits an empty transaction and changes nothing.
            if (lessonsResponse.getData() != null && lessonsResponse.getData().size() > 0) {
                for (tech.valnodor.huawei.server.response.schoolnet.Datum d : lessonsResponse.getData()) {
                    values.clear();
                    values.put("_id", d.getId());
                    values.put("product_id", d.getProductId());
                    values.put("position", d.getPosition());
                    values.put("title", d.getTitle());
                    // The same title is stored in all three title columns.
                    values.put("title_ru", d.getTitle());
                    values.put("title_eng", d.getTitle());
                    values.put("subtitle", d.getSubtitle());
                    values.put("image_url", d.getImageUrl());
                    values.put("locked", d.isLocked());
                    values.put("enabled", d.isEnable());

                    if (db.insertWithOnConflict("lessons", null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1) {
                        throw new Exception("insert in db error");
                    } else {
                        L.d("ValnoDorApi", "LESSON ID:" + d.getId() + "IN DB");
                    }

                    // A step is stored only when it has both an image and a description. Otherwise
                    // all three of its rows are skipped, because getAllSteps and getSurroundSteps
                    // look both up.
                    for (Step s : d.getSteps()) {
                        if (s.getImage() != null && s.getDescription() != null) {
                            values.clear();
                            values.put("_id", s.getId());
                            values.put("lesson_id", d.getId());
                            values.put("position", s.getPosition());
                            values.put("image_id", s.getImage().getId());
                            values.put("description_id", s.getDescription().getId());
                            values.put("instrument_ids", s.getInstrumentIds());

                            if (db.insertWithOnConflict("lesson_step", null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1) {
                                throw new Exception("insert in db error");
                            } else {
                                L.d("ValnoDorApi", "FILE ID:" + s.getId() + "IN DB");
                            }

                            // The image row is keyed by the image's own id and also records
                            // lesson_id and step_id, which getStepData uses to find it.
                            values.clear();
                            values.put("_id", s.getImage().getId());
                            values.put("lesson_id", d.getId());
                            values.put("step_id", s.getId());
                            values.put("position", s.getImage().getPosition());
                            values.put("type", s.getImage().getType());
                            values.put("image_filename", s.getImage().getImageUrl());
                            values.put("image_url", s.getImage().getImageUrl());

                            if (db.insertWithOnConflict("lesson_steps_data", null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1) {
                                throw new Exception("insert in db error");
                            }

                            // The description row goes into the same table as the image, with its
                            // text copied into all three text columns.
                            values.clear();
                            values.put("_id", s.getDescription().getId());
                            values.put("lesson_id", d.getId());
                            values.put("step_id", s.getId());
                            values.put("position", s.getDescription().getPosition());
                            values.put("type", s.getDescription().getType());
                            values.put("text", s.getDescription().getText());
                            values.put("text_ru", s.getDescription().getText());
                            values.put("text_eng", s.getDescription().getText());

                            if (db.insertWithOnConflict("lesson_steps_data", null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1) {
                                throw new Exception("insert in db error");
                            }
                        }
                    }

                    // Courses come nested in each lesson, so a course listed under several lessons
                    // is written once per lesson, and the last write stays.
                    if (d.getCourses() != null) {
                        for (Course course : d.getCourses()) {
                            values.clear();
                            values.put("_id", course.getId());
                            values.put("enable", course.getEnable());
                            values.put("locked", course.getLocked());
                            values.put("description", course.getDescription());
                            values.put("image_url", course.getImageUrl());
                            values.put("name", course.getName());
                            values.put("position", course.getPosition());
                            values.put("lessonids", course.getLessonIds());

                            if (db.insertWithOnConflict("courses", null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1) {
                                throw new Exception("insert in db error");
                            }
                        }
                    }
                }
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Links lessons to their set: for each pack, every lesson whose product_id appears in the
     * pack's product list gets the pack's product id as set_product_id. getLessonSet and
     * isLockedLesson read that column.
     */
    public void putLessonsSets(LessonpackResponse lessonpackResponse) throws Exception {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();

            if (lessonpackResponse.getData() != null) {
                for (tech.valnodor.huawei.server.response.schoolpack.Datum d : lessonpackResponse.getData()) {
                    // values is not cleared between packs. It only ever holds set_product_id, so
                    // each put overwrites the previous pack's value.
                    values.put("set_product_id", d.getProductId());

                    if (d.getProducts() != null) {
                        for (String lessonId : d.getProducts()) {
                            // update returns the number of rows changed. A product id that matches
                            // no lesson gives 0 and passes without error.
                            if (db.update("lessons", values, "product_id = ?",
                                    new String[]{String.valueOf(lessonId)}) == -1) {
                                throw new Exception("insert in db error");
                            }
                        }
                    }
                }
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Adds a media row for a file, taking course, step and server project id from a project row
     * with the same file name. When no such project exists the ids stay -1.
     */
    public void putMedia(File f) {
        int courseId = -1;
        int sectionId = -1;
        int projectId = -1;
        boolean isBrush = false;

        Cursor c = getProject(f.getName());
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            courseId = c.getInt(c.getColumnIndex("course_id"));
            // The project's step column feeds the media's sketch_id, and its server_id feeds
            // project_id.
            sectionId = c.getInt(c.getColumnIndex("step"));
            projectId = c.getInt(c.getColumnIndex("server_id"));
            isBrush = (c.getInt(c.getColumnIndex("is_brush")) == 1);
            c.close();
        } else {
            // Without a project row, brush media is recognised only by "brush" appearing in the
            // file name.
            isBrush = f.getName().contains("brush");
        }
        putMedia(f, courseId, sectionId, projectId, isBrush);
    }

    /**
     * Stores a sections response in one transaction. Each Datum gives one sections row from its
     * nested Section and one files row from the Datum itself. Any failed insert rolls the whole
     * response back.
     */
    public void putSections(SectionsResponse sectionsResponse) throws Exception {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            if (sectionsResponse != null && sectionsResponse.getData() != null) {
                for (Datum d : sectionsResponse.getData()) {
                    Section section = d.getSection();

                    // Each sections row replaces any earlier row with the same id.
                    values.clear();
                    values.put("_id", section.getId());
                    values.put("position", section.getPosition());
                    values.put("title", section.getTitle());
                    values.put("description", section.getDescription());
                    values.put("image_count", section.getImagesCount());
                    values.put("enable", section.isEnable());
                    values.put("is_node", section.isIsNode());
                    values.put("created_at", section.getCreatedAt());
                    values.put("parent_id", section.getParentId());
                    values.put("updated_at", section.getUpdatedAt());
                    values.put("locked", section.getLocked());

                    if (db.insertWithOnConflict("sections", null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1) {
                        throw new Exception("insert in db error");
                    } else {
                        L.d("ValnoDorApi", "SECTION ID:" + section.getId() + "IN DB");
                    }

                    // The files row copies the section's parent id into section_parent_id, which
                    // getSimpleFiles and deleteSections filter on.
                    values.clear();
                    values.put("_id", d.getId());
                    values.put("section_id", d.getSectionId());
                    values.put("section_parent_id", section.getParentId());
                    values.put("position", d.getPosition());
                    values.put("url", d.getUri());
                    values.put("enable", d.isEnable());
                    values.put("created_at", d.getCreatedAt());
                    values.put("updated_at", d.getUpdatedAt());

                    if (db.insertWithOnConflict("files", null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1) {
                        throw new Exception("insert in db error");
                    } else {
                        L.d("ValnoDorApi", "FILE ID:" + d.getId() + "IN DB");
                    }
                }
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes every media row with this file name.
     */
    public void removeMedia(String fileName) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            String whereClause = "filename = ?";
            String[] selectionArgs = new String[]{String.valueOf(fileName)};

            db.delete("medias", whereClause, selectionArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes every project row with this file name. removeProject(int) deletes by local _id
     * instead.
     */
    public void removeProject(String fileName) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            String whereClause = "filename = ?";
            String[] selectionArgs = new String[]{String.valueOf(fileName)};

            db.delete("projects", whereClause, selectionArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Changes the file name stored for a project. Media rows keep the old name.
     */
    public void renameProject(String oldName, String newName) throws Exception {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            String whereClause = "filename = ?";
            String[] selectionArgs = new String[]{String.valueOf(oldName)};

            ContentValues values = new ContentValues();
            values.clear();
            values.put("filename", newName);


            if (db.update("projects", values, whereClause, selectionArgs) == -1) {
                throw new Exception("insert in db error");
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Clears the soft-delete flag that markMediaToRemove set, so getMediasToShow lists the media
     * again.
     */
    public void restoreMedia(String fileName) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            String whereClause = "filename = ?";
            String[] selectionArgs = new String[]{String.valueOf(fileName)};

            ContentValues values = new ContentValues();
            values.clear();
            values.put("is_deleted", 0);

            db.update("medias", values, whereClause, selectionArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Stores the sync state of a media by file name, then posts refreshGalleryList to
     * MainActivity's mainHandler so the gallery is redrawn on that handler's thread. The context
     * must be a MainActivity, because the cast here is unconditional.
     */
    public void setMediaSync(final Context activity, String fileName, int i) {

        Log.d("syncMedia", fileName + " set sync " + i);
        String whereClause = "filename = ?";
        String[] selectionArgs = new String[]{String.valueOf(fileName)};

        ContentValues values = new ContentValues();
        values.clear();
        values.put("is_sync", i);

        SQLiteDatabase db = getWritableDatabase();

        db.update("medias", values, whereClause, selectionArgs);

        ((MainActivity) activity).mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ((MainActivity) activity).refreshGalleryList();
            }
        });
    }

    /**
     * Stores the sync state of a project by file name. It posts refreshProjectsList only when the
     * context is a MainActivity; from any other context the row is still updated.
     */
    public void setProjectSync(final Context activity, String fileName, int i) {

        Log.d("syncProj", fileName + " set sync " + i);
        String whereClause = "filename = ?";
        String[] selectionArgs = new String[]{String.valueOf(fileName)};

        ContentValues values = new ContentValues();
        values.clear();
        values.put("is_sync", i);

        SQLiteDatabase db = getWritableDatabase();

        db.update("projects", values, whereClause, selectionArgs);

        // The instanceof check lets this run from other screens without a ClassCastException.
        if (activity instanceof MainActivity)
            ((MainActivity) activity).mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity) activity).refreshProjectsList();
                }
            });
    }

    /**
     * Stores the server's id on the media rows with this file name and returns how many rows
     * changed.
     */
    public int setServerMediaId(String fileName, int serverId) {
        String whereClause = "filename = ?";
        String[] selectionArgs = new String[]{String.valueOf(fileName)};

        ContentValues values = new ContentValues();
        values.clear();
        values.put("server_id", serverId);

        SQLiteDatabase db = getWritableDatabase();

        int result = db.update("medias", values, whereClause, selectionArgs);
        return result;
    }

    /**
     * Stores the server id on the project and returns only the number of project rows changed. The
     * media update that follows doesn't affect the result.
     */
    public int setServerProjectId(String fileName, int serverId) {
        String whereClause = "filename = ?";
        String[] selectionArgs = new String[]{String.valueOf(fileName)};

        ContentValues values = new ContentValues();
        values.clear();
        values.put("server_id", serverId);

        SQLiteDatabase db = getWritableDatabase();

        int result = db.update("projects", values, whereClause, selectionArgs);


        // also link the project's picture and video medias to the server project
        String whereClause1 = "filename = ? OR filename = ? OR filename = ?";
        // The other two names are made by replacing every "png" in the name, so "drawing.png" also
        // matches "drawing.mov" and "drawing.avi".
        String[] selectionArgs1 = new String[]{fileName, fileName.replace("png", "mov"), fileName.replace("png", "avi")};

        ContentValues values1 = new ContentValues();
        values1.clear();
        values1.put("project_id", serverId);

        SQLiteDatabase db1 = getWritableDatabase();

        db1.update("medias", values1, whereClause1, selectionArgs1);


        return result;
    }

    /**
     * Refreshes a media row from the file on disk: updated_at from its modification time, and
     * duration from MediaPlayer for videos. Pictures, and videos that can't be opened, get
     * duration 0.
     */
    public void updateMedia(File f) {
        MediaPlayer mediaPlayer;
        int duration = 0;
        // The assignment inside the condition runs only for video files, so MediaPlayer is never
        // created for pictures.
        if (getMediaTypeFromFile(f) == 1 && (mediaPlayer = (MediaPlayer.create(context, Uri.fromFile(f)))) != null) {
            int d = mediaPlayer.getDuration();
            // Integer arithmetic gives whole seconds plus one: 2500 ms becomes 3, and 999 ms
            // becomes 1.
            duration = (d - d % 1000 + 1000) / 1000;
            mediaPlayer.release();
        } else
            duration = 0;

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            String whereClause = "filename = ?";
            String[] selectionArgs = new String[]{String.valueOf(f.getName())};

            ContentValues values = new ContentValues();
            values.clear();
            values.put("updated_at", f.lastModified());
            values.put("duration", duration);

            db.update("medias", values, whereClause, selectionArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Saves the overlay settings of a project by file name. It clears is_deleted and sets is_brush
     * depending on whether the helper was built with a BrushActivity context. It then returns the
     * project's local _id, or -1 if no row has that name.
     */
    public int updateProject(String fileName, float transparence, float offset_x, float offset_y, float scale_factor, float rotation_angle, int lesson_id, int course_id, int lesson_step) throws Exception {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            String whereClause = "filename = ?";
            String[] selectionArgs = new String[]{String.valueOf(fileName)};

            ContentValues values = new ContentValues();
            values.clear();
            values.put("filename", fileName);
            values.put("transparence", transparence);
            values.put("shift_x", offset_x);
            values.put("shift_y", offset_y);
            values.put("scale", scale_factor);
            values.put("rotate", rotation_angle);
            values.put("sketch_id", lesson_id);
            values.put("course_id", course_id);
            values.put("step", lesson_step);
            values.put("is_deleted", 0);
            // is_brush comes from the context captured in the constructor, not from an argument.
            values.put("is_brush", (context instanceof BrushActivity) ? 1 : 0);
            values.put("updated_at", ProjectsTable.getCurrentStringDate());

            if (db.update("projects", values, whereClause, selectionArgs) == -1) {
                throw new Exception("insert in db error");
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // The lookup runs after the transaction has been committed, so it sees the updated row.
        int projectId = -1;
        Cursor c = getProject(fileName);
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            projectId = c.getInt(c.getColumnIndex("_id"));
        }
        c.close();

        return projectId;
    }

    /**
     * Applies server project values to the local row with this file name, marking it not deleted
     * and is_sync 0. Unlike updateProject it takes isBrush and the update time as arguments, and
     * it runs without a transaction.
     */
    public void updateProjectFromServer(String fileName, float transparence, float offset_x, float offset_y, float scale_factor, float rotation_angle, int lesson_id, int course_id, int lesson_step, long updatedAt, boolean isBrush) throws Exception {
        // A server value of 0 for lesson or course is stored as -1, the same "none" value that
        // addProject uses.
        if (lesson_id == 0)
            lesson_id = -1;
        if (course_id == 0)
            course_id = -1;

        SQLiteDatabase db = getWritableDatabase();

        String whereClause = "filename = ?";
        String[] selectionArgs = new String[]{String.valueOf(fileName)};

        ContentValues values = new ContentValues();
        values.clear();
        values.put("filename", fileName);
        values.put("transparence", transparence);
        values.put("shift_x", offset_x);
        values.put("shift_y", offset_y);
        values.put("scale", scale_factor);
        values.put("rotate", rotation_angle);
        values.put("sketch_id", lesson_id);
        values.put("course_id", course_id);
        values.put("step", lesson_step);
        values.put("is_sync", 0);
        values.put("is_deleted", 0);
        values.put("is_brush", (isBrush) ? 1 : 0);
        values.put("updated_at", ProjectsTable.getStringDate(updatedAt));

        if (db.update("projects", values, whereClause, selectionArgs) == -1) {
            throw new Exception("insert in db error");
        }
    }


    /**
     * Emits enabled lessons whose _id is in the comma-separated lessons string, optionally
     * filtered by title, ordered by position. For "3,5" with search "cat" the SQL reads "_id IN
     * (?, ?) AND title LIKE ?", with arguments ["3", "5", "%cat%"].
     */
    public Observable<Cursor> getLessonsList(final String lessons, final String search) throws Exception {
        Callable<Cursor> query = new Callable<Cursor>() {
            @Override
            public Cursor call() {
                String[] args = new String[1];
                args[0] = lessons;


                String searchTitle;

                if (search == null || search.equals("")) {
                    searchTitle = "";
                } else {
                    searchTitle = " AND title LIKE ? ";
                }

                // The id placeholders are counted before the search term is appended, so the IN
                // list gets exactly one marker per id.
                List<String> queryArgs = splitIdList(lessons);
                String idPlaceholders = placeholders(queryArgs.size());
                // The search argument must come last, after the ids, to line up with the marker
                // order in the SQL.
                if (!searchTitle.isEmpty()) {
                    queryArgs.add("%" + search + "%");
                }

                Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM lessons WHERE _id IN (" + idPlaceholders + ") " + searchTitle
                        + " AND enabled = 1  ORDER BY position",
                        queryArgs.toArray(new String[queryArgs.size()]));
                return cursor;
            }

        };

        return makeObservable(query)
                .subscribeOn(Schedulers.computation());
    }


    /**
     * Looks up projects by server_id, the id that setServerProjectId stored, rather than by local
     * _id.
     */
    public Cursor getProject(int projectId) {
        SQLiteDatabase db = getReadableDatabase();

        String whereClause = "server_id = ?";
        String[] selectionArgs = new String[]{String.valueOf(projectId)};
        Cursor cursor = db.query("projects", null, whereClause, selectionArgs, null, null, "_id");

        return cursor;
    }

    /**
     * Deletes the project with this local _id.
     */
    public void removeProject(int id) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            String whereClause = "_id = ?";
            String[] selectionArgs = new String[]{String.valueOf(id)};

            db.delete("projects", whereClause, selectionArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Passing duration 0 makes addMedia measure videos itself, and both timestamps are set to the
     * file's modification time.
     */
    public void putMedia(File f, int course_id, int lesson_id, int projectId, boolean isBrush) {
        addMedia(f, course_id, lesson_id, projectId, isBrush, 0f, f.lastModified(), f.lastModified());

    }

    /**
     * Rewrites an existing media row, found by file name, with values from the server. It picks
     * the type and measures a 0 duration the same way as addMedia, and the result is only logged.
     */
    public void updateMedia(File f, int course_id, int lesson_id, int projectId, boolean isBrush, float duration, long created_at, long updated_at) {

        SQLiteDatabase db = getWritableDatabase();
        String where = "filename = ?";
        String[] values = new String[]{String.valueOf(f.getName())};

        String type = "ARPicture";
        if (getMediaTypeFromFile(f) == 1) {
            if (duration == 0 && context != null) {
                MediaPlayer mediaPlayer = MediaPlayer.create(context, Uri.fromFile(f));
                if (mediaPlayer != null) {
                    float d = mediaPlayer.getDuration();
                    duration = (int) ((d - d % 1000f + 1000f) / 1000f);
                    mediaPlayer.release();
                }
            }

            type = "ARVideo";
            if (isBrush) {
                type = "BRVideo";
            }
        } else {
            if (isBrush)
                type = "BRPicture";
        }


        ContentValues cv = new ContentValues();

        cv.clear();

        cv.put("is_brush", (isBrush) ? 1 : 0);
        cv.put("is_deleted", 0);
        // Unlike addMedia, this marks the row as synced, since its values come from the server.
        cv.put("is_sync", 1);
        cv.put("project_id", projectId);
        cv.put("course_id", course_id);
        cv.put("sketch_id", lesson_id);
        cv.put("type", type);
        cv.put("duration", (int) duration);
        cv.put("created_at", created_at);
        cv.put("updated_at", updated_at);
        cv.put("duration", duration);

        long res = db.update("medias", cv, where, values);
        Log.d("syncMedia", "update result:" + res);
    }
}
