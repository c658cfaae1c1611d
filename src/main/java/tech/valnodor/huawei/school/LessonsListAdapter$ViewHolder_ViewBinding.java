/*
 * Fills the lesson row holder's image, title, subtitle and lock-overlay views from the row, plus
 * two views that may be absent, and nulls all six on unbind.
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

public class LessonsListAdapter$ViewHolder_ViewBinding implements Unbinder {
  private LessonsListAdapter.ViewHolder target;

  @UiThread
  public LessonsListAdapter$ViewHolder_ViewBinding(LessonsListAdapter.ViewHolder target, View source) {
    this.target = target;

    // The four required lookups fail with the quoted field description when the layout lacks the
    // id.
    target.mImageView = Utils.findRequiredViewAsType(source, R.id.lesson_image, "field 'mImageView'", SimpleDraweeView.class);
    target.titleView = Utils.findRequiredViewAsType(source, R.id.lesson_title, "field 'titleView'", TextView.class);
    target.subtitleView = Utils.findRequiredViewAsType(source, R.id.lesson_subtitle, "field 'subtitleView'", TextView.class);
    target.block = Utils.findRequiredView(source, R.id.lesson_block, "field 'block'");
    // greenCircle and freeTitle may come back null when the inflated layout lacks those ids, and
    // the adapter checks both for null before use.
    target.greenCircle = source.findViewById(R.id.green_circle);
    target.freeTitle = Utils.findOptionalViewAsType(source, R.id.lesson_free, "field 'freeTitle'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    LessonsListAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes any later unbind call throw instead of touching the holder
    // again.
    this.target = null;

    target.mImageView = null;
    target.titleView = null;
    target.subtitleView = null;
    target.block = null;
    target.greenCircle = null;
    target.freeTitle = null;
  }
}
