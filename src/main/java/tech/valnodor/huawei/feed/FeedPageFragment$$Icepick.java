/*
 * Saves and restores FeedPageFragment's searchWord through a Bundle with the icepick library, so a
 * typed search survives the fragment being recreated. save lets the parent write its state first
 * and then adds the field; restore reads the field first and then hands the bundle to the parent.
 */
package tech.valnodor.huawei.feed;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class FeedPageFragment$$Icepick<T extends FeedPageFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
  private static final Injector.Helper H = new Injector.Helper("tech.valnodor.huawei.feed.FeedPageFragment$$Icepick.", BUNDLERS);
  @Override public void restore(T target, Bundle state) {
    // With no saved state, restore returns before touching anything, so searchWord keeps its
    // initial empty string on a first launch.
    if (state == null) {
      return;
    }
    target.searchWord = H.getString(state, "searchWord");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putString(state, "searchWord", target.searchWord);
  }
}
