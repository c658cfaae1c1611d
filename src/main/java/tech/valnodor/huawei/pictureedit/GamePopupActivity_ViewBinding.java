/*
 * Connects GamePopupActivity to its layout in the way ButterKnife generates bindings. It finds the
 * two image views and assigns them to the activity's fields, then attaches debounced click
 * listeners to three buttons. Two of those buttons call onPopupCloseClick and one calls
 * onDrawClick. The button views are kept in fields so that unbind can detach their listeners, null
 * every reference and then let the base binding clean up its own views.
 */
package tech.valnodor.huawei.pictureedit;

import android.view.View;

import androidx.annotation.UiThread;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.facebook.drawee.view.SimpleDraweeView;

import tech.valnodor.huawei.R;
import tech.valnodor.huawei.application.BaseActivity_ViewBinding;

public class GamePopupActivity_ViewBinding extends BaseActivity_ViewBinding {
  /**
   * Non-null only between construction and unbind; unbind uses it to detect a second call.
   */
  private GamePopupActivity target;

  private View viewBackButtonPopup;

  private View viewBrushLater;

  private View viewBrushDrawButton;

  @UiThread
  public GamePopupActivity_ViewBinding(GamePopupActivity target) {
    // With no root given, views are looked up from the window's decor view, so the content view
    // must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public GamePopupActivity_ViewBinding(final GamePopupActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // Throws if the id is absent or the view is not a SimpleDraweeView, so layout mismatches fail
    // at bind time.
    target.resImage = Utils.findRequiredViewAsType(source, R.id.res_image, "field 'resImage'", SimpleDraweeView.class);
    target.starView = Utils.findRequiredViewAsType(source, R.id.star, "field 'starView'", SimpleDraweeView.class);
    // The back button and the "later" button are both routed to onPopupCloseClick.
    view = Utils.findRequiredView(source, R.id.back_button_popup, "method 'onPopupCloseClick'");
    viewBackButtonPopup = view;
    // The debouncing listener drops a click that comes too soon after another, which keeps a
    // double tap from running the handler twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onPopupCloseClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.brush_later, "method 'onPopupCloseClick'");
    viewBrushLater = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onPopupCloseClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.brush_draw_button, "method 'onDrawClick'");
    viewBrushDrawButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onDrawClick();
      }
    });
  }

  @Override
  public void unbind() {
    GamePopupActivity target = this.target;
    // A second unbind call fails loudly instead of touching views that are already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.resImage = null;
    target.starView = null;

    // Listeners are removed so the anonymous classes stop holding the activity through the views.
    viewBackButtonPopup.setOnClickListener(null);
    viewBackButtonPopup = null;
    viewBrushLater.setOnClickListener(null);
    viewBrushLater = null;
    viewBrushDrawButton.setOnClickListener(null);
    viewBrushDrawButton = null;

    // The base binding is cleared last, after this class has released its own references.
    super.unbind();
  }
}
