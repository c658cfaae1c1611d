/*
 * Copies view references from a layout into a BaseActivity's fields, wires two string resources
 * into it, and later clears the view references. Create it on the UI thread once the activity's
 * content is set. Call unbind once when the views go away.
 */
package tech.valnodor.huawei.application;

import android.content.res.Resources;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tech.valnodor.huawei.R;

public class BaseActivity_ViewBinding implements Unbinder {
  private BaseActivity target;

  @UiThread
  public BaseActivity_ViewBinding(BaseActivity target) {
    // Uses the window's decor view as the search root, so any view in the activity's whole
    // hierarchy can be found.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public BaseActivity_ViewBinding(BaseActivity target, View source) {
    this.target = target;

    // Plain findViewById leaves these fields null when the layout lacks the id, and does not
    // throw.
    target.backButton = source.findViewById(R.id.back_button);
    target.waitingBar = source.findViewById(R.id.waiting_progress);
    target.longProgressContainer = source.findViewById(R.id.waiting_progress_long);
    target.longProgressBar = Utils.findOptionalViewAsType(source, R.id.circular_progress_bar_long, "field 'longProgressBar'", ProgressBar.class);

    // The strings are read once from the source's resources. Unbind keeps them, since they hold no
    // view references.
    Resources res = source.getContext().getResources();
    target.storeName = res.getString(R.string.storeName);
    target.storeTitle = res.getString(R.string.storeTitle);
  }

  @CallSuper
  @Override
  public void unbind() {
    BaseActivity target = this.target;
    // A second unbind fails here because target was already set to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.backButton = null;
    target.waitingBar = null;
    target.longProgressContainer = null;
    target.longProgressBar = null;
  }
}
