/*
 * Binds the five view fields of SelectAlbumFragment to views found by id under the given root, and
 * clears them on unbind. Each lookup is required, so a missing view or one of the wrong type fails
 * the bind with an error naming the field.
 */
package tech.valnodor.huawei.selectgallery.album;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.Utils;

import tech.valnodor.huawei.R;
import tech.valnodor.huawei.application.BaseFragment_ViewBinding;

public class SelectAlbumFragment_ViewBinding extends BaseFragment_ViewBinding {
  private SelectAlbumFragment target;

  @UiThread
  public SelectAlbumFragment_ViewBinding(SelectAlbumFragment target, View source) {
    // The base binding runs first, binding the base fragment's fields before these.
    super(target, source);

    this.target = target;

    target.galleryRecycler = Utils.findRequiredViewAsType(source, R.id.feed_recycler, "field 'galleryRecycler'", RecyclerView.class);
    target.noContent = Utils.findRequiredView(source, R.id.no_content_container, "field 'noContent'");
    target.noContentText = Utils.findRequiredViewAsType(source, R.id.no_content_text, "field 'noContentText'", TextView.class);
    target.cameraContainer = Utils.findRequiredViewAsType(source, R.id.camera_container, "field 'cameraContainer'", ViewGroup.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
  }

  @Override
  public void unbind() {
    SelectAlbumFragment target = this.target;
    // target is cleared before the fields, so a second unbind is detected and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.galleryRecycler = null;
    target.noContent = null;
    target.noContentText = null;
    target.cameraContainer = null;
    target.toolbar = null;

    // The base binding is unbound last, reversing the order used in the constructor.
    super.unbind();
  }
}
