/*
 * Decides which popup, if any, to show each time the main screen is created, and keeps the
 * free-lesson progress that some popups depend on. Progress lives in the private preferences file
 * as a set of completed free-lesson ids, a flag saying a free lesson was tried, and a flag saying
 * a free-lesson popup is pending. The lesson order comes from the database helper's free-lesson
 * list. popupOnCreate is the entry point. On an instance's first call it either grants the next
 * free lesson (after a push or a new morning) or arms an alarm for tomorrow morning, then it walks
 * a fixed priority list of popups.
 */
package tech.valnodor.huawei.hints;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import tech.valnodor.huawei.AlarmReceiver;
import tech.valnodor.huawei.ZeroActivity;
import tech.valnodor.huawei.database.table.ValnoDorDatabaseHelper;
import tech.valnodor.huawei.purchase.Products;

public class PopupManager {
    /**
     * Return codes of popupOnCreate; POPUP_NONE is also what getNextFreeLessonId returns when
     * there is no lesson cursor.
     */
    public static final int POPUP_NONE = -1;
    public static final int POPUP_RATEUS = 0;
    public static final int POPUP_FREELESSON = 1;
    public static final int POPUP_NEWS = 2;
    public static final int POPUP_PAY_FIRST_START = 3;
    public static final int POPUP_PAY = 4;
    public static final int POPUP_VIDEOHINT = 5;
    public static final String EXTRA_SHOW_COUNT = "show_count";
    public static final String EXTRA_LAUNCH_VIDEO_HINT = "launch_video_hint_count";
    /**
     * Local time of day used both as the alarm time and as the boundary tested in oneDayPassed.
     */
    public static final int HOUR_OF_POPUP = 9;
    public static final int MINUTE_OF_POPUP = 0;
    private static final String EXTRA_OPEN_TIME = "open_time";
    private static final String EXTRA_START_POPUP = "start_popup_showed";

    Context context;
    /**
     * Counts popupOnCreate calls on this instance: only the first call runs the daily logic, and
     * multiples of three may yield the pay popup.
     */
    int popupCount = 0;
    private boolean freeLessonPopupShowed = false;
    /**
     * Set only on the first call, from the intent extra, and cleared once POPUP_FREELESSON has
     * been returned for it.
     */
    private boolean popupFromPushMessage;

    public PopupManager(Context context) {
        this.context = context;
    }

    /**
     * Always sets the tried flag. The id is added to the done set only if it matches one of the
     * database's free lessons, compared as trimmed strings; in that case game_popup_needed is also
     * raised, so a later popupOnCreate can return POPUP_FREELESSON. An id not in the list changes
     * nothing else.
     */
    public void addFreeLessonsDone(int lessonId) {
        SharedPreferences sp = context.getSharedPreferences("valnodorPrivatePrefs", Context.MODE_PRIVATE);
        sp.edit().putBoolean("freelesson_once_tried", true).apply();
        ValnoDorDatabaseHelper databaseHelper = new ValnoDorDatabaseHelper(context);
        ArrayList<String> freeLessonIds = databaseHelper.getFreeLessonsIdsList();
        if (freeLessonIds == null) return;
        String lessonIdS = String.valueOf(lessonId);
        for (String freeLessonId : freeLessonIds) {
            if (freeLessonId.trim().equals(lessonIdS)) {
                Set<String> doneLessons = sp.getStringSet("extra_done_lessons", null);
                if (doneLessons == null) {
                    doneLessons = new HashSet<>();
                }
                // add to a copy: with the stored instance changed, the editor sees nothing to write
                doneLessons = new HashSet<>(doneLessons);
                doneLessons.add(lessonIdS);
                sp.edit().putStringSet("extra_done_lessons", doneLessons).putBoolean("game_popup_needed", true).apply();
            }
        }
    }

    /**
     * Completes whichever lesson getNextFreeLessonId finds first; once every lesson is done that
     * id is -1.
     */
    public void addFreeLessonsDone() {
        addFreeLessonsDone(getNextFreeLessonId());
    }

