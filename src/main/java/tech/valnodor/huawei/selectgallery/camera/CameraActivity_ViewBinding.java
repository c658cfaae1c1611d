/*
 * Binds the four annotated view fields of CameraActivity to views found by id under a source view,
 * which is the window's decor view by default. Each lookup is a required one. unbind clears the
 * fields and then hands off to the base binding.
 */
package tech.valnodor.huawei.selectgallery.camera;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.UiThread;

import butterknife.internal.Utils;

import io.fotoapparat.view.CameraView;

import tech.valnodor.huawei.R;
import tech.valnodor.huawei.application.BaseActivity_ViewBinding;

public class CameraActivity_ViewBinding extends BaseActivity_ViewBinding {
  private CameraActivity target;

  @UiThread
  public CameraActivity_ViewBinding(CameraActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CameraActivity_ViewBinding(CameraActivity target, View source) {
    super(target, source);
    this.target = target;

    target.cameraView = Utils.findRequiredViewAsType(source, R.id.camera_view, "field 'cameraView'", CameraView.class);
    target.preview = Utils.findRequiredViewAsType(source, R.id.preview_image, "field 'preview'", ImageView.class);
    target.doneButton = Utils.findRequiredView(source, R.id.done_button, "field 'doneButton'");
    target.photoButton = Utils.findRequiredView(source, R.id.photo_button, "field 'photoButton'");
  }

  @Override
  public void unbind() {
    CameraActivity target = this.target;
    // A second unbind is rejected because the first one sets target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.cameraView = null;
    target.preview = null;
    target.doneButton = null;
    target.photoButton = null;

    super.unbind();
  }
}
