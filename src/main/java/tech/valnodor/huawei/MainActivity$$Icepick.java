/*
 * Saves and restores MainActivity's currentCheck tab index through a Bundle for Icepick. When the
 * Bundle is null, restore leaves the field at its default. Otherwise it reads the int before the
 * parent injector restores its own fields.
 */
package tech.valnodor.huawei;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class MainActivity$$Icepick<T extends MainActivity> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("tech.valnodor.huawei.MainActivity$$Icepick.", BUNDLERS);

  @Override
  public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.currentCheck = H.getInt(state, "currentCheck");
    super.restore(target, state);
  }

  @Override
  public void save(T target, Bundle state) {
    super.save(target, state);
    H.putInt(state, "currentCheck", target.currentCheck);
  }
}
