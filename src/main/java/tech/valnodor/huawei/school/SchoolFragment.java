/*
 * Runs the school screen: a header strip with a courses tab and a lessons tab, above a ViewPager
 * whose pages grow as the user drills down. addSchoolPage opens a course or lesson through the
 * inner adapter, which adds a page on the right. Swiping left or calling backPage fires
 * onPageSelected, which asks shouldClose whether to flag a close; removePage then drops that page
 * once scrolling stops. The page layout is decided by the shared fields sectionIsOpen,
 * subSectionIsOpen and opened, which Icepick saves and restores along with the rest of the
 * navigation state.
 */
package tech.valnodor.huawei.school;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;
import butterknife.OnClick;

import icepick.Icepick;
import icepick.State;

import java.util.List;

import tech.valnodor.huawei.MainActivity;
import tech.valnodor.huawei.R;
import tech.valnodor.huawei.application.BaseActivity;
import tech.valnodor.huawei.application.BaseFragment;
import tech.valnodor.huawei.purchase.BuyProVersionActivity;
import tech.valnodor.huawei.purchase.Products;
import tech.valnodor.huawei.view.L;
import tech.valnodor.huawei.view.OnRecyclerItemClickListener;

public class SchoolFragment extends BaseFragment {

    public final static String EXTRA_DONE_LESSONS = "extra_done_lessons";

    /**
     * These are the values used for opened and for the list fragments' mode.
     */
    public static final int TYPE_LESSONS = 0;
    public static final int TYPE_COURSES = 1;

    /**
     * Index 0 is the courses tab and index 1 the lessons tab, as the header click handler and
     * currentHeaderPage expect.
     */
    String[] titles;

    public @State int currentHeaderPage = 0;
    public @State int scrolledPosition = 0;
    public @State int currentPage = 0;

    @State int lessonId = 0;
    @State int courseId = 0;
    /**
     * sectionIsOpen adds a third pager page, and subSectionIsOpen, used only while a section is
     * open, adds a fourth; the adapter reads both on every getCount and getItem.
     */
    @State boolean sectionIsOpen = false;
    @State boolean subSectionIsOpen = false;
    @State int currentItem = 0;

    @BindViews({R.id.main_banner_button,
            R.id.main_banner_image,
            R.id.main_banner_text}) List<View> mainBanner;

    @State int type = 0;
    /**
     * Holds the type of the last item opened. With TYPE_COURSES the pages are courses, that
     * course's lessons, then all lessons; otherwise they are courses, all lessons, then the lesson
     * page.
     */
    @State int opened = 0;

    @BindView(R.id.school_pager) ViewPager pager;
    @BindView(R.id.school_pager_header) RecyclerView feedHeader;
    @BindView(R.id.school_search_edittext) EditText searchEditText;
    @BindView(R.id.parallax_container) View parallax;
    SchoolHeaderAdapter headerAdapter;
    private SectionsPagerAdapter sectionsPagerAdapter;

    /**
     * Closes the innermost open level, a sub-section before its section, and rebuilds the pages.
     * It returns false when nothing is open, so the caller can fall back.
     */
    public boolean removePage() {
        if (sectionIsOpen) {
            sectionsPagerAdapter.closeSection();
            sectionsPagerAdapter.notifyDataSetChanged();
            return true;
        }
        return false;
    }

