/*
 * Links SettingsActivity's viewPager and loginButton fields to views in its layout and clears them
 * on unbind, after the base binding has handled the parent's fields.
 */
package tech.valnodor.huawei.settings;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.viewpager.widget.ViewPager;

import butterknife.internal.Utils;

import tech.valnodor.huawei.R;
import tech.valnodor.huawei.application.BaseActivity_ViewBinding;

public class SettingsActivity_ViewBinding extends BaseActivity_ViewBinding {
  private SettingsActivity target;

  @UiThread
  public SettingsActivity_ViewBinding(SettingsActivity target) {
    // The one-argument form binds against the window's decor view, that is, the whole activity
    // layout.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SettingsActivity_ViewBinding(SettingsActivity target, View source) {
    super(target, source);

    this.target = target;

    // The pager is required and a missing view throws, while the login button is looked up
    // optionally and may stay null, matching its @Nullable field.
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.settings_viewpager, "field 'viewPager'", ViewPager.class);
    target.loginButton = Utils.findOptionalViewAsType(source, R.id.settings_tologin_button, "field 'loginButton'", TextView.class);
  }

  @Override
  public void unbind() {
    SettingsActivity target = this.target;
    // A second unbind throws, because the first one nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.viewPager = null;
    target.loginButton = null;

    super.unbind();
  }
}
