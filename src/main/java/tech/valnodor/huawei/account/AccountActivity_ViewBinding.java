/*
 * Copies each view found under the source view into AccountActivity's fields and attaches a
 * debouncing click listener to seven of them, all calling the target's onViewClicked with the
 * clicked view. Clickable views are also kept in this object's own fields, because unbind needs
 * them to detach listeners after the target's fields are cleared. The base binding runs first in
 * the constructor and last in unbind, and unbind may run only once per binding.
 */
package tech.valnodor.huawei.account;

import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputEditText;

import tech.valnodor.huawei.R;
import tech.valnodor.huawei.application.BaseActivity_ViewBinding;
import tech.valnodor.huawei.view.CheckableTextView;

/**
 * Binds AccountActivity's views and sends the clicks of its seven buttons to onViewClicked.
 * Every view is required, so a layout without one of the ids fails binding.
 */
public class AccountActivity_ViewBinding extends BaseActivity_ViewBinding {
  /**
   * Cleared at the start of unbind; a null here is how a second unbind is detected.
   */
  private AccountActivity target;
  /**
   * Kept only so unbind can remove the listeners, since the target's own fields are nulled before
   * that happens.
   */
  private View viewAccountLogin;
  private View viewAccountClickhere;
  private View viewAccountClose;
  private View viewAccountFbButton;
  private View viewAccountTerms;
  private View viewAccountFbButtonLogin;
  private View viewAccountSignupButton;

  @UiThread
  public AccountActivity_ViewBinding(AccountActivity target) {
    // Binds against the decor view, so the layout must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public AccountActivity_ViewBinding(final AccountActivity target, View source) {
    // The base class binds its own views from the same source before these fields are set.
    super(target, source);

    this.target = target;

    // Reused for each clickable view, which needs both a field and a listener.
    View view;
    target.accountLogo = Utils.findRequiredViewAsType(source, R.id.account_logo, "field 'accountLogo'", ImageView.class);
    target.accountName = Utils.findRequiredViewAsType(source, R.id.account_name, "field 'accountName'", TextInputEditText.class);
    target.accountEmail = Utils.findRequiredViewAsType(source, R.id.account_email, "field 'accountEmail'", TextInputEditText.class);
    target.accountPass = Utils.findRequiredViewAsType(source, R.id.account_pass, "field 'accountPass'", TextInputEditText.class);
    target.accountTitle = Utils.findRequiredViewAsType(source, R.id.account_title, "field 'accountTitle'", TextView.class);
    target.accountFbIcon = Utils.findRequiredViewAsType(source, R.id.account_fb_icon, "field 'accountFbIcon'", ImageView.class);
    target.accountOr = Utils.findRequiredViewAsType(source, R.id.account_or, "field 'accountOr'", TextView.class);
    target.accountUnderbutton = Utils.findRequiredViewAsType(source, R.id.account_underbutton, "field 'accountUnderbutton'", TextView.class);
    // The description string goes into the exception message if the id is missing, so it names
    // both the field and the method.
    view = Utils.findRequiredView(source, R.id.account_terms, "field 'accountTerms' and method 'onViewClicked'");
    // castView fails if the found view is not a TextView, rather than leaving the field with the
    // wrong type.
    target.accountTerms = Utils.castView(view, R.id.account_terms, "field 'accountTerms'", TextView.class);
    viewAccountTerms = view;
    // Every listener forwards to the same onViewClicked, so the activity must tell the buttons
    // apart by the view it receives; the debouncing wrapper drops rapid repeat taps.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.account_login, "field 'accountLogin' and method 'onViewClicked'");
    target.accountLogin = Utils.castView(view, R.id.account_login, "field 'accountLogin'", TextView.class);
    viewAccountLogin = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.account_signup_button, "field 'accountSignupButton' and method 'onViewClicked'");
    // Cast to CheckableTextView, so the layout must use that class for this id.
    target.accountSignupButton = Utils.castView(view, R.id.account_signup_button, "field 'accountSignupButton'", CheckableTextView.class);
    viewAccountSignupButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    // Like the other plain fields, accountMessage gets no listener and is not kept in this object.
    target.accountMessage = Utils.findRequiredViewAsType(source, R.id.account_message, "field 'accountMessage'", TextView.class);
    view = Utils.findRequiredView(source, R.id.account_clickhere, "field 'accountClickhere' and method 'onViewClicked'");
    target.accountClickhere = Utils.castView(view, R.id.account_clickhere, "field 'accountClickhere'", TextView.class);
    viewAccountClickhere = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    // Typed as ConstraintLayout here and as ScrollView below, so changing those containers in the
    // layout needs matching changes here.
    target.accountMaincontainer = Utils.findRequiredViewAsType(source, R.id.account_maincontainer, "field 'accountMaincontainer'", ConstraintLayout.class);
    target.accountForgotPass = Utils.findRequiredViewAsType(source, R.id.account_forgot_pass, "field 'accountForgotPass'", TextView.class);
    target.accountScrollview = Utils.findRequiredViewAsType(source, R.id.account_scrollview, "field 'accountScrollview'", ScrollView.class);
    // The id account_fb_button feeds the field accountFbButtonSignUp; because the id and field
    // names differ, match them by this line when editing the layout.
    view = Utils.findRequiredView(source, R.id.account_fb_button, "field 'accountFbButtonSignUp' and method 'onViewClicked'");
    target.accountFbButtonSignUp = Utils.castView(view, R.id.account_fb_button, "field 'accountFbButtonSignUp'", CheckableTextView.class);
    viewAccountFbButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.account_fb_button_login, "field 'accountFbButtonLogin' and method 'onViewClicked'");
    target.accountFbButtonLogin = Utils.castView(view, R.id.account_fb_button_login, "field 'accountFbButtonLogin'", CheckableTextView.class);
    viewAccountFbButtonLogin = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    // account_close gets no field on the target; only its listener is set, and the view is kept
    // here for unbind.
    view = Utils.findRequiredView(source, R.id.account_close, "method 'onViewClicked'");
    viewAccountClose = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
  }

  /**
   * Calling this twice throws, since target is already null; otherwise it clears the target's
   * fields, then the listeners, then the base bindings.
   */
  @Override
  public void unbind() {
    AccountActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.accountLogo = null;
    target.accountName = null;
    target.accountEmail = null;
    target.accountPass = null;
    target.accountTitle = null;
    target.accountFbIcon = null;
    target.accountOr = null;
    target.accountUnderbutton = null;
    target.accountTerms = null;
    target.accountLogin = null;
    target.accountSignupButton = null;
    target.accountMessage = null;
    target.accountClickhere = null;
    target.accountMaincontainer = null;
    target.accountForgotPass = null;
    target.accountScrollview = null;
    target.accountFbButtonSignUp = null;
    target.accountFbButtonLogin = null;

    // The listeners capture target, so they are removed with the views.
    viewAccountLogin.setOnClickListener(null);
    viewAccountLogin = null;
    viewAccountClickhere.setOnClickListener(null);
    viewAccountClickhere = null;
    viewAccountClose.setOnClickListener(null);
    viewAccountClose = null;
    viewAccountFbButton.setOnClickListener(null);
    viewAccountFbButton = null;
    viewAccountTerms.setOnClickListener(null);
    viewAccountTerms = null;
    viewAccountFbButtonLogin.setOnClickListener(null);
    viewAccountFbButtonLogin = null;
    viewAccountSignupButton.setOnClickListener(null);
    viewAccountSignupButton = null;

    // Runs last, so the base cleanup happens after this class has released its own views.
    super.unbind();
  }
}
