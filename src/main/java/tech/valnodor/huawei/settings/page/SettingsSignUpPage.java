/*
 * A sign-up form that extends the login page with a name field. Input counts as valid only when
 * the login checks pass and the name is not blank. Edits to the name go to the same textWatcher as
 * the inherited fields.
 */
package tech.valnodor.huawei.settings.page;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import butterknife.BindView;

import tech.valnodor.huawei.R;

public class SettingsSignUpPage extends SettingsLoginPage {

    @BindView(R.id.settings_name)
    EditText name;

    @Override
    protected boolean checkInput() {
        // The trim check rejects whitespace: "  " has length 2 but trims to empty, so nameValid is
        // false.
        boolean nameValid = name.getText() != null && name.getText().length() != 0 && !name.getText().toString().trim().isEmpty();
        return super.checkInput() && nameValid;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // name is used only when a view was created, because the bound field exists only after the
        // inherited view creation.
        if (view != null) {
            name.addTextChangedListener(textWatcher);
        }
        return view;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.settings_signup;
    }
}