    /**
     * opened must be set before openSection, which uses it to decide whether id is a lesson or a
     * course. Example: on the courses page with TYPE_COURSES, the course's lesson list becomes
     * page 1; getLessonPosition is -1, so the pager moves from 0 to 1. Opening a lesson from there
     * gives four pages and moves to the lesson at 2.
     */
    public void addSchoolPage(int lessonId, int type) {
        L.d("removepagecheck", "addpage!");
        opened = type;
        sectionsPagerAdapter.openSection(lessonId);
        sectionsPagerAdapter.notifyDataSetChanged();
        // Scrolls onto the lesson page, or onto the course page right of the current one.
        int lessonPosition = sectionsPagerAdapter.getLessonPosition();
        pager.setCurrentItem(lessonPosition != -1 ? lessonPosition : pager.getCurrentItem() + 1, true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The order matters: the courses title must come first and the lessons title second.
        titles = new String[]{getResources().getString(R.string.header_courses), getResources().getString(R.string.header_lessons)};

        // State is restored before the adapter exists, so the adapter's first getCount and getItem
        // already see the saved section flags.
        Icepick.restoreInstanceState(this, savedInstanceState);

        View view = inflater.inflate(R.layout.school_fragment, null);

        ButterKnife.bind(this, view);

        feedHeader.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        headerAdapter = new SchoolHeaderAdapter(titles,
                new OnRecyclerItemClickListener() {
                    @Override
                    public void onClick(int pos) {
                        // The all-lessons list can sit at position 1, 2 or 3 depending on what is
                        // open, so its position is asked from the adapter.
                        if (pos == 1) {
                            pager.setCurrentItem(sectionsPagerAdapter.getCurrentLessonsPosition());
                            searchEditText.setHint(R.string.school_search_hint_lessons);
                        } else {
                            pager.setCurrentItem(pos);
                            searchEditText.setHint(R.string.school_search_hint_courses);
                        }
                        // The flags are cleared to close any open section. Clearing the text then
                        // fires the TextWatcher, whose setSearch call runs notifyDataSetChanged,
                        // so the pager rebuilds its pages from the cleared flags.
                        sectionIsOpen = false;
                        subSectionIsOpen = false;
                        searchEditText.setText("");
                        hideKeyboard(getActivity());
                    }
                });

        feedHeader.setAdapter(headerAdapter);

        pager.addOnPageChangeListener(
                new ViewPager.OnPageChangeListener() {

                    int previousPosition = 0;

                    // set when the newly selected page means an opened section must be closed once scrolling stops
                    boolean pendingRemove = false;

                    @Override
                    public void onPageSelected(final int position) {

                        // The close is only flagged here; the page set changes in
                        // onPageScrollStateChanged, after the swipe settles.
                        if (sectionsPagerAdapter.shouldClose(previousPosition, position)) {
                            pendingRemove = true;
                        }

                        // Page 0 is the courses list in every layout.
                        if (position == 0) {
                            currentHeaderPage = 0;
                            ((BaseActivity) getActivity()).logScreenEnd("lesson");
                            ((BaseActivity) getActivity()).logScreenEnd("lessons_list");
                            ((BaseActivity) getActivity()).sendScreenEvent("courses_list");
                        }

                        previousPosition = position;

                        currentPage = position;
                        // Only the all-lessons list sets the lessons tab. A course's own lesson
                        // list leaves the header selection as it was.
                        if (position == sectionsPagerAdapter.getCurrentLessonsPosition()) {
                            currentHeaderPage = 1;
                            ((BaseActivity) getActivity()).logScreenEnd("lesson");
                            ((BaseActivity) getActivity()).logScreenEnd("courses_list");
                            ((BaseActivity) getActivity()).sendScreenEvent("lessons_list");
                        }

                        // The main buttons are hidden only on the lesson page and shown on every
                        // other page.
                        if (position == sectionsPagerAdapter.getLessonPosition()) {
                            ((BaseActivity) getActivity()).logScreenEnd("lessons_list");
                            ((BaseActivity) getActivity()).logScreenEnd("courses_list");
                            ((BaseActivity) getActivity()).sendScreenEvent("lesson");
                            ((MainActivity) getActivity()).hideMainButtons();
                        } else {
                            ((MainActivity) getActivity()).showMainButtons();
                        }

                        // The search box shows only on the two full lists. It is hidden on a
                        // course's lesson list and on the lesson page.
                        if (position == sectionsPagerAdapter.getCurrentLessonsPosition() || position == 0) {
                            searchEditText.setVisibility(View.VISIBLE);
                        } else {
                            searchEditText.setVisibility(View.GONE);
                        }

                        if (position == sectionsPagerAdapter.getLessonPosition()) {
                            parallax.setVisibility(View.GONE);
                        } else {
                            parallax.setVisibility(View.VISIBLE);
                        }

                        headerAdapter.setSelected(currentHeaderPage);

                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                        // State 0 is ViewPager's idle state, so a flagged close runs only once the
                        // pager has stopped. Clearing the flag afterwards makes one swipe close
                        // one level.
                        if (state == 0 && pendingRemove) {
                            removePage();
                            pendingRemove = false;
                        }
                    }

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }
                }
        );

        // setAdapter resets currentItem to 0 before the pager is positioned below.
        setAdapter();
        if (sectionIsOpen) {
            sectionsPagerAdapter.notifyDataSetChanged();
        }
        pager.setCurrentItem(currentItem);
        ((BaseActivity)getActivity()).sendScreenEvent("courses_list");

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // Every keystroke stores the word and rebuilds the pages; getItemPosition passes
                // the word to each attached list fragment.
                sectionsPagerAdapter.setSearch(s.toString());
            }

