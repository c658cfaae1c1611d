/*
 * Binds SettingsLoginPage's email and password fields and its login button, extending the main
 * page binding, so the inherited fields are bound first and cleared last.
 */
package tech.valnodor.huawei.settings.page;

import android.view.View;
import android.widget.EditText;

import androidx.annotation.UiThread;

import butterknife.internal.Utils;

import tech.valnodor.huawei.R;

public class SettingsLoginPage_ViewBinding extends SettingsMainPage_ViewBinding {
  private SettingsLoginPage target;

  @UiThread
  public SettingsLoginPage_ViewBinding(SettingsLoginPage target, View source) {
    super(target, source);

    this.target = target;

    target.email = Utils.findRequiredViewAsType(source, R.id.settings_email, "field 'email'", EditText.class);
    target.pass = Utils.findRequiredViewAsType(source, R.id.settings_pass, "field 'pass'", EditText.class);
    // Bound as a plain View, so the login button needs only the id, not a particular widget class.
    target.loginButton = Utils.findRequiredView(source, R.id.settings_login_button, "field 'loginButton'");
  }

  @Override
  public void unbind() {
    SettingsLoginPage target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // A repeated unbind throws here, before the parent binding is touched again.
    this.target = null;

    target.email = null;
    target.pass = null;
    target.loginButton = null;

    super.unbind();
  }
}