    public void cancelAlarm() {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        // Request code 1005 and an intent for the same receiver match initAlarm, so this resolves
        // to the same PendingIntent and cancels that alarm.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 1005, intent, 0);
        alarmMgr.cancel(alarmIntent);
    }

    /**
     * Returns the free lessons still locked. Done lessons at the front of the list are skipped,
     * the first undone one stays open, and every lesson after it is blocked. Example: list 10, 11,
     * 12, 13 with done {10} stops at 11, steps past it, and returns [12, 13]. A null cursor gives
     * an empty list.
     */
    public ArrayList<Integer> getBlockedLessons() {
        ValnoDorDatabaseHelper databaseHelper = new ValnoDorDatabaseHelper(context);
        ArrayList<Integer> blockedLessons = new ArrayList<>();
        SharedPreferences sp = context.getSharedPreferences("valnodorPrivatePrefs", Context.MODE_PRIVATE);
        Set<String> doneLessons = sp.getStringSet("extra_done_lessons", null);
        Cursor lessons = databaseHelper.getFreeLessonsList();
        if (lessons == null) return blockedLessons;
        lessons.moveToFirst();
        while (!lessons.isAfterLast()) {
            int lessonId = lessons.getInt(lessons.getColumnIndex("_id"));
            if (doneLessons != null && doneLessons.contains(String.valueOf(lessonId))) {
                lessons.moveToNext();
                // Finding any completed lesson also records that a free lesson was tried.
                sp.edit().putBoolean("freelesson_once_tried", true).apply();
            } else {
                break;
            }
        }
        // Steps over the first undone lesson so it is not reported as blocked.
        lessons.moveToNext();
        while (!lessons.isAfterLast()) {
            int lessonId = lessons.getInt(lessons.getColumnIndex("_id"));
            blockedLessons.add(lessonId);
            lessons.moveToNext();
        }
        lessons.close();
        return blockedLessons;
    }

    /**
     * Looks only at the first lesson in list order. It returns that lesson's image url, or an
     * empty string when there is no cursor or that lesson is already done.
     */
    public String getFirstFreeImage() {
        ValnoDorDatabaseHelper databaseHelper = new ValnoDorDatabaseHelper(context);
        SharedPreferences sp = context.getSharedPreferences("valnodorPrivatePrefs", Context.MODE_PRIVATE);
        Set<String> doneLessons = sp.getStringSet("extra_done_lessons", null);
        Cursor lessons = databaseHelper.getFreeLessonsList();
        if (lessons == null) {
            return "";
        }
        if (!lessons.moveToFirst()) {
            lessons.close();
            return "";
        }
        int lessonId = lessons.getInt(lessons.getColumnIndex("_id"));
        if (doneLessons != null && doneLessons.contains(String.valueOf(lessonId))) {
            lessons.close();
            return "";
        }
        String imageUrl = lessons.getString(lessons.getColumnIndex("image_url"));
        lessons.close();
        return imageUrl;
    }

    public boolean getFreeLessonOnceTried() {
        SharedPreferences sp = context.getSharedPreferences("valnodorPrivatePrefs", Context.MODE_PRIVATE);
        return sp.getBoolean("freelesson_once_tried", false);
    }

    /**
     * Returns the cursor positioned on the first lesson not in the done set. When all are done it
     * returns null and clears the pending free-lesson flag; without a lesson cursor it also returns
     * null. The caller receives the open cursor.
     */
    public Cursor getNextFreeLesson() {
        ValnoDorDatabaseHelper databaseHelper = new ValnoDorDatabaseHelper(context);
        SharedPreferences sp = context.getSharedPreferences("valnodorPrivatePrefs", Context.MODE_PRIVATE);
        Set<String> doneLessons = sp.getStringSet("extra_done_lessons", null);
        Cursor lessons = databaseHelper.getFreeLessonsList();
        if (lessons == null) return null;
        lessons.moveToFirst();
        while (!lessons.isAfterLast()) {
            int lessonId = lessons.getInt(lessons.getColumnIndex("_id"));
            if (doneLessons != null && doneLessons.contains(String.valueOf(lessonId))) {
                lessons.moveToNext();
            } else {
                break;
            }
        }
        if (lessons.isAfterLast()) {
            sp.edit().putBoolean("game_popup_needed", false).apply();
            lessons.close();
            return null;
        }
        return lessons;
    }

