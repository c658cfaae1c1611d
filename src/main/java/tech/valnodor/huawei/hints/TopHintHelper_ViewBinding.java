/*
 * Wires the hint and step-by-step views of a TopHintHelper into its fields from a given root view,
 * and detaches them again. The constructor looks up each required view, hooks the close control to
 * hideCurrentHint and gathers the hint pieces into one list. unbind later nulls every field it set
 * and removes the click listener. Because the target is cleared on unbind, unbind can run only
 * once per binding.
 */
package tech.valnodor.huawei.hints;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import tech.valnodor.huawei.R;

public class TopHintHelper_ViewBinding implements Unbinder {
  private TopHintHelper target;

  private View closeHintView;

  @UiThread
  public TopHintHelper_ViewBinding(final TopHintHelper activity, View source) {
    // Kept so unbind can clear the same object's fields; a null value marks the binding as already
    // released.
    this.target = activity;

    activity.schoolPrevButton = Utils.findRequiredView(source, R.id.school_prevstep_button, "field 'schoolPrevButton'");
    activity.schoolNextButton = Utils.findRequiredView(source, R.id.school_nextstep_button, "field 'schoolNextButton'");
    activity.schoolInfoButton = Utils.findRequiredView(source, R.id.school_infobutton, "field 'schoolInfoButton'");
    activity.schoolText = Utils.findRequiredView(source, R.id.school_step_text, "field 'schoolText'");
    activity.schoolShadow = Utils.findRequiredView(source, R.id.cameracpp_gradient, "field 'schoolShadow'");
    activity.hintImage = Utils.findRequiredViewAsType(source, R.id.cameracpp_hint_image, "field 'hintImage'", ImageView.class);
    activity.hintTitle = Utils.findRequiredViewAsType(source, R.id.cameracpp_hint_title, "field 'hintTitle'", TextView.class);
    activity.hintSubTitle = Utils.findRequiredViewAsType(source, R.id.cameracpp_hint_subtitle, "field 'hintSubTitle'", TextView.class);
    // The close control is kept only in this class, not on the target, so unbind can remove its
    // listener.
    closeHintView = Utils.findRequiredView(source, R.id.cameracpp_hint_close, "method 'hideCurrentHint'");
    // The debouncing listener drops clicks that arrive in quick succession after the first, so one
    // double tap does not run hideCurrentHint twice.
    closeHintView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        activity.hideCurrentHint();
      }
    });

    // Unlike the lookups above, plain findViewById is used here and missing views are dropped from
    // the list instead of failing, so topHint holds only the hint views present in this layout.
    target.topHint = Utils.listFilteringNull(
      source.findViewById(R.id.cameracpp_hint_whitebg),
      source.findViewById(R.id.cameracpp_hint_whitebg_2),
      source.findViewById(R.id.cameracpp_hint_image),
      source.findViewById(R.id.cameracpp_hint_title),
      source.findViewById(R.id.cameracpp_hint_subtitle),
      source.findViewById(R.id.cameracpp_hint_close),
      source.findViewById(R.id.cameracpp_hint_whitebg_3)
    );
  }

  @Override
  @CallSuper
  public void unbind() {
    TopHintHelper target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.schoolPrevButton = null;
    target.schoolNextButton = null;
    target.schoolInfoButton = null;
    target.schoolText = null;
    target.schoolShadow = null;
    target.hintImage = null;
    target.hintTitle = null;
    target.hintSubTitle = null;
    target.topHint = null;

    closeHintView.setOnClickListener(null);
    closeHintView = null;
  }
}
