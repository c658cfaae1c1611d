/*
 * Binds NewsActivity's image and two text views by id, and attaches debounced listeners to two
 * buttons that both call onPopupCloseClick. unbind can run once: it nulls the fields, detaches
 * both listeners and then calls the base unbind.
 */
package tech.valnodor.huawei;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.facebook.drawee.view.SimpleDraweeView;

import tech.valnodor.huawei.application.BaseActivity_ViewBinding;

public class NewsActivity_ViewBinding extends BaseActivity_ViewBinding {
  private NewsActivity target;

  private View backButtonView;

  private View drawButtonView;

  @UiThread
  public NewsActivity_ViewBinding(NewsActivity target) {
    // Uses the window's decor view as the root for every id lookup.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public NewsActivity_ViewBinding(final NewsActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    target.resImage = Utils.findRequiredViewAsType(source, R.id.res_image, "field 'resImage'", SimpleDraweeView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.brush_popup_title, "field 'title'", TextView.class);
    target.subtitle = Utils.findRequiredViewAsType(source, R.id.brush_popup_subtitle, "field 'subtitle'", TextView.class);
    // The two buttons share a handler but are kept separately, because each listener has to be
    // removed in unbind.
    view = Utils.findRequiredView(source, R.id.back_button_popup, "method 'onPopupCloseClick'");
    backButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPopupCloseClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.brush_draw_button, "method 'onPopupCloseClick'");
    drawButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPopupCloseClick();
      }
    });
  }

  @Override
  public void unbind() {
    NewsActivity target = this.target;
    // Calling unbind a second time throws, because target was already set to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.resImage = null;
    target.title = null;
    target.subtitle = null;

    backButtonView.setOnClickListener(null);
    backButtonView = null;
    drawButtonView.setOnClickListener(null);
    drawButtonView = null;

    super.unbind();
  }
}
