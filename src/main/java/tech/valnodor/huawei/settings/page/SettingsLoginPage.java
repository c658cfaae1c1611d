/*
 * Log-in page in the settings pager, also serving as the base of the sign-up page.
 * super.onCreateView returns the view with the fields already bound. One text watcher keeps the
 * button in step with checkInput, and the click handler picks register or login by the page's
 * runtime class. Each request's Subscription goes into currentObservables so that onDestroyView
 * can cancel it. The saved state records the layout id, which lets onViewStateRestored tell this
 * page's saved text from text saved by the other page.
 */
package tech.valnodor.huawei.settings.page;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.BindView;

import java.util.ArrayList;

import retrofit2.HttpException;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import tech.valnodor.huawei.R;
import tech.valnodor.huawei.account.AccountActivity;
import tech.valnodor.huawei.server.query.Login;
import tech.valnodor.huawei.server.query.Register;
import tech.valnodor.huawei.server.response.auth.AuthResponse;
import tech.valnodor.huawei.server.service.ValnoDorApi;
import tech.valnodor.huawei.view.L;

/**
 * E-mail and password form. The button is enabled only while checkInput passes. It logs in, or,
 * on the sign-up page, registers first and then logs in, as AccountActivity does. The token goes
 * to the default preference "extra_auth_token" and the page closes.
 */
public class SettingsLoginPage extends SettingsMainPage {

    /**
     * Bound by super.onCreateView, so this is null before that call returns.
     */
    @BindView(R.id.settings_email)
    EditText email;

    @BindView(R.id.settings_pass)
    EditText pass;

    @BindView(R.id.settings_login_button)
    View loginButton;

    ValnoDorApi valnoDorApi = new ValnoDorApi();
    /**
     * Each request started by register or login adds its Subscription here. Finished ones stay in
     * the list until onDestroyView unsubscribes and clears them all.
     */
    ArrayList<Subscription> currentObservables = new ArrayList<>();

    protected TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Both fields share this watcher, so each keystroke in either field re-checks the
            // whole form.
            loginButton.setEnabled(checkInput());
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * The same rules as AccountActivity: a valid e-mail and a password of more than 8 allowed
     * characters.
     */
    protected boolean checkInput() {
        return Patterns.EMAIL_ADDRESS.matcher(email.getText()).matches()
                && pass.length() > 8
                && AccountActivity.isValidPassword(pass.getText().toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Listeners are attached only when there is a view; otherwise the bound fields would not
        // exist.
        if (view != null) {
            email.addTextChangedListener(textWatcher);
            pass.addTextChangedListener(textWatcher);
            // Sets the initial state, because the watcher reacts only to later changes.
            loginButton.setEnabled(checkInput());
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // One listener serves both pages: the sign-up subclass supplies the name field
                    // and goes through register, which calls login after it succeeds.
                    if (SettingsLoginPage.this instanceof SettingsSignUpPage)
                        register(((SettingsSignUpPage) SettingsLoginPage.this).name.getText().toString());
                    else
                        login();
                }
            });
        }
        return view;
    }

    private void register(String name) {
        L.d("ValnoDorApi", "OkHttp: start signup");
        Register register = new Register();
        register.setEmail(email.getText().toString());
        register.setName(name);
        register.setPassword(pass.getText().toString());
        // The language code as AccountActivity sends it: "ru", "zh" or "en".
        String lang = getResources().getConfiguration().locale.getLanguage();
        // Example: a "de" locale is sent as "en", while "zh" is sent unchanged.
        if (!lang.equals("ru") && !lang.equals("zh"))
            lang = "en";
        // The request runs on a new thread and the callbacks return on the main thread, because
        // they show Toasts and touch the page.
        currentObservables.add(valnoDorApi.register(lang, register)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<AuthResponse>() {
                    @Override
                    public void call(AuthResponse resp) {
                        // A null error means the account was created; login then reads the e-mail
                        // and password from the fields again.
                        if (resp.getError() == null) {
                            login();
                        } else {
                            L.d("ValnoDorApi", "ERROR:" + resp.getError().getMessage());
                            Toast.makeText(getContext(), R.string.auth_login_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        L.d("ValnoDorApi", "ERROR:" + throwable.getMessage());
                        // A thrown error, such as a transport or HTTP failure, gets the generic
                        // message; a server-reported error gets auth_login_error.
                        Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
                    }
                }));
    }

    private void login() {
        L.d("ValnoDorApi", "OkHttp: start login");
        Login login = new Login();
        login.setEmail(email.getText().toString());
        login.setPassword(pass.getText().toString());
        currentObservables.add(valnoDorApi.login(login)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<AuthResponse>() {
                    @Override
                    public void call(AuthResponse resp) {
                        if (resp.getError() == null) {
                            // apply() writes the token in the background; the next screen reads it
                            // under the same "extra_auth_token" key.
                            PreferenceManager.getDefaultSharedPreferences(getContext())
                                    .edit()
                                    .putString("extra_auth_token", resp.getData().getToken()).apply();
                            // The keyboard is hidden before the page is left, so it does not stay
                            // over the screen beneath.
                            hideKeyboard(getActivity());
                            onBackPressed();
                        } else {
                            L.d("ValnoDorApi", "ERROR:" + resp.getError().getMessage());
                            Toast.makeText(getContext(), R.string.auth_login_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        L.d("ValnoDorApi", "ERROR:" + throwable.getMessage());
                        // A 404 means an unknown e-mail or a wrong password.
                        boolean wrongLogin = throwable instanceof HttpException
                                && ((HttpException) throwable).code() == 404;
                        // Example: a 404 shows auth_login_error, while a 500 or a lost connection
                        // shows the generic error.
                        Toast.makeText(getContext(), wrongLogin ? R.string.auth_login_error : R.string.error,
                                Toast.LENGTH_SHORT).show();
                    }
                }));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // No answer may reach the page once its views are gone.
        for (Subscription subscription : currentObservables)
            subscription.unsubscribe();
        // Clearing the list drops the cancelled subscriptions, so a later view of the same page
        // starts with an empty list.
        currentObservables.clear();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key that onViewStateRestored compares with its own layout id.
        outState.putInt("page_layout", getLayoutId());
    }

    /**
     * The pager gives a new page the saved state of the page that last stood at its position, and
     * the log-in and sign-up layouts share their field ids: text saved by the other page is dropped,
     * a page's own text is kept.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // getInt returns 0 when the key is absent, so a bundle without "page_layout" also fails
        // the comparison and clears the fields.
        if (savedInstanceState != null && savedInstanceState.getInt("page_layout") != getLayoutId()) {
            email.setText(null);
            pass.setText(null);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.settings_login;
    }
}
