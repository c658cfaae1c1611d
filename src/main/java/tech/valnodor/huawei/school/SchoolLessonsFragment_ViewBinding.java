/*
 * Binds the fragment's title, lesson list and not-found container to views found in the inflated
 * layout, and routes try-again button clicks to onTryAgainClick. The unbind method clears those
 * references and the click listener. It may run only once.
 */
package tech.valnodor.huawei.school;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import tech.valnodor.huawei.R;
import tech.valnodor.huawei.application.BaseFragment_ViewBinding;

public class SchoolLessonsFragment_ViewBinding extends BaseFragment_ViewBinding {
  private SchoolLessonsFragment target;

  private View tryAgainButtonView;

  @UiThread
  public SchoolLessonsFragment_ViewBinding(final SchoolLessonsFragment target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // Each required lookup throws if the id is missing or the view has a different type, and the
    // text names the field.
    target.title = Utils.findRequiredViewAsType(source, R.id.lessonlist_title, "field 'title'", TextView.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.lessons_list, "field 'recyclerView'", RecyclerView.class);
    target.notFoundContainer = Utils.findRequiredView(source, R.id.not_found_container, "field 'notFoundContainer'");
    view = Utils.findRequiredView(source, R.id.school_try_again_button, "method 'onTryAgainClick'");
    tryAgainButtonView = view;
    // Each click goes through a debouncing listener before it reaches the fragment.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTryAgainClick();
      }
    });
  }

  @Override
  public void unbind() {
    SchoolLessonsFragment target = this.target;
    // A second unbind throws, because target is cleared on the first one.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.recyclerView = null;
    target.notFoundContainer = null;

    tryAgainButtonView.setOnClickListener(null);
    tryAgainButtonView = null;

    super.unbind();
  }
}
