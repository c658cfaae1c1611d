/*
 * Drives a full-screen form that switches between creating an account and signing in, and sends
 * the entered name, email and password to the ValnoDorApi server. windowState decides which fields
 * and labels updateLoginSignupState shows. Text watchers from setTextProof mark each field valid
 * or invalid and rerun checkAllEditTexts silently, so the main button's checked state follows the
 * whole form. Pressing that button reruns the check with messages, then either registers and signs
 * in or signs in at once; a successful sign-in stores the returned token and closes the screen. A
 * layout listener detects the soft keyboard and hides decoration while it is open, and showMessage
 * shows each outcome briefly above a chosen view.
 */
package tech.valnodor.huawei.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindView;
import butterknife.OnClick;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.material.textfield.TextInputEditText;

import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.HttpException;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import tech.valnodor.huawei.R;
import tech.valnodor.huawei.application.BaseActivity;
import tech.valnodor.huawei.application.BaseFragment;
import tech.valnodor.huawei.server.query.Login;
import tech.valnodor.huawei.server.query.Register;
import tech.valnodor.huawei.server.query.RestorePass;
import tech.valnodor.huawei.server.response.auth.AuthResponse;
import tech.valnodor.huawei.server.service.ValnoDorApi;
import tech.valnodor.huawei.settings.SettingsActivity;
import tech.valnodor.huawei.view.CheckableTextView;
import tech.valnodor.huawei.view.L;

public class AccountActivity extends BaseActivity {
    /**
     * Values for windowState, which selects the layout in updateLoginSignupState and the request
     * the main button sends.
     */
    public static final int STATE_SIGNUP = 0;
    public static final int STATE_LOGIN = 1;
    public static final int STATE_RECOVER = 2;
    ValnoDorApi valnoDorApi = new ValnoDorApi();
    @BindView(R.id.account_logo)
    ImageView accountLogo;
    @BindView(R.id.account_name)
    TextInputEditText accountName;
    @BindView(R.id.account_email)
    TextInputEditText accountEmail;
    @BindView(R.id.account_pass)
    TextInputEditText accountPass;
    @BindView(R.id.account_title)
    TextView accountTitle;
    @BindView(R.id.account_fb_icon)
    ImageView accountFbIcon;
    @BindView(R.id.account_or)
    TextView accountOr;
    @BindView(R.id.account_underbutton)
    TextView accountUnderbutton;
    @BindView(R.id.account_terms)
    TextView accountTerms;
    @BindView(R.id.account_login)
    TextView accountLogin;
    @BindView(R.id.account_signup_button)
    CheckableTextView accountSignupButton;
    @BindView(R.id.account_message)
    TextView accountMessage;
    @BindView(R.id.account_clickhere)
    TextView accountClickhere;
    @BindView(R.id.account_maincontainer)
    ConstraintLayout accountMaincontainer;
    @BindView(R.id.account_forgot_pass)
    TextView accountForgotPass;
    @BindView(R.id.account_scrollview)
    ScrollView accountScrollview;
    @BindView(R.id.account_fb_button)
    CheckableTextView accountFbButtonSignUp;
    @BindView(R.id.account_fb_button_login)
    CheckableTextView accountFbButtonLogin;

    /**
     * Created in onCreate and given every activity result in onActivityResult, which is how the
     * Facebook SDK delivers its sign-in outcome to the callback registered there.
     */
    private CallbackManager callbackManager;

    /**
     * Built while the activity is constructed on the main thread, so the delayed hides posted by
     * showMessage run on the UI thread.
     */
    Handler mainHandler = new Handler();
    /**
     * Last keyboard state seen by the layout listener, kept so that onKeyboardVisibilityChanged
     * fires only on a change and not on every layout pass.
     */
    boolean isKeyboardShowing = false;
    int windowState = STATE_SIGNUP;
    /**
     * Language code sent with register and password-restore requests: "ru", "zh" or "en", set once
     * in onCreate.
     */
    private String lang;

