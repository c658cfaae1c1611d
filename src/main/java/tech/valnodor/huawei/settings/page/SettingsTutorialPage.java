/*
 * A tutorial page whose only difference from the base settings page is the layout it inflates.
 */
package tech.valnodor.huawei.settings.page;

import tech.valnodor.huawei.R;

public class SettingsTutorialPage extends SettingsBasePage {

    @Override
    protected int getLayoutId() {
        return R.layout.settings_tutorial;
    }

}
