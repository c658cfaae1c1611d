/*
 * Binds the BrushResultActivity views and click handlers on top of the base activity binding, and
 * undoes both on unbind. The one-argument constructor searches the whole window decor view. The
 * two-argument one runs the base binding first, then fills the activity fields and attaches
 * debounced listeners that call onShareClick and onPopupCloseClick. unbind reverses this, clearing
 * the fields and listeners before the base unbind.
 */
package tech.valnodor.huawei.pictureedit;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.UiThread;
import androidx.appcompat.widget.SwitchCompat;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import tech.valnodor.huawei.R;
import tech.valnodor.huawei.application.BaseActivity_ViewBinding;
import tech.valnodor.huawei.pictureedit.videoplayer.EasyVideoPlayer;

public class BrushResultActivity_ViewBinding extends BaseActivity_ViewBinding {
  private BrushResultActivity target;

  private View shareButtonView;
  private View backButtonView;

  @UiThread
  public BrushResultActivity_ViewBinding(BrushResultActivity target) {
    // The decor view is the root of the window, so every id in the activity layout can be found
    // from it.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public BrushResultActivity_ViewBinding(final BrushResultActivity activity, View source) {
    super(activity, source);

    this.target = activity;

    activity.popupTimelapseSwitch = Utils.findRequiredViewAsType(source, R.id.popup_switch, "field 'popupTimelapseSwitch'", SwitchCompat.class);
    activity.popupSwitchText = Utils.findRequiredView(source, R.id.popup_switch_text, "field 'popupSwitchText'");
    activity.resPlayer = Utils.findRequiredViewAsType(source, R.id.res_player, "field 'resPlayer'", EasyVideoPlayer.class);
    activity.resImage = Utils.findRequiredViewAsType(source, R.id.res_image, "field 'resImage'", ImageView.class);
    activity.deleteProject = Utils.findRequiredView(source, R.id.delete_project, "field 'deleteProject'");
    activity.title = Utils.findRequiredView(source, R.id.brush_popup_title, "field 'title'");
    activity.laterButton = Utils.findRequiredView(source, R.id.brush_later, "field 'laterButton'");
    // The share view is both a field and a click target, so one lookup feeds the activity field
    // and the listener.
    View view = Utils.findRequiredView(source, R.id.brush_share, "field 'shareButton' and method 'onShareClick'");
    activity.shareButton = view;
    shareButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        activity.onShareClick();
      }
    });
    // The back control has no field on the activity; only this binding keeps it, to detach its
    // listener later.
    backButtonView = Utils.findRequiredView(source, R.id.back_button_popup, "method 'onPopupCloseClick'");
    backButtonView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        activity.onPopupCloseClick();
      }
    });
  }

  @Override
  public void unbind() {
    BrushResultActivity target = this.target;
    // A second unbind fails here, before anything is touched.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.popupTimelapseSwitch = null;
    target.popupSwitchText = null;
    target.resPlayer = null;
    target.resImage = null;
    target.deleteProject = null;
    target.title = null;
    target.laterButton = null;
    target.shareButton = null;

    shareButtonView.setOnClickListener(null);
    shareButtonView = null;
    backButtonView.setOnClickListener(null);
    backButtonView = null;

    // The base unbind runs last, mirroring the constructor where it ran first.
    super.unbind();
  }
}
