/*
 * Feeds a ViewPager one ViewPhotoPage fragment per file, created on demand from that file's path.
 */
package tech.valnodor.huawei.pictureedit;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.io.File;

public class GalleryPagerAdapter extends FragmentStatePagerAdapter {

    private File[] pages;

    public GalleryPagerAdapter(FragmentManager fm, File[] pages) {
        super(fm);

        // The array is kept as given, so its order is the page order and its length the page
        // count.
        this.pages = pages;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = ViewPhotoPage.newInstance(getCurrentFilepath(position));

        return fragment;
    }

    public String getCurrentFilepath(int position) {
        // Callers must pass a position below getCount, or the array access throws.
        return pages[position].getPath();
    }

    @Override
    public int getCount() {
        return pages.length;
    }

    // forces the pager to recreate fragments on every data change
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