            @Override
            public void afterTextChanged(final Editable s) {
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start,
                                          final int count, final int after) {
            }
        });

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Switching focusability off and back on drops focus from the field before the
                // keyboard is hidden. Returning false leaves the action to the default handling as
                // well.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    searchEditText.setFocusableInTouchMode(false);
                    searchEditText.setFocusable(false);
                    searchEditText.setFocusableInTouchMode(true);
                    searchEditText.setFocusable(true);
                    hideKeyboard(getActivity());
                }
                return false;
            }
        });

        // The banner starts hidden. It appears after a one-second delay only if Products reports
        // that the pro version is not unlocked.
        for (View view1 : mainBanner)
        {
            view1.setVisibility(View.GONE);
        }

        // The Handler is created on the thread running onCreateView, the main thread, so the
        // delayed runnable can change view visibility.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!Products.PRODUCTS.isUnlocked()) {
                    for (View view : mainBanner) {
                        view.setVisibility(View.VISIBLE);
                    }
                }
            }
        }, 1000);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @OnClick(R.id.main_banner_button)
    public void onBuyProVersionClick() {
        // Page 0 is the courses list; any other page, including the lesson page, is reported as
        // the lessons banner.
        if (currentPage == 0) {
            BuyProVersionActivity.startActivityRandomLessom(getActivity(), BuyProVersionActivity.FROM_BANNER_COURSES);
        } else {
            BuyProVersionActivity.startActivityRandomLessom(getActivity(), BuyProVersionActivity.FROM_BANNER_LESSONS);
        }
    }

    /**
     * While a section is open, moves one page left and returns true so the caller treats back as
     * handled; the move then passes through onPageSelected and shouldClose. Example: on the lesson
     * at 2, back goes to 1, shouldClose(2, 1) is true, and the lesson page is removed once
     * scrolling stops. Returns false before the adapter exists or when nothing is open.
     */
    public boolean backPage() {
        if (sectionsPagerAdapter != null) {
            if (sectionIsOpen) {
                pager.setCurrentItem(pager.getCurrentItem() - 1);
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Builds its pages from the fragment's state fields rather than from a list of its own. Any
     * change to sectionIsOpen, subSectionIsOpen or opened must therefore be followed by
     * notifyDataSetChanged.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

        boolean isClosing = false;
        /**
         * Holds the latest search text; it stays null until the first text change.
         */
        String searchWord;

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // With an opened lesson, the pages are courses, all lessons, then the lesson at 2.
            if (sectionIsOpen) {
                if (opened != TYPE_COURSES) {
                    switch (position) {
                        case 0:
                            return SchoolLessonsFragment.newInstance(TYPE_COURSES);
                        case 1:
                            return SchoolLessonsFragment.newInstance(TYPE_LESSONS);
                        case 2:
                            return SchoolLessonPageFragment.newInstance(lessonId);
                        default:
                            return SchoolLessonsFragment.newInstance(TYPE_LESSONS);
                    }
                } else {
                    // With a course and a lesson open, the course's lessons are at 1, the lesson
                    // at 2, and all lessons are pushed to 3.
                    if (subSectionIsOpen) {
                        switch (position) {
                            case 0:
                                return SchoolLessonsFragment.newInstance(TYPE_COURSES);
                            case 1:
                                return SchoolLessonsFragment.newInstance(TYPE_LESSONS, courseId);
                            case 2:
                                return SchoolLessonPageFragment.newInstance(lessonId);
                            case 3:
                                return SchoolLessonsFragment.newInstance(TYPE_LESSONS);
                            default:
                                SchoolLessonsFragment.newInstance(TYPE_LESSONS);
                                break;
                        }
                    } else {
                        // With a course open and no lesson, its lessons are at 1 and all lessons
                        // at 2.
                        switch (position) {
                            case 0:
                                return SchoolLessonsFragment.newInstance(TYPE_COURSES);
                            case 1:
                                return SchoolLessonsFragment.newInstance(TYPE_LESSONS, courseId);
                            case 2:
                                return SchoolLessonsFragment.newInstance(TYPE_LESSONS);
                            default:
                                SchoolLessonsFragment.newInstance(TYPE_LESSONS);
                                break;
                        }
                    }
                    return null;
                }
            }

            // With nothing open, there are only the courses and all-lessons lists.
            switch (position) {
                case 0:
                    return SchoolLessonsFragment.newInstance(TYPE_COURSES);
                case 1:
                    return SchoolLessonsFragment.newInstance(TYPE_LESSONS);
                default:
                    return SchoolLessonsFragment.newInstance(TYPE_LESSONS);
            }
        }

        @Override
        public int getCount() {
            // Returns 2 pages when closed, 3 with a section, and 4 with a sub-section; this must
            // agree with the cases in getItem.
            if (sectionIsOpen) {
                if (subSectionIsOpen) return 4;
                else return 3;
            }
            return 2;
        }

        /**
         * The all-lessons page is at 1 unless a course is open, in which case it comes after the
         * course pages: at 2, or at 3 with a lesson also open.
         */
        public int getCurrentLessonsPosition() {
            if (sectionIsOpen) {
                if (opened != TYPE_COURSES) {
                    return 1;
                } else {
                    if (subSectionIsOpen) return 3;
                    else return 2;
                }
            }
            return 1;
        }

        /**
         * Returns -1 when no lesson page exists. addSchoolPage and onPageSelected treat -1 as no
         * match, since no page has that position.
         */
        public int getLessonPosition() {
            if (sectionIsOpen) {
                if (opened != TYPE_COURSES) {
                    return 2;
                } else {
                    if (subSectionIsOpen) return 2;
                    else return -1;
                }
            }
            return -1;
        }

        /**
         * Closes one level per call, and the caller must then call notifyDataSetChanged for the
         * pager to drop the page.
         */
        public void closeSection() {
            isClosing = true;
            if (subSectionIsOpen) {
                subSectionIsOpen = false;
            } else sectionIsOpen = false;
        }

        /**
         * Returning POSITION_NONE for every page makes the pager destroy and recreate all pages on
         * each notifyDataSetChanged; this is how changes in page count and content take effect.
         * Each list fragment receives the current search word first.
         */
        @Override
        public int getItemPosition(Object object) {
            if (object instanceof SchoolLessonsFragment) {
                ((SchoolLessonsFragment) object).setSearch(searchWord);
            }
            return POSITION_NONE;
        }

        /**
         * A second open while a section is already open becomes a sub-section. Otherwise opened
         * picks the field: TYPE_LESSONS stores id in lessonId, and any other type stores it in
         * courseId.
         */
        public void openSection(final int id) {
            isClosing = false;
            if (sectionIsOpen) {
                openSubSection(id);
            } else {
                if (opened == TYPE_LESSONS) {
                    lessonId = id;
                } else {
                    courseId = id;
                }
                sectionIsOpen = true;
            }
        }

        public void openSubSection(int id){
            // Sets opened to the TYPE_COURSES value, so the four-page course layout applies
            // whatever type addSchoolPage set.
            opened = 1;
            lessonId = id;
            subSectionIsOpen = true;
        }

        public void setSearch(String search) {
            searchWord = search;
            notifyDataSetChanged();
        }

        /**
         * Returns true only for the leftward swipe off the newest page. That is 2 to 1 when a
         * lesson page is the newest, or 1 to 0 when only a course is open. Example: with a course
         * open, swiping from its lesson list at 1 back to courses at 0 closes the course.
         */
        public boolean shouldClose(int previousPosition, int position) {
            if (sectionIsOpen) {
                if (opened != TYPE_COURSES) {
                    return previousPosition == 2 && position == 1;
                } else {
                    if (subSectionIsOpen) {
                        return previousPosition == 2 && position == 1;
                    } else {
                        return previousPosition == 1 && position == 0;
                    }
                }
            }
            return false;
        }

    }

    /**
     * Creates a fresh adapter on the child fragment manager, so the page fragments belong to this
     * fragment. It always starts at page 0 and overwrites currentItem.
     */
    public void setAdapter() {
        sectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());
        pager.setAdapter(sectionsPagerAdapter);
        currentItem = 0;
        pager.setCurrentItem(currentItem);
    }

}
