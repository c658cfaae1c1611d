package tech.valnodor.huawei.view;

import android.graphics.Bitmap;

/**
 * Implemented by the host that opens a new project from a library picture or from a lesson.
 * createNewProjectFromAssetWithCheck may be called off the main thread.
 */
public interface openProjectsListener {
    void createNewProjectFromAssetWithCheck(Bitmap bitmap, int index);

    void createNewProjectLessonWithCheck(int lessonId, int position, boolean isFreePractice, boolean isFreeFirst);
}
