/*
 * Fills ZeroActivity's view fields, plus one drawable, from the layout when it is constructed,
 * after the base binding has run, and nulls those view fields on unbind. Lookups marked optional
 * leave a field null when the view is missing, while the required lookups throw.
 */
package tech.valnodor.huawei;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.UiThread;
import androidx.core.content.ContextCompat;

import butterknife.internal.Utils;

import tech.valnodor.huawei.application.BaseActivity_ViewBinding;
import tech.valnodor.huawei.view.CheckableTextView;

public class ZeroActivity_ViewBinding extends BaseActivity_ViewBinding {
  private ZeroActivity target;

  @UiThread
  public ZeroActivity_ViewBinding(ZeroActivity target) {
    // Uses the window's decor view as the root, so the lookups search the whole window hierarchy.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ZeroActivity_ViewBinding(ZeroActivity target, View source) {
    super(target, source);

    this.target = target;

    // The left and right buttons are optional lookups, so a layout without them leaves these
    // fields null and callers must check for that.
    target.leftButton = Utils.findOptionalViewAsType(source, R.id.left_handed_button, "field 'leftButton'", CheckableTextView.class);
    target.rightButton = Utils.findOptionalViewAsType(source, R.id.right_handed_button, "field 'rightButton'", CheckableTextView.class);
    target.goButton = Utils.findRequiredViewAsType(source, R.id.zero_let_s_go, "field 'goButton'", CheckableTextView.class);
    target.rightImage = Utils.findRequiredView(source, R.id.right_handed_image, "field 'rightImage'");
    target.leftImage = Utils.findRequiredView(source, R.id.left_handed_image, "field 'leftImage'");
    target.leftHandContainer = Utils.findRequiredView(source, R.id.zero_lefthand, "field 'leftHandContainer'");
    target.logo = Utils.findRequiredViewAsType(source, R.id.zero_logo, "field 'logo'", ImageView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.circular_progress_bar_long, "field 'progressBar'", ProgressBar.class);
    // Loaded as a resource rather than found in the layout, and unbind does not clear it.
    target.samsungProgressDrawable = ContextCompat.getDrawable(source.getContext(), R.drawable.blue_progress_drawable);
  }

  @Override
  public void unbind() {
    ZeroActivity target = this.target;
    // A second call to unbind throws, because the first call already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.leftButton = null;
    target.rightButton = null;
    target.goButton = null;
    target.rightImage = null;
    target.leftImage = null;
    target.leftHandContainer = null;
    target.logo = null;
    target.progressBar = null;

    // The base bindings are released last, after this class's own fields are cleared.
    super.unbind();
  }
}
