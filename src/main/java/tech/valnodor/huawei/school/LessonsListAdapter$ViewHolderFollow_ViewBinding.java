/*
 * Attaches the title text, background view and icon image of a follow row holder by id from its
 * inflated row, and detaches them on unbind so the holder stops referencing those views.
 */
package tech.valnodor.huawei.school;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tech.valnodor.huawei.R;

public class LessonsListAdapter$ViewHolderFollow_ViewBinding implements Unbinder {
  private LessonsListAdapter.ViewHolderFollow target;

  @UiThread
  public LessonsListAdapter$ViewHolderFollow_ViewBinding(LessonsListAdapter.ViewHolderFollow target,
      View source) {
    this.target = target;

    target.title = Utils.findRequiredViewAsType(source, R.id.lesson_title, "field 'title'", TextView.class);
    target.bg = Utils.findRequiredView(source, R.id.follow_bg, "field 'bg'");
    target.image = Utils.findRequiredViewAsType(source, R.id.follow_image, "field 'image'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    LessonsListAdapter.ViewHolderFollow target = this.target;
    // Unbinding twice fails here, because target is cleared before the fields, so any second call
    // always hits this check.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.bg = null;
    target.image = null;
  }
}
