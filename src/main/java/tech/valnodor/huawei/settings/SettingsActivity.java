/*
 * Hosts the settings screens in a ViewPager whose pages follow a shared list of page ids, used
 * like a stack. Pages push ids through addPage, and the page-change listener pops the last id once
 * a backward scroll settles, so the list and the adapter shrink together. The same list object is
 * handed to SettingsPagerAdapter and saved by Icepick across recreation, which is why onCreate
 * seeds it only when there is no saved state. An optional start page from the intent is pushed on
 * first launch, and back handling depends on it.
 */
package tech.valnodor.huawei.settings;

import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;

import icepick.State;

import java.util.ArrayList;

import tech.valnodor.huawei.R;
import tech.valnodor.huawei.application.BaseActivity;
import tech.valnodor.huawei.settings.page.SettingsInterface;

public class SettingsActivity extends BaseActivity implements SettingsInterface {
    @BindView(R.id.settings_viewpager)
    ViewPager viewPager;
    @BindView(R.id.settings_tologin_button)
    @Nullable
    TextView loginButton;
    private SettingsPagerAdapter settingsPagerAdapter;
    public static final int RC_SIGN_IN = 53111;
    /**
     * Ordered page ids, one per pager position, starting with the main page on a fresh launch; the
     * adapter holds this same list, so every edit must be followed by notifyDataSetChanged.
     */
    @State
    ArrayList<Integer> pages = new ArrayList<>();

    /**
     * Appends pageId and targets currentPage + 1, which is the new page only when the user is on
     * the last page; for example pages [0] at item 0 becomes [0, 7] and the pager moves to item 1,
     * animated when move2Page is true.
     */
    @Override
    public void addPage(int pageId, boolean move2Page) {
        // Read before the list grows, so the target index comes from the position the user was on.
        int currentPage = viewPager.getCurrentItem();
        pages.add(pageId);
        settingsPagerAdapter.notifyDataSetChanged();
        viewPager.setCurrentItem(currentPage + 1, move2Page);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // On recreation Icepick restores pages, so adding here again would duplicate the main
        // entry.
        if (savedInstanceState == null) {
            pages.add(SettingsPagerAdapter.PAGE_MAIN);
        }
        if (getResources().getBoolean(R.bool.settings_windowmode)) {
            setTheme(R.style.SettingsDialogTheme);
        }
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        layoutId = R.layout.activity_settings;
        super.onCreate(savedInstanceState);


        // The adapter reads pages by reference, so later adds and removes appear after
        // notifyDataSetChanged.
        settingsPagerAdapter = new SettingsPagerAdapter(getSupportFragmentManager(), pages);
        viewPager.setAdapter(settingsPagerAdapter);
        // Drops the last page once the user has scrolled back from it
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // lastPage holds the last selected position, and movedBack records that a lower
            // position was selected since the pager was last idle.
            int lastPage = 0;
            boolean movedBack = false;
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (position < lastPage) {
                    movedBack = true;
                }
                lastPage = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    if (movedBack) {
                        // Pops only the last id, and only once the scroll is idle; for pages [0,
                        // 7, 4] and a swipe from item 2 to item 1, the list becomes [0, 7].
                        pages.remove(pages.size() - 1);
                        settingsPagerAdapter.notifyDataSetChanged();
                        movedBack = false;
                    }
                }
            }
        });
        // A start_page extra other than the main page is pushed without animation, and only on a
        // fresh launch, because a restored list already holds it.
        int startPage = getIntent().getIntExtra("start_page", SettingsPagerAdapter.PAGE_MAIN);
        if (savedInstanceState == null && startPage != SettingsPagerAdapter.PAGE_MAIN) {
            addPage(startPage, false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onBackPressed() {
        // When opened straight onto a sub-page, back closes the activity at once; otherwise it
        // steps the pager back one page and closes only from page 0.
        int startPage = getIntent().getIntExtra("start_page", SettingsPagerAdapter.PAGE_MAIN);
        if (startPage != SettingsPagerAdapter.PAGE_MAIN) {
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        } else {
            int currentPage = viewPager.getCurrentItem();
            if (currentPage == 0) {
                super.onBackPressed();
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            } else {
                // This backward move fires the listener above, which then pops the page that was
                // left.
                viewPager.setCurrentItem(currentPage - 1);
            }
        }
    }

}
