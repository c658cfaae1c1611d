/*
 * Binds the sign-up page's name EditText on top of the login page bindings. unbind clears name and
 * then delegates, so the login bindings are released afterwards.
 */
package tech.valnodor.huawei.settings.page;

import android.view.View;
import android.widget.EditText;

import androidx.annotation.UiThread;

import butterknife.internal.Utils;

import tech.valnodor.huawei.R;

public class SettingsSignUpPage_ViewBinding extends SettingsLoginPage_ViewBinding {
  private SettingsSignUpPage target;

  @UiThread
  public SettingsSignUpPage_ViewBinding(SettingsSignUpPage target, View source) {
    super(target, source);

    this.target = target;

    // The lookup fails if settings_name is missing or is not an EditText.
    target.name = Utils.findRequiredViewAsType(source, R.id.settings_name, "field 'name'", EditText.class);
  }

  @Override
  public void unbind() {
    SettingsSignUpPage target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.name = null;

    super.unbind();
  }
}
