/*
 * Fills a project grid item holder's four view fields from the item view by id. unbind clears
 * those fields and throws if it is run a second time.
 */
package tech.valnodor.huawei.profile;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.facebook.drawee.view.SimpleDraweeView;

import tech.valnodor.huawei.R;

public class ProfileMyProjectsAdapter$ViewHolder_ViewBinding implements Unbinder {
  private ProfileMyProjectsAdapter.ViewHolder target;

  @UiThread
  public ProfileMyProjectsAdapter$ViewHolder_ViewBinding(ProfileMyProjectsAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.mImageView = Utils.findRequiredViewAsType(source, R.id.image, "field 'mImageView'", SimpleDraweeView.class);
    // The delete_button view goes into selectIcon, which the holder uses as its selection marker;
    // it is kept as a plain View because only its visibility is changed.
    target.selectIcon = Utils.findRequiredView(source, R.id.delete_button, "field 'selectIcon'");
    target.lockIcon = Utils.findRequiredView(source, R.id.lock, "field 'lockIcon'");
    target.syncIcon = Utils.findRequiredViewAsType(source, R.id.sync, "field 'syncIcon'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ProfileMyProjectsAdapter.ViewHolder target = this.target;
    // A null target means unbind already ran.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mImageView = null;
    target.selectIcon = null;
    target.lockIcon = null;
    target.syncIcon = null;
  }
}