    private boolean checkAllEditTexts(boolean silent) {
        int error = -1;
        EditText errorField = accountName;
        // The name field is hidden in the login state, so it counts as valid there whatever its
        // text.
        boolean nameOk = (windowState == STATE_LOGIN || accountName.length() > 0);
        boolean emailOk = false;
        boolean passNotEmpty = false;
        boolean passLongEnough = false;
        boolean resCheck = nameOk;

        //check name
        if (!resCheck) {
            error = R.string.auth_name_empty_error;
            errorField = accountName;
        }

        //check email
        if (resCheck) {
            emailOk = Patterns.EMAIL_ADDRESS.matcher(accountEmail.getText()).matches();
            resCheck = emailOk;

            if (!resCheck) {
                error = R.string.auth_email_error;
                errorField = accountEmail;
            }
        }

        //check pass empty
        if (resCheck) {
            passNotEmpty = accountPass.length() > 0;
            resCheck = passNotEmpty;

            if (!resCheck) {
                error = R.string.auth_password_empty_error;
                errorField = accountPass;
            }
        }

        //check pass length
        if (resCheck) {
            // Strictly greater than 8, so a password needs at least 9 characters.
            passLongEnough = accountPass.length() > 8;
            resCheck = passLongEnough;

            if (!resCheck) {
                error = R.string.auth_password_length_error;
                errorField = accountPass;
            }
        }

        //check password symbols
        if (resCheck) {
            boolean c = isValidPassword(accountPass.getText().toString());
            resCheck = c;

            if (!resCheck) {
                error = R.string.auth_password_symbols_error;
                errorField = accountPass;
            }
        }

        // The checked state reflects whether the whole form is valid, whether or not a message is
        // shown.
        accountSignupButton.setChecked(resCheck);

        if (error != -1 && !silent) {
            showMessage(error, errorField);
        }

        return resCheck;
    }

    /**
     * Accepts only digits, ASCII letters and the symbols @#$%^&+=!, so "abc 12345!" fails on the
     * space. Because the pattern ends in *, an empty string also matches; length is enforced
     * separately in checkAllEditTexts.
     */
    public static boolean isValidPassword(String password) {
        String pattern = "^[0-9A-Za-z@#$%^&+=!]*$";
        Pattern reg = Pattern.compile(pattern);
        Matcher matcher = reg.matcher(password);
        return matcher.matches();
    }

    /**
     * Attaches two listeners to one field. A text watcher redraws the field's right-hand valid or
     * invalid mark on each change, and a focus listener flags an empty field when it loses focus
     * and scrolls when it gains focus. iconRes is the left-hand icon, kept in place on every
     * redraw.
     */
    private void setTextProof(final EditText field, final int iconRes) {
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence text, int i, int i1, int i2) {
                // Only the check that matches this field counts; for the other fields the chain
                // passes the earlier value through, starting from true. For the email field nameOk
                // is true, emailOk is the pattern result, and resCheck takes emailOk.
                boolean nameOk = field == accountName ? text.length() > 0 : true;
                boolean emailOk = field == accountEmail ? Patterns.EMAIL_ADDRESS.matcher(text).matches() : nameOk;
                boolean resCheck = field == accountPass ? text.length() > 8 : emailOk;

                // True when no right-hand mark is shown yet.
                boolean fld = field.getCompoundDrawables()[2] == null;

                field.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, resCheck ? R.drawable.account_right : (fld ? 0 : R.drawable.account_wrong), 0);

