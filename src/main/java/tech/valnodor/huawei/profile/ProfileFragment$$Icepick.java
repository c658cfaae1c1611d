/*
 * Saves a ProfileFragment's currentPosition into a Bundle and reads it back, using helper H, whose
 * keys are prefixed with this class's name. restore returns at once for a null Bundle; otherwise
 * it sets the field before calling the parent's restore. save calls the parent's save first and
 * then writes the field.
 */
package tech.valnodor.huawei.profile;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class ProfileFragment$$Icepick<T extends ProfileFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();

  private static final Injector.Helper H = new Injector.Helper("tech.valnodor.huawei.profile.ProfileFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.currentPosition = H.getInt(state, "currentPosition");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putInt(state, "currentPosition", target.currentPosition);
  }
}
