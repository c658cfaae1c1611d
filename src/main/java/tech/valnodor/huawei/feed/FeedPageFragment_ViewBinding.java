/*
 * Connects FeedPageFragment's feedRecycler and notFoundContainer to views in the inflated layout,
 * on top of the base fragment's own bindings, and clears them again. The constructor fails when a
 * required id is absent from source, and unbind works only once.
 */
package tech.valnodor.huawei.feed;

import android.view.View;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.Utils;

import tech.valnodor.huawei.R;
import tech.valnodor.huawei.application.BaseFragment_ViewBinding;

public class FeedPageFragment_ViewBinding extends BaseFragment_ViewBinding {
  private FeedPageFragment target;

  @UiThread
  public FeedPageFragment_ViewBinding(FeedPageFragment target, View source) {
    super(target, source);

    this.target = target;

    // This fails with the quoted field name when the view is missing or is not a RecyclerView.
    target.feedRecycler = Utils.findRequiredViewAsType(source, R.id.feed_recycler, "field 'feedRecycler'", RecyclerView.class);
    target.notFoundContainer = Utils.findRequiredView(source, R.id.not_found_container, "field 'notFoundContainer'");
  }

  @Override
  public void unbind() {
    FeedPageFragment target = this.target;
    // target was set to null by the first unbind, so a second call throws instead of clearing
    // twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.feedRecycler = null;
    target.notFoundContainer = null;

    super.unbind();
  }
}
