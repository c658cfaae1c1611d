/*
 * Connects FeedSectionPageFragment's feedRecycler and lock to views in the inflated layout, on top
 * of the base fragment's bindings, and clears them on unbind. A missing required id fails in the
 * constructor, and a second unbind throws.
 */
package tech.valnodor.huawei.feed;

import android.view.View;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.Utils;

import tech.valnodor.huawei.R;
import tech.valnodor.huawei.application.BaseFragment_ViewBinding;

public class FeedSectionPageFragment_ViewBinding extends BaseFragment_ViewBinding {
  private FeedSectionPageFragment target;

  @UiThread
  public FeedSectionPageFragment_ViewBinding(FeedSectionPageFragment target, View source) {
    super(target, source);

    this.target = target;

    target.feedRecycler = Utils.findRequiredViewAsType(source, R.id.feed_recycler, "field 'feedRecycler'", RecyclerView.class);
    // lock is bound as a plain View, so any view type carrying id purchase_lock satisfies it.
    target.lock = Utils.findRequiredView(source, R.id.purchase_lock, "field 'lock'");
  }

  @Override
  public void unbind() {
    FeedSectionPageFragment target = this.target;
    // The first unbind sets target to null, so a repeat call is refused here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.feedRecycler = null;
    target.lock = null;

    super.unbind();
  }
}