    /**
     * Same walk as getNextFreeLesson, but returns only the id. The result is -1 when every lesson
     * is done or the list is empty, and both cases clear the pending flag; it is also -1
     * (POPUP_NONE) when there is no cursor.
     */
    public int getNextFreeLessonId() {
        ValnoDorDatabaseHelper databaseHelper = new ValnoDorDatabaseHelper(context);
        SharedPreferences sp = context.getSharedPreferences("valnodorPrivatePrefs", Context.MODE_PRIVATE);
        Set<String> doneLessons = sp.getStringSet("extra_done_lessons", null);
        Cursor lessons = databaseHelper.getFreeLessonsList();
        if (lessons == null) return POPUP_NONE;
        lessons.moveToFirst();
        int lessonId = 0;
        while (!lessons.isAfterLast()) {
            lessonId = lessons.getInt(lessons.getColumnIndex("_id"));
            if (doneLessons != null && doneLessons.contains(String.valueOf(lessonId))) {
                lessons.moveToNext();
            } else {
                break;
            }
        }
        if (lessons.isAfterLast()) {
            sp.edit().putBoolean("game_popup_needed", false).apply();
            lessons.close();
            return -1;
        }
        lessons.close();
        return lessonId;
    }

    /**
     * Schedules a wake-up broadcast for tomorrow at HOUR_OF_POPUP:MINUTE_OF_POPUP local time,
     * keeping the current seconds and milliseconds. Example: called at 14:30:12 on the 5th, it
     * fires at 09:00:12 on the 6th.
     */
    public void initAlarm(SimpleDateFormat sdf) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // The day is added first, so the target is tomorrow even when this runs before nine.
        calendar.add(Calendar.DATE, 1);
        calendar.set(Calendar.HOUR_OF_DAY, HOUR_OF_POPUP);
        calendar.set(Calendar.MINUTE, MINUTE_OF_POPUP);
        Log.d("popuptest", "calendar set to " + sdf.format(calendar.getTime()));
        Intent intent = new Intent(context, AlarmReceiver.class);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 1005, intent, 0);
        alarmMgr.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
    }

    /**
     * True whenever the stored open time is earlier than today at nine, whatever the time is now.
     * Example: last opened yesterday 22:00 and now 10:00 gives true. Last opened today 06:00 and
     * now 07:00 also gives true. Last opened today 09:30 gives false, and no stored time (0) gives
     * false.
     */
    public boolean oneDayPassed(SimpleDateFormat sdf) {
        SharedPreferences sp = context.getSharedPreferences("valnodorPrivatePrefs", Context.MODE_PRIVATE);
        long timeLastOpened = sp.getLong(EXTRA_OPEN_TIME, 0);
        Log.d("popuptest", "timeLastOpened:" + timeLastOpened);
        if (timeLastOpened != 0) {
            Calendar calendarLastOpen = Calendar.getInstance();
            calendarLastOpen.setTimeInMillis(timeLastOpened);
            Calendar calendarMorning = Calendar.getInstance();
            calendarMorning.setTimeInMillis(System.currentTimeMillis());
            calendarMorning.set(Calendar.HOUR_OF_DAY, HOUR_OF_POPUP);
            calendarMorning.set(Calendar.MINUTE, MINUTE_OF_POPUP);
            Log.d("popuptest", "date last opened " + sdf.format(calendarLastOpen.getTime()));
            Log.d("popuptest", "date morning " + sdf.format(calendarMorning.getTime()));
            if (calendarLastOpen.before(calendarMorning)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns one POPUP_* code per screen creation, and the first matching branch wins. The order
     * is: push-triggered free lesson, first-start pay popup, video hint, unseen news, rate-us
     * after six counted shows, then the pay popup on every third call or a pending free lesson.
     */
    public int popupOnCreate(Intent intent) {
        popupCount++;
        SharedPreferences sp = context.getSharedPreferences("valnodorPrivatePrefs", Context.MODE_PRIVATE);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss", Locale.US);
        // On a locked product, a push or a new morning grants a lesson, and otherwise tomorrow's
        // alarm is armed. The open time is stored only after oneDayPassed has read the old one.
        if (popupCount == 1) {
            if (!Products.PRODUCTS.isUnlocked()) {
                popupFromPushMessage = intent.getBooleanExtra("extra_should_free_lesson", false);
                boolean shouldFreeLesson = popupFromPushMessage || oneDayPassed(sdf);
                if (shouldFreeLesson) {
                    addFreeLessonsDone();
                } else {
                    initAlarm(sdf);
                }
                sp.edit().putLong(EXTRA_OPEN_TIME, System.currentTimeMillis()).apply();
            } else {
                // Unlocked products get no reminder, so any pending alarm is cancelled.
                cancelAlarm();
            }
        }
        // Defaults to true, so the very first run on a locked product returns the first-start pay
        // popup and then clears the flag.
        boolean start_popup_showed = sp.getBoolean(EXTRA_START_POPUP, true);
        int video_hint = sp.getInt(EXTRA_LAUNCH_VIDEO_HINT, 0);
        int showCount = sp.getInt(EXTRA_SHOW_COUNT, 0);
        // The stored show count grows on every call, and a negative stored value stops it growing.
        // The increment comes before the check below, so the call that raises it from 5 to 6
        // already reaches rate-us.
        if (showCount >= 0) {
            sp.edit().putInt(EXTRA_SHOW_COUNT, ++showCount).apply();
        }
        if (popupFromPushMessage) {
            popupFromPushMessage = false;
            return POPUP_FREELESSON;
        } else if (start_popup_showed && !Products.PRODUCTS.isUnlocked()) {
            sp.edit().putBoolean(EXTRA_START_POPUP, false).apply();
            return POPUP_PAY_FIRST_START;
        } else if ((video_hint == 0 && popupCount == 2) || (video_hint < 3 && popupCount == 1)) {
            sp.edit().putInt(EXTRA_LAUNCH_VIDEO_HINT, video_hint + 1).apply();
            return POPUP_VIDEOHINT;
        } else if (ZeroActivity.newsToShow != null && ZeroActivity.newsToShow.getData() != null && popupCount == 1) {
            SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(context);
            Set<String> shownNews = shp.getStringSet("showed_news_list", null);
            String newsId = String.valueOf(ZeroActivity.newsToShow.getData().getId());
            if (shownNews == null || !shownNews.contains(newsId)) {
                return POPUP_NEWS;
            } else {
                return POPUP_NONE;
            }
        } else if (showCount >= 6) {
            return POPUP_RATEUS;
        } else {
            if (!Products.PRODUCTS.isUnlocked()) {
                boolean game_popup_needed = context.getSharedPreferences("valnodorPrivatePrefs", Context.MODE_PRIVATE).getBoolean("game_popup_needed", false);
                // Example: calls 3, 6 and 9 return POPUP_PAY whenever no earlier branch matched.
                if (popupCount % 3 == 0) {
                    return POPUP_PAY;
                } else if (game_popup_needed) {
                    return POPUP_FREELESSON;
                } else {
                    return POPUP_NONE;
                }
            } else {
                if (popupCount % 3 == 0) {
                    return POPUP_PAY;
                }
                return POPUP_NONE;
            }
        }
    }
}
