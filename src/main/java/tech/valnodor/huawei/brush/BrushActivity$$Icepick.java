/*
 * Copies three int fields of a BrushActivity into a Bundle on save and reads them back on restore,
 * through an Icepick helper built with a class-name prefix. The superclass injector runs first on
 * save and last on restore.
 */
package tech.valnodor.huawei.brush;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class BrushActivity$$Icepick<T extends BrushActivity> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("tech.valnodor.huawei.brush.BrushActivity$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null bundle means nothing was saved, so the fields keep their current values and the
    // superclass restore is skipped as well.
    if (state == null) {
      return;
    }
    target.currentVideoPart = H.getInt(state, "currentVideoPart");
    target.undoStepTotal = H.getInt(state, "undoStepTotal");
    target.undoCurrentStep = H.getInt(state, "undoCurrentStep");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putInt(state, "currentVideoPart", target.currentVideoPart);
    H.putInt(state, "undoStepTotal", target.undoStepTotal);
    H.putInt(state, "undoCurrentStep", target.undoCurrentStep);
  }
}
