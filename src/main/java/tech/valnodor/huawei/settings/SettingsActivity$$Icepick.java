/*
 * Saves the activity's pages list into a Bundle under "pages" and reads it back on restore, so the
 * pager can rebuild the same page stack after the activity is recreated.
 */
package tech.valnodor.huawei.settings;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class SettingsActivity$$Icepick<T extends SettingsActivity> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("tech.valnodor.huawei.settings.SettingsActivity$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // With no saved state, pages keeps its initial value and the superclass restore is skipped as
    // well.
    if (state == null) {
      return;
    }
    target.pages = H.getIntegerArrayList(state, "pages");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putIntegerArrayList(state, "pages", target.pages);
  }
}
