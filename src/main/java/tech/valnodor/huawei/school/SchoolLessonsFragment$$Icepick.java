/*
 * Saves the fragment's searchWord into a Bundle and reads it back. restore does nothing when the
 * bundle is null. Otherwise it sets the field before the superclass injector runs, while save lets
 * the superclass write first.
 */
package tech.valnodor.huawei.school;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class SchoolLessonsFragment$$Icepick<T extends tech.valnodor.huawei.school.SchoolLessonsFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper helper = new Injector.Helper("tech.valnodor.huawei.school.SchoolLessonsFragment$$Icepick.", BUNDLERS);
  @Override public void restore(T target, Bundle state) {
    if (state == null) return;
    target.searchWord = helper.getString(state, "searchWord");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    helper.putString(state, "searchWord", target.searchWord);
  }
}
