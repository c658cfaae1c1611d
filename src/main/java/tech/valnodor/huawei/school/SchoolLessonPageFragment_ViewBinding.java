/*
 * Wires the lesson page's views and clicks: the constructor looks up each required view by id,
 * assigns the fragment's fields and attaches debounced click listeners that call its handlers.
 * Views with listeners are also kept here so unbind can remove them. unbind reverses every step
 * and may run only once.
 */
package tech.valnodor.huawei.school;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import tech.valnodor.huawei.R;
import tech.valnodor.huawei.application.BaseFragment_ViewBinding;

public class SchoolLessonPageFragment_ViewBinding extends BaseFragment_ViewBinding {
  /**
   * Cleared in unbind; null marks bindings as already cleared.
   */
  private SchoolLessonPageFragment target;

  private View buyLessonView;

  private View drawArView;

  private View drawScreenView;

  @UiThread
  public SchoolLessonPageFragment_ViewBinding(SchoolLessonPageFragment target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // The description string names the field in the error raised when the view is missing from the
    // layout.
    target.stepsRecyclerView = Utils.findRequiredViewAsType(source, R.id.steps_recyclerview, "field 'stepsRecyclerView'", RecyclerView.class);
    target.titleView = Utils.findRequiredViewAsType(source, R.id.lesson_title, "field 'titleView'", TextView.class);
    target.purchaseGroup = Utils.findRequiredViewAsType(source, R.id.purchase_lock_group, "field 'purchaseGroup'", Group.class);
    view = Utils.findRequiredView(source, R.id.draw_screen, "field 'drawScreenButton' and method 'onDrawScreenClick'");
    target.drawScreenButton = view;
    drawScreenView = view;
    // Debouncing drops a click that arrives immediately after another, so one tap starts one
    // project.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onDrawScreenClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.draw_ar_text, "field 'drawArButton' and method 'onDrawArClick'");
    target.drawArButton = view;
    drawArView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onDrawArClick();
      }
    });
    // The buy button has no field in the fragment, only its click handler.
    view = Utils.findRequiredView(source, R.id.buy_lesson_button, "method 'onBuyLessonClick'");
    buyLessonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onBuyLessonClick();
      }
    });
  }

  @Override
  public void unbind() {
    SchoolLessonPageFragment target = this.target;
    // A second unbind throws here instead of clearing fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.stepsRecyclerView = null;
    target.titleView = null;
    target.purchaseGroup = null;
    target.drawScreenButton = null;
    target.drawArButton = null;

    // Removing the listeners leaves the views holding no reference back to the fragment.
    drawScreenView.setOnClickListener(null);
    drawScreenView = null;
    drawArView.setOnClickListener(null);
    drawArView = null;
    buyLessonView.setOnClickListener(null);
    buyLessonView = null;

    super.unbind();
  }
}
