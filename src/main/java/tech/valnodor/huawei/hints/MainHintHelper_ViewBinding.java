/*
 * Assigns the views of a hint layout to a MainHintHelper's fields and later releases them. The
 * constructor looks each view up by id in the given root view. unbind clears the same fields so
 * the helper no longer holds the views, and it may run only once.
 */
package tech.valnodor.huawei.hints;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import tech.valnodor.huawei.R;

public class MainHintHelper_ViewBinding implements Unbinder {
  private MainHintHelper target;

  @UiThread
  public MainHintHelper_ViewBinding(MainHintHelper target, View source) {
    // Kept so unbind knows which helper to clear; a null value marks the bindings as already
    // released.
    this.target = target;

    // Each required lookup throws an exception naming the field when the id is absent from source,
    // so a layout missing any of these views cannot be bound.
    target.mainhintCircle = Utils.findRequiredView(source, R.id.mainhint_circle, "field 'mainhintCircle'");
    target.mainhintBgLeft = Utils.findRequiredView(source, R.id.mainhint__bg_left, "field 'mainhintBgLeft'");
    target.mainhintBgRight = Utils.findRequiredView(source, R.id.mainhint__bg_right, "field 'mainhintBgRight'");
    target.mainhintBgTop = Utils.findRequiredView(source, R.id.mainhint__bg_top, "field 'mainhintBgTop'");
    target.mainhintBgBottom = Utils.findRequiredView(source, R.id.mainhint__bg_bottom, "field 'mainhintBgBottom'");
    // The typed lookups also cast, so a view with a matching id but another class fails here
    // instead of at first use.
    target.mainContainer = Utils.findRequiredViewAsType(source, R.id.main_container, "field 'mainContainer'", ConstraintLayout.class);
    target.mainhintTitle = Utils.findRequiredViewAsType(source, R.id.mainhint_title, "field 'mainhintTitle'", TextView.class);
    target.mainhintSubtitle = Utils.findRequiredViewAsType(source, R.id.mainhint_subtitle, "field 'mainhintSubtitle'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MainHintHelper target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mainhintCircle = null;
    target.mainhintBgLeft = null;
    target.mainhintBgRight = null;
    target.mainhintBgTop = null;
    target.mainhintBgBottom = null;
    target.mainContainer = null;
    target.mainhintTitle = null;
    target.mainhintSubtitle = null;
  }
}
