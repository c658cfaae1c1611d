/*
 * Connects a view holder's mImageView to the SimpleDraweeView with id image inside its item view,
 * and clears it on unbind. unbind sets its target to null first, so calling it a second time
 * throws IllegalStateException.
 */
package tech.valnodor.huawei.feed;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.facebook.drawee.view.SimpleDraweeView;

import tech.valnodor.huawei.R;

public class FeedSectionPageAdapter$ViewHolder_ViewBinding implements Unbinder {
  private FeedSectionPageAdapter.ViewHolder target;

  @UiThread
  public FeedSectionPageAdapter$ViewHolder_ViewBinding(FeedSectionPageAdapter.ViewHolder target,
      View source) {
    this.target = target;

    // A missing view, or one that is not a SimpleDraweeView, fails here with the quoted field
    // name.
    target.mImageView = Utils.findRequiredViewAsType(source, R.id.image, "field 'mImageView'", SimpleDraweeView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    FeedSectionPageAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mImageView = null;
  }
}
