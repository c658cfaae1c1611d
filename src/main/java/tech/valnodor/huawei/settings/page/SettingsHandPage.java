/*
 * Shows a right-handed and a left-handed option and stores the choice as the boolean preference
 * "lefthanded", keeping one of the two checkmark views visible. onCreateView attaches one shared
 * click listener to both buttons and sets the marks from the stored value. Each click updates the
 * marks, saves the value and reports the hand to the activity. Screen start and end are reported
 * to the host, which is cast to BaseActivity.
 */
package tech.valnodor.huawei.settings.page;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;

import tech.valnodor.huawei.R;
import tech.valnodor.huawei.application.BaseActivity;

public class SettingsHandPage extends SettingsBasePage {

    @BindView(R.id.settings_right_handed_button)
    View rightButton;

    @BindView(R.id.settings_left_handed_button)
    View leftButton;

    @BindView(R.id.settings_right_handed_checkbox)
    View rightCheckbox;

    @BindView(R.id.settings_left_handed_checkbox)
    View leftCheckbox;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        // root can be null; then no listener or mark is set, though the screen event below is
        // still sent.
        if (root != null) {
            rightButton.setOnClickListener(onButtonClickListener);
            leftButton.setOnClickListener(onButtonClickListener);
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            // A missing key reads as false, so a fresh install shows right-handed.
            boolean isLeftHanded = sharedPreferences.getBoolean("lefthanded", false);
            if (isLeftHanded) {
                leftCheckbox.setVisibility(View.VISIBLE);
                rightCheckbox.setVisibility(View.INVISIBLE);
            } else {
                rightCheckbox.setVisibility(View.VISIBLE);
                leftCheckbox.setVisibility(View.INVISIBLE);
            }
        }
        ((BaseActivity) getActivity()).sendScreenEvent("hand_settings");
        return root;
    }

    @Override
    public void onDestroyView() {
        // Detaches the shared listener from both buttons before the view references are nulled.
        rightButton.setOnClickListener(null);
        leftButton.setOnClickListener(null);
        onButtonClickListener = null;
        rightButton = null;
        leftButton = null;
        rightCheckbox = null;
        leftCheckbox = null;
        ((BaseActivity) getActivity()).logScreenEnd("hand_settings");
        super.onDestroyView();
    }

    /**
     * One listener serves both buttons and tells them apart by view id.
     */
    View.OnClickListener onButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Any id other than the right button counts as left, so only these two buttons should
            // use this listener.
            if (v.getId() == R.id.settings_right_handed_button) {
                rightCheckbox.setVisibility(View.VISIBLE);
                leftCheckbox.setVisibility(View.INVISIBLE);
                PreferenceManager.getDefaultSharedPreferences(getContext())
                        .edit()
                        .putBoolean("lefthanded", false)
                        .apply();
                ((BaseActivity) getActivity()).sendHandEvent("right");
            } else {
                leftCheckbox.setVisibility(View.VISIBLE);
                rightCheckbox.setVisibility(View.INVISIBLE);
                PreferenceManager.getDefaultSharedPreferences(getContext())
                        .edit()
                        .putBoolean("lefthanded", true)
                        .apply();
                ((BaseActivity) getActivity()).sendHandEvent("left");
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.settings_hands;
    }
}
