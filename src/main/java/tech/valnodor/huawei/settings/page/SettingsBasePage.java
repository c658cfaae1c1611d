package tech.valnodor.huawei.settings.page;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import icepick.Icepick;

import tech.valnodor.huawei.application.BaseFragment;

/**
 * A settings page inflates its own layout and binds it here, so subclasses can use their bound
 * views right after super.onCreateView. It does not chain to BaseFragment.onCreateView, which
 * has no view to bind.
 */
public abstract class SettingsBasePage extends BaseFragment {

    protected abstract int getLayoutId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Icepick.restoreInstanceState(this, savedInstanceState);
        View view = inflater.inflate(getLayoutId(), container, false);
        ButterKnife.bind(this, view);
        return view;
    }
}
