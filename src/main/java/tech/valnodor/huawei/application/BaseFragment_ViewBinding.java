/*
 * Attaches BaseFragment's optional back-button click handler to a view tree and detaches it on
 * unbind. A single instance allows only one unbind call.
 */
package tech.valnodor.huawei.application;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;

import tech.valnodor.huawei.R;

public class BaseFragment_ViewBinding implements Unbinder {
  private BaseFragment target;

  private View backButtonView;

  @UiThread
  public BaseFragment_ViewBinding(final BaseFragment target, View source) {
    this.target = target;

    View view;
    view = source.findViewById(R.id.back_button);
    // The listener is added only when the button exists, which matches the @Optional binding on
    // onBackPressed.
    if (view != null) {
      backButtonView = view;
      // The debouncing listener collapses rapid repeated taps into one call.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onBackPressed();
        }
      });
    }

  }

  @CallSuper
  @Override
  public void unbind() {
    BaseFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // The null check covers layouts where no back button was found during binding.
    if (backButtonView != null) {
      backButtonView.setOnClickListener(null);
      backButtonView = null;
    }
  }
}
