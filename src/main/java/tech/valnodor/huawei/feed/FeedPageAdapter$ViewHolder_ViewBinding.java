/*
 * Fills a FeedPageAdapter.ViewHolder's image, title and lock fields from one inflated section
 * layout and sends header taps to onOpenSectionClick with the tapped view. It has no base binding,
 * so unbind clears every field itself. The constructor must run before unbind, and a second unbind
 * throws.
 */
package tech.valnodor.huawei.feed;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.facebook.drawee.view.SimpleDraweeView;

import tech.valnodor.huawei.R;

public class FeedPageAdapter$ViewHolder_ViewBinding implements Unbinder {
  private FeedPageAdapter.ViewHolder target;

  /**
   * The section header is kept only so unbind can detach its listener.
   */
  private View view7f0902db;

  @UiThread
  public FeedPageAdapter$ViewHolder_ViewBinding(final FeedPageAdapter.ViewHolder target, View source) {
    this.target = target;

    View view;
    // Each lookup throws if the id is missing or the view is not the expected type. The holder's
    // constructor uses these views right after binding, so they must be non-null.
    target.mBigImageView = Utils.findRequiredViewAsType(source, R.id.big_image, "field 'mBigImageView'", SimpleDraweeView.class);
    target.mSmallTopLeft = Utils.findRequiredViewAsType(source, R.id.small_image_left_top, "field 'mSmallTopLeft'", SimpleDraweeView.class);
    target.mSmallTopRight = Utils.findRequiredViewAsType(source, R.id.small_image_right_top, "field 'mSmallTopRight'", SimpleDraweeView.class);
    target.mSmallBottomLeft = Utils.findRequiredViewAsType(source, R.id.small_image_left_bottom, "field 'mSmallBottomLeft'", SimpleDraweeView.class);
    target.mSmallBottomRight = Utils.findRequiredViewAsType(source, R.id.small_image_right_bottom, "field 'mSmallBottomRight'", SimpleDraweeView.class);
    target.titleView = Utils.findRequiredViewAsType(source, R.id.title, "field 'titleView'", TextView.class);
    target.mLock = Utils.findRequiredView(source, R.id.purchase_lock, "field 'mLock'");
    view = Utils.findRequiredView(source, R.id.section_header, "method 'onOpenSectionClick'");
    view7f0902db = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // The tapped header view is passed on so the handler can find the host context from it.
        target.onOpenSectionClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    FeedPageAdapter.ViewHolder target = this.target;
    // A null target means unbind already ran, because the line below clears it.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mBigImageView = null;
    target.mSmallTopLeft = null;
    target.mSmallTopRight = null;
    target.mSmallBottomLeft = null;
    target.mSmallBottomRight = null;
    target.titleView = null;
    target.mLock = null;

    // The anonymous listener holds the view holder, so it is detached before the reference is
    // dropped.
    view7f0902db.setOnClickListener(null);
    view7f0902db = null;
  }
}
