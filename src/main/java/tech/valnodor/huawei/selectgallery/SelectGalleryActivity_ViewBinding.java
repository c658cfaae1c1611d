/*
 * Binds SelectGalleryActivity's galleryContainer to the gallery_container view, found under the
 * window's decor view or a given root, and clears it again on unbind.
 */
package tech.valnodor.huawei.selectgallery;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.UiThread;

import butterknife.internal.Utils;

import tech.valnodor.huawei.R;
import tech.valnodor.huawei.application.BaseActivity_ViewBinding;

public class SelectGalleryActivity_ViewBinding extends BaseActivity_ViewBinding {
  private SelectGalleryActivity target;

  @UiThread
  public SelectGalleryActivity_ViewBinding(SelectGalleryActivity target) {
    // The one-argument form searches the whole window through its decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SelectGalleryActivity_ViewBinding(SelectGalleryActivity target, View source) {
    super(target, source);

    this.target = target;

    target.galleryContainer = Utils.findRequiredViewAsType(source, R.id.gallery_container, "field 'galleryContainer'", ViewGroup.class);
  }

  @Override
  public void unbind() {
    SelectGalleryActivity target = this.target;
    // Unbinding twice throws, because target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.galleryContainer = null;

    super.unbind();
  }
}
