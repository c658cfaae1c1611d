/*
 * Saves the fragment's @State fields into an Android Bundle and reads them back, acting as the
 * Icepick Injector for SchoolFragment. save lets the superclass write first and then stores ten
 * int and boolean fields, each under its own key. restore reads the same keys back and then hands
 * the bundle to the superclass. Every key goes through one shared helper, which is built with this
 * class name as its key prefix.
 */
package tech.valnodor.huawei.school;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class SchoolFragment$$Icepick<T extends tech.valnodor.huawei.school.SchoolFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("tech.valnodor.huawei.school.SchoolFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null bundle means nothing was saved, so every field keeps its declared initial value.
    if (state == null) {
      return;
    }
    // Each key here must match the one written in save, or that field is not restored.
    target.currentHeaderPage = H.getInt(state, "currentHeaderPage");
    target.scrolledPosition = H.getInt(state, "scrolledPosition");
    target.currentPage = H.getInt(state, "currentPage");
    target.lessonId = H.getInt(state, "lessonId");
    target.courseId = H.getInt(state, "courseId");
    target.sectionIsOpen = H.getBoolean(state, "sectionIsOpen");
    target.subSectionIsOpen = H.getBoolean(state, "subSectionIsOpen");
    target.currentItem = H.getInt(state, "currentItem");
    target.type = H.getInt(state, "type");
    target.opened = H.getInt(state, "opened");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putInt(state, "currentHeaderPage", target.currentHeaderPage);
    H.putInt(state, "scrolledPosition", target.scrolledPosition);
    H.putInt(state, "currentPage", target.currentPage);
    H.putInt(state, "lessonId", target.lessonId);
    H.putInt(state, "courseId", target.courseId);
    H.putBoolean(state, "sectionIsOpen", target.sectionIsOpen);
    H.putBoolean(state, "subSectionIsOpen", target.subSectionIsOpen);
    H.putInt(state, "currentItem", target.currentItem);
    H.putInt(state, "type", target.type);
    H.putInt(state, "opened", target.opened);
  }
}
