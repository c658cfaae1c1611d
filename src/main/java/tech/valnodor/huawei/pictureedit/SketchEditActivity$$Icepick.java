/*
 * Copies the nine @State fields of SketchEditActivity into a Bundle and back, under the same key
 * names on both sides. Renaming or adding a field therefore needs matching changes in both save
 * and restore. The helper is built with this class's name as a key prefix and with a bundler map
 * that stays empty, because every field is a plain int or boolean.
 */
package tech.valnodor.huawei.pictureedit;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class SketchEditActivity$$Icepick<T extends SketchEditActivity> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("tech.valnodor.huawei.pictureedit.SketchEditActivity$$Icepick.", SketchEditActivity$$Icepick.BUNDLERS);

  /**
   * A null Bundle means there is no saved state, so the fields keep their initialisers and
   * super.restore is skipped as well.
   */
  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.linesThresh = H.getInt(state, "linesThresh");
    target.fillThresh = H.getInt(state, "fillThresh");
    target.original = H.getBoolean(state, "original");
    target.fill = H.getBoolean(state, "fill");
    target.savedfill = H.getBoolean(state, "savedfill");
    target.fillProgress = H.getInt(state, "fillProgress");
    target.savedfillProgress = H.getInt(state, "savedfillProgress");
    target.linesProgress = H.getInt(state, "linesProgress");
    target.savedlinesProgress = H.getInt(state, "savedlinesProgress");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putInt(state, "linesThresh", target.linesThresh);
    H.putInt(state, "fillThresh", target.fillThresh);
    H.putBoolean(state, "original", target.original);
    H.putBoolean(state, "fill", target.fill);
    H.putBoolean(state, "savedfill", target.savedfill);
    H.putInt(state, "fillProgress", target.fillProgress);
    H.putInt(state, "savedfillProgress", target.savedfillProgress);
    H.putInt(state, "linesProgress", target.linesProgress);
    H.putInt(state, "savedlinesProgress", target.savedlinesProgress);
  }
}
