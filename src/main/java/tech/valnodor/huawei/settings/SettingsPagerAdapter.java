/*
 * Turns the activity's list of page ids into pager fragments: each position's id picks a new
 * fragment, either a settings page or a BrowserFragment loaded with a web page and a title. The
 * list is the activity's own object, so getCount follows the activity's adds and removes.
 * Returning POSITION_NONE makes the pager drop and rebuild its pages after each change.
 */
package tech.valnodor.huawei.settings;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

import tech.valnodor.huawei.R;
import tech.valnodor.huawei.browser.BrowserFragment;
import tech.valnodor.huawei.settings.page.SettingsHandPage;
import tech.valnodor.huawei.settings.page.SettingsLoginPage;
import tech.valnodor.huawei.settings.page.SettingsMainPage;
import tech.valnodor.huawei.settings.page.SettingsSignUpPage;

public class SettingsPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Page ids stored in the pages list; they only need to be distinct, and unknown ids fall back
     * to the main page.
     */
    public static final int PAGE_MAIN = 0;
    public static final int PAGE_LOGIN = 1;
    public static final int PAGE_SIGNUP = 2;
    public static final int PAGE_TUTORIAL = 3;
    public static final int PAGE_ABOUT = 4;
    public static final int PAGE_PRIVACY = 5;
    public static final int PAGE_TERMS = 6;
    public static final int PAGE_HANDS = 7;

    /**
     * Held by reference, not copied, so the activity and the adapter share one list.
     */
    private ArrayList<Integer> pages;
    public SettingsPagerAdapter(FragmentManager fm, ArrayList<Integer> pages) {
        super(fm);
        this.pages = pages;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Fragment getItem(int position) {
        // The default label shares the main case, so any id outside 0 to 7 yields a
        // SettingsMainPage instead of failing.
        switch (pages.get(position)) {
            default:
            case PAGE_MAIN:
                return new SettingsMainPage();
            case PAGE_LOGIN:
                return new SettingsLoginPage();
            case PAGE_SIGNUP:
                return new SettingsSignUpPage();
            case PAGE_TUTORIAL:
                return BrowserFragment.newInstance("https://drawing-app.example/tutorials/", R.string.settings_video_tutorials);
            case PAGE_ABOUT:
                return BrowserFragment.newInstance("https://drawing-app.example/about/", R.string.settings_about_app);
            case PAGE_PRIVACY:
                return BrowserFragment.newInstance("https://drawing-app.example/policy/", R.string.settings_privacy_policy);
            case PAGE_TERMS:
                return BrowserFragment.newInstance("https://drawing-app.example/terms/", R.string.settings_terms_of_use);
            case PAGE_HANDS:
                return new SettingsHandPage();
        }
    }

    // Forces pages to be recreated whenever the page list changes
    @Override
    public int getItemPosition(Object object) {
        // For example, after [0, 7] shrinks to [0] and then grows to [0, 4], index 1 gets a new
        // fragment built from id 4.
        return POSITION_NONE;
    }


}
