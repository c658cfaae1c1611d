/*
 * Fills a step row holder's image and text fields from its view. The unbind method nulls them
 * once, and a second call throws.
 */
package tech.valnodor.huawei.school;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.facebook.drawee.view.SimpleDraweeView;

import tech.valnodor.huawei.R;

public class SchoolStepsAdapter$ViewHolder_ViewBinding implements Unbinder {
  private SchoolStepsAdapter.ViewHolder target;

  @UiThread
  public SchoolStepsAdapter$ViewHolder_ViewBinding(SchoolStepsAdapter.ViewHolder target,
      View source) {
    this.target = target;

    // Throws if R.id.main_image is missing or is not a SimpleDraweeView.
    target.mImageView = Utils.findRequiredViewAsType(source, R.id.main_image, "field 'mImageView'", SimpleDraweeView.class);
    target.titleView = Utils.findRequiredViewAsType(source, R.id.text, "field 'titleView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SchoolStepsAdapter.ViewHolder target = this.target;
    // target doubles as the "already unbound" flag.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mImageView = null;
    target.titleView = null;
  }
}
