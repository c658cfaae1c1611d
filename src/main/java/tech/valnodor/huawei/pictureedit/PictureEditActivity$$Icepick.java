/*
 * Copies the activity's nine @State fields (threshold values, slider positions and their saved
 * snapshots, and the fill and original flags) into a Bundle and back, so they survive activity
 * recreation. The key strings must match exactly between save and restore. Each direction also
 * delegates to the Icepick superclass, which handles the parent's state.
 */
package tech.valnodor.huawei.pictureedit;

// Generated code from Icepick. Do not modify!
public class PictureEditActivity$$Icepick<T extends tech.valnodor.huawei.pictureedit.PictureEditActivity> extends icepick.Injector.Object<T> {
  private static final java.util.Map<java.lang.String, icepick.Bundler<?>> BUNDLERS = new java.util.HashMap<java.lang.String, icepick.Bundler<?>>();
  private static final icepick.Injector.Helper H = new icepick.Injector.Helper("tech.valnodor.huawei.pictureedit.PictureEditActivity$$Icepick.", BUNDLERS);

  @Override public void restore(T target, android.os.Bundle state) {
    // A null bundle means a fresh start, so the field initializers in the activity are kept.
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

  @Override public void save(T target, android.os.Bundle state) {
    // Superclass state is written first here, while restore reads this class's keys before
    // delegating.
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
