/*
 * Saves the pager, header, scroll and open-section fields of a FeedFragment into a Bundle and
 * reads them back, passing through the parent injector so state above this class is kept as well.
 */
package tech.valnodor.huawei.feed;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class FeedFragment$$Icepick<T extends FeedFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
  private static final Injector.Helper H = new Injector.Helper("tech.valnodor.huawei.feed.FeedFragment$$Icepick.", BUNDLERS);

  /**
   * A null bundle, as on first creation, returns at once and leaves the fields at their initial
   * values; otherwise each key is read into the fragment, and then the parent restores its own
   * state.
   */
  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.currentPage = H.getInt(state, "currentPage");
    target.currentHeaderPage = H.getInt(state, "currentHeaderPage");
    target.scrolledPosition = H.getInt(state, "scrolledPosition");
    target.scrollingNowToRight = H.getBoolean(state, "scrollingNowToRight");
    target.sectionIsOpen = H.getBoolean(state, "sectionIsOpen");
    target.sectionId = H.getInt(state, "sectionId");
    target.parentId = H.getInt(state, "parentId");
    super.restore(target, state);
  }

  /**
   * Parent state is written first, then the same seven keys that restore reads; a key renamed in
   * one method must be renamed in the other or that field silently comes back as its default.
   */
  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putInt(state, "currentPage", target.currentPage);
    H.putInt(state, "currentHeaderPage", target.currentHeaderPage);
    H.putInt(state, "scrolledPosition", target.scrolledPosition);
    H.putBoolean(state, "scrollingNowToRight", target.scrollingNowToRight);
    H.putBoolean(state, "sectionIsOpen", target.sectionIsOpen);
    H.putInt(state, "sectionId", target.sectionId);
    H.putInt(state, "parentId", target.parentId);
  }
}
