/*
 * Looks up the four hand-selection views in the layout for SettingsHandPage and clears them on
 * unbind, after the base fragment binding has done its own work.
 */
package tech.valnodor.huawei.settings.page;

import android.view.View;

import androidx.annotation.UiThread;

import butterknife.internal.Utils;

import tech.valnodor.huawei.R;
import tech.valnodor.huawei.application.BaseFragment_ViewBinding;

public class SettingsHandPage_ViewBinding extends BaseFragment_ViewBinding {
  private SettingsHandPage target;

  @UiThread
  public SettingsHandPage_ViewBinding(SettingsHandPage target, View source) {
    super(target, source);

    this.target = target;

    // findRequiredView throws if an id is absent, so the bound layout must contain all four views.
    target.rightButton = Utils.findRequiredView(source, R.id.settings_right_handed_button, "field 'rightButton'");
    target.leftButton = Utils.findRequiredView(source, R.id.settings_left_handed_button, "field 'leftButton'");
    target.rightCheckbox = Utils.findRequiredView(source, R.id.settings_right_handed_checkbox, "field 'rightCheckbox'");
    target.leftCheckbox = Utils.findRequiredView(source, R.id.settings_left_handed_checkbox, "field 'leftCheckbox'");
  }

  @Override
  public void unbind() {
    SettingsHandPage target = this.target;
    // target is nulled on the first unbind, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rightButton = null;
    target.leftButton = null;
    target.rightCheckbox = null;
    target.leftCheckbox = null;

    super.unbind();
  }
}