                // Silent, so typing only updates the button state and never pops up a message.
                checkAllEditTexts(true);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        field.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    // Leaving a field empty marks it wrong even if it never had a mark.
                    if (field.getText().length() == 0) {
                        field.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, R.drawable.account_wrong, 0);
                    }
                }

                if (hasFocus) {
                    // Scrolls the scroll view to the focused field's bottom coordinate each time a
                    // field gains focus.
                    accountScrollview.scrollTo(0, field.getBottom());
                }
            }
        });
    }

    /**
     * Launcher helper; the form opens in the sign-up state because windowState starts at
     * STATE_SIGNUP.
     */
    public static void startActivity(Activity activity) {
        activity.startActivity(new Intent(activity, AccountActivity.class));
    }

    /**
     * Applies windowState to the title, the name field, the recovery links, the text under the
     * button and the main button's label. The toggle link's text always names the other state,
     * because tapping it switches to that state. This must be rerun after every change of
     * windowState.
     */
    private void updateLoginSignupState() {
        switch (windowState) {
            case STATE_SIGNUP:
                accountTitle.setText(R.string.auth_create_account);
                accountName.setVisibility(View.VISIBLE);
                accountForgotPass.setVisibility(View.GONE);
                accountClickhere.setVisibility(View.GONE);
                accountFbButtonSignUp.setVisibility(View.VISIBLE);
                accountFbButtonLogin.setVisibility(View.INVISIBLE);
                accountUnderbutton.setText(R.string.auth_have_an_account);
                accountLogin.setText(R.string.auth_login);
                accountSignupButton.setText(R.string.auth_signup);
                break;
            case STATE_LOGIN:
                accountTitle.setText(R.string.profile_signin_save_projects_title);
                accountName.setVisibility(View.GONE);
                accountForgotPass.setVisibility(View.VISIBLE);
                accountClickhere.setVisibility(View.VISIBLE);
                accountFbButtonSignUp.setVisibility(View.INVISIBLE);
                accountFbButtonLogin.setVisibility(View.VISIBLE);
                accountUnderbutton.setText(R.string.auth_need_an_account);
                accountLogin.setText(R.string.auth_signup);
                accountSignupButton.setText(R.string.auth_login);
                break;
        }
        // Whatever the state, the Facebook buttons, the Facebook icon and the "or" label end up
        // hidden.
        accountFbButtonLogin.setVisibility(View.INVISIBLE);
        accountFbButtonSignUp.setVisibility(View.INVISIBLE);
        accountFbIcon.setVisibility(View.INVISIBLE);
        accountOr.setVisibility(View.GONE);
    }

    /**
     * Reads the email and password straight from the fields, so it serves both the login state and
     * the step after a successful registration. The request runs on a new thread and the result
     * comes back on the main thread, where the views are updated.
     */
    public void login(){
        L.d("ValnoDorApi", "OkHttp: start login");
        Login login = new Login();
        login.setEmail(accountEmail.getText().toString());
        login.setPassword(accountPass.getText().toString());
        valnoDorApi.login(login)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new Action1<AuthResponse>() {
                            @Override
                            public void call(AuthResponse resp) {
                                // An AuthResponse without an error counts as success: the token is
                                // saved under "extra_auth_token" in the default shared preferences
                                // and the activity closes. A response that carries an error only
                                // shows the login error message.
                                if (resp.getError() == null) {
                                    showMessage(R.string.auth_login, accountSignupButton);
                                    PreferenceManager.getDefaultSharedPreferences(AccountActivity.this)
                                            .edit()
                                            .putString("extra_auth_token", resp.getData().getToken()).apply();
                                    finish();
                                } else {
                                    showMessage(R.string.auth_login_error, accountSignupButton);
                                    L.d("ValnoDorApi", "ERROR:" + resp.getError().getMessage());
                                }
                            }
                        },
                        new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                L.d("ValnoDorApi", "ERROR:" + throwable.getMessage());
                                showMessage(R.string.error, accountSignupButton);
                                // A 404 from the server is shown as the login error; any other
                                // failure is shown as a generic error above the recovery link.
                                if (throwable instanceof HttpException && ((HttpException) throwable).code() == 404) {
                                    showMessage(R.string.auth_login_error, accountSignupButton);
                                }else {
                                    showMessage(R.string.error, accountClickhere);
                                }
                            }
                        }
                );
    }

    /**
     * Forwarding to callbackManager is what lets the Facebook callback registered in onCreate
     * receive its result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Assigned before super.onCreate; the bound views are used as soon as that call returns.
        layoutId = R.layout.activity_account;
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

        accountFbButtonLogin.setVisibility(View.INVISIBLE);
        accountFbButtonSignUp.setVisibility(View.INVISIBLE);
        accountFbIcon.setVisibility(View.INVISIBLE);
        accountOr.setVisibility(View.GONE);
        // Runs on every layout pass; the window's visible frame shrinks from the bottom when the
        // soft keyboard opens. Example: a root height of 2000 and a visible bottom of 1200 give
        // 800, which is above 0.15 × 2000 = 300, so the keyboard counts as open.
        accountMaincontainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                accountMaincontainer.getWindowVisibleDisplayFrame(r);
                int screenHeight = accountMaincontainer.getRootView().getHeight();

                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - r.bottom;

                if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
                    // keyboard is opened
                    if (!isKeyboardShowing) {
                        // Only a change of state calls onKeyboardVisibilityChanged; repeated
                        // layout passes in the same state do nothing.
                        isKeyboardShowing = true;
                        onKeyboardVisibilityChanged(true);
                    }
                } else {
                    // keyboard is closed
                    if (isKeyboardShowing) {
                        isKeyboardShowing = false;
                        onKeyboardVisibilityChanged(false);
                    }
                }
            }
        });

        // Each field gets its own left icon and validity watcher. The watchers read windowState
        // through checkAllEditTexts, so they stay correct after the form is toggled.
        setTextProof(accountName, R.drawable.account_name);
        setTextProof(accountEmail, R.drawable.account_email);
        setTextProof(accountPass, R.drawable.account_pass);

        // Applies the initial sign-up layout.
        updateLoginSignupState();

        // Only the language part of the locale decides: any "ru" locale gives "ru", Chinese gives
        // "zh", and every other locale falls back to "en".
        Locale currentLocale = getResources().getConfiguration().locale;
        if (currentLocale.getLanguage().equals("ru")) {
            lang = "ru";
        } else {
            if (currentLocale == Locale.CHINESE || currentLocale.getLanguage().equals("zh")) {
                lang = "zh";
            } else {
                lang = "en";
            }
        }

        //Facebook login logic
        callbackManager = CallbackManager.Factory.create();

        // Registered on the shared LoginManager, whose results arrive only through callbackManager
        // in onActivityResult. A success closes the activity; a cancel or an error shows a generic
        // message above the sign-up Facebook button.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Log.d("OkHttp:", "facebook login success");
                        finish();
                    }

                    @Override
                    public void onCancel() {
                        showMessage(R.string.error, accountFbButtonSignUp);
                    }

                    @Override
                    public void onError(FacebookException error) {
                        showMessage(R.string.error, accountFbButtonSignUp);
                        Log.d("OkHttp:", String.valueOf(error.getMessage()));
                    }
                });

    }

    /**
     * Hides decoration while the keyboard is open to make room for the fields. The sign-up button
     * stays visible whether the keyboard is open or closed.
     */
    void onKeyboardVisibilityChanged(boolean opened) {
        // The logo, the text under the button, the terms and the toggle link leave the layout
        // (GONE) while the keyboard is open and come back when it closes.
        accountLogo.setVisibility(opened ? View.GONE : View.VISIBLE);
        accountFbButtonSignUp.setVisibility(opened ? View.INVISIBLE : (windowState == STATE_SIGNUP ? View.VISIBLE : View.INVISIBLE));
        accountFbButtonLogin.setVisibility(opened ? View.INVISIBLE : (windowState == STATE_LOGIN ? View.VISIBLE : View.INVISIBLE));
        accountFbIcon.setVisibility(opened ? View.GONE : View.VISIBLE);
        accountUnderbutton.setVisibility(opened ? View.GONE : View.VISIBLE);
        accountOr.setVisibility(opened ? View.GONE : View.VISIBLE);
        accountTerms.setVisibility(opened ? View.GONE : View.VISIBLE);
        accountLogin.setVisibility(opened ? View.GONE : View.VISIBLE);
        accountSignupButton.setVisibility(View.VISIBLE);
        // These closing lines leave the Facebook controls and the "or" label hidden whichever way
        // the keyboard changed.
        accountFbButtonLogin.setVisibility(View.INVISIBLE);
        accountFbButtonSignUp.setVisibility(View.INVISIBLE);
        accountFbIcon.setVisibility(View.INVISIBLE);
        accountOr.setVisibility(View.GONE);
    }

    /**
     * One handler serves every tappable control and chooses its action by view id.
     */
    @OnClick({R.id.account_login, R.id.account_clickhere, R.id.account_close, R.id.account_fb_button, R.id.account_terms, R.id.account_fb_button_login, R.id.account_signup_button})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.account_clickhere:
                L.d("ValnoDorApi", "OkHttp: start password recovery");
                // The email is checked on the device before any request; an invalid address shows
                // the email error above the recovery link without contacting the server.
                if (Patterns.EMAIL_ADDRESS.matcher(accountEmail.getText()).matches()) {
                    RestorePass restorePass = new RestorePass();
                    restorePass.setEmail(accountEmail.getText().toString());

                    valnoDorApi.restorePassword(lang, restorePass)
                            .subscribeOn(Schedulers.newThread())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    new Action1<Boolean>() {
                                        @Override
                                        public void call(Boolean resp) {
                                            // A false response shows nothing.
                                            if (resp) {
                                                showMessage(R.string.auth_restore_password_success, accountClickhere);
                                            }
                                        }
                                    },
                                    new Action1<Throwable>() {
                                        @Override
                                        public void call(Throwable throwable) {
                                            L.d("ValnoDorApi", "ERROR:" + throwable.getMessage());
                                            // A 404 is shown as the email error above the email
                                            // field; any other failure shows the generic error
                                            // above the recovery link.
                                            if (throwable instanceof HttpException && ((HttpException) throwable).code() == 404) {
                                                showMessage(R.string.auth_email_error, accountEmail);
                                            }else {
                                                showMessage(R.string.error, accountClickhere);
                                            }
                                        }
                                    }
                            );

                } else {
                    showMessage(R.string.auth_email_error, accountClickhere);
                }
                break;
            case R.id.account_close:
                // Hides the keyboard before closing and sets the same slide animations used when
                // the screen opens.
                BaseFragment.hideKeyboard(this);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                finish();
                break;
            case R.id.account_fb_button:
            case R.id.account_fb_button_login:
                // Both Facebook buttons start the same sign-in, asking only for public_profile;
                // the result returns through onActivityResult.
                LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile"));
                break;
            case R.id.account_login:
                // Switches between the two states and redraws the form; the name text is kept
                // while its field is hidden.
                windowState = windowState == STATE_SIGNUP ? STATE_LOGIN : STATE_SIGNUP;
                updateLoginSignupState();
                break;
            case R.id.account_terms:
                Intent intent = new Intent(this, SettingsActivity.class);
                // Opens settings at start page 6.
                intent.putExtra("start_page", 6);
                startActivity(intent);
                break;
            case R.id.account_signup_button:
                // If any check fails, the first validation error is shown and nothing is sent.
                if (checkAllEditTexts(false)) {
                    if (windowState == STATE_SIGNUP) {
                        L.d("ValnoDorApi", "OkHttp: start signup");
                        Register register = new Register();
                        register.setEmail(accountEmail.getText().toString());
                        register.setName(accountName.getText().toString());
                        register.setPassword(accountPass.getText().toString());

                        // After a successful registration, login() signs in at once with the same
                        // field values, so a new account ends with a stored token and a closed
                        // screen.
                        valnoDorApi.register(lang, register)
                                .subscribeOn(Schedulers.newThread())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Action1<AuthResponse>() {
                                               @Override
                                               public void call(AuthResponse resp) {
                                                   if (resp.getError() == null) {
                                                       login();
                                                   } else {
                                                       showMessage(R.string.auth_login_error, accountSignupButton);
                                                       // A "duplicate" error is only logged separately; the
                                                       // user sees the same login error message as for
                                                       // other errors.
                                                       if (resp.getError().getMessage().contains("duplicate")) {
                                                           Log.d("ValnoDorApi", "OkHttp: duplicate");
                                                       }
                                                       Log.d("ValnoDorApi", "ERROR:" + resp.getError().getMessage());
                                                   }
                                               }
                                           },
                                        new Action1<Throwable>() {
                                            @Override
                                            public void call(Throwable throwable) {
                                                Log.d("ValnoDorApi", "ERROR:" + throwable.getMessage());
                                                showMessage(R.string.error, accountSignupButton);
                                            }
                                        });
                    } else {
                        // In the login state the name is ignored and only the email and password
                        // are sent.
                        login();
                    }
                }
                break;
        }
    }

    /**
     * message is a string resource id; onView is the view the message is anchored to.
     */
    public void showMessage(int message, View onView) {

        accountMessage.setText(message);
        accountMessage.setVisibility(View.VISIBLE);

        ConstraintLayout.LayoutParams constraintParams = (ConstraintLayout.LayoutParams) accountMessage.getLayoutParams();
        // Anchors the message's bottom to the top of onView, so the message appears just above the
        // view it refers to.
        constraintParams.bottomToTop = onView.getId();

        // The message disappears after 3 seconds; the hide is posted to mainHandler, so it runs on
        // the UI thread.
        mainHandler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        accountMessage.setVisibility(View.GONE);
                    }
                },
                3 * 1000);

    }
}
