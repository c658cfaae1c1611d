/*
 * Looks up the single title TextView of a header row holder from its row view and clears it again
 * on unbind.
 */
package tech.valnodor.huawei.school;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tech.valnodor.huawei.R;

public class LessonsListAdapter$ViewHolderTitle_ViewBinding implements Unbinder {
  private LessonsListAdapter.ViewHolderTitle target;

  @UiThread
  public LessonsListAdapter$ViewHolderTitle_ViewBinding(LessonsListAdapter.ViewHolderTitle target,
      View source) {
    this.target = target;

    // Required lookup: the row layout must contain the lesson_title id, or binding fails with the
    // quoted field description.
    target.titleView = Utils.findRequiredViewAsType(source, R.id.lesson_title, "field 'titleView'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    LessonsListAdapter.ViewHolderTitle target = this.target;
    // A second unbind throws, since the first one already set target to null before clearing the
    // field.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleView = null;
  }
}
