/*
 * Shows a swipeable feed of a themes list and an artists list, plus a third page for one open
 * section, steered by a header strip, a search box, a terms notice and an upgrade banner.
 * onCreateView restores the saved fields, binds views, attaches the page listener and calls
 * loadFromDb. loadFromDb reads the stored sections and, when there are any, builds the header and
 * the inner pager adapter. loadFromInternet refreshes each tab's sections in the database and
 * calls loadFromDb again. The fragment and its inner adapter share sectionIsOpen, sectionId and
 * parentId, which set page count and order; subscriptions gathered along the way are dropped in
 * onDestroyView.
 */
package tech.valnodor.huawei.feed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.Exceptions;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import tech.valnodor.huawei.MainActivity;
import tech.valnodor.huawei.R;
import tech.valnodor.huawei.ZeroActivity;
import tech.valnodor.huawei.application.BaseActivity;
import tech.valnodor.huawei.application.BaseFragment;
import tech.valnodor.huawei.database.table.ValnoDorDatabaseHelper;
import tech.valnodor.huawei.purchase.BuyProVersionActivity;
import tech.valnodor.huawei.purchase.Products;
import tech.valnodor.huawei.server.response.sections.SectionsResponse;
import tech.valnodor.huawei.server.service.ValnoDorApi;
import tech.valnodor.huawei.settings.SettingsActivity;
import tech.valnodor.huawei.view.L;
import tech.valnodor.huawei.view.OnRecyclerItemClickListener;

public class FeedFragment extends BaseFragment implements FeedInterface {
    /**
     * Tab ids sent to the API and stored as parentId; getItem compares parentId with THEMES_ID to
     * decide whether the section page sits before or after the artists list.
     */
    public static final int THEMES_ID = 26;
    public static final int ARTIST_ID = 27;
    @BindView(R.id.feed_pager)
    ViewPager pager;
    @BindView(R.id.feed_pager_header)
    RecyclerView feedHeader;
    @BindView(R.id.terms_message_container)
    View termsMessageContainer;
    @BindView(R.id.terms_message)
    TextView conditionTextView;
    @BindView(R.id.feed_search_edittext)
    EditText feedSearch;
    @BindView(R.id.no_internet_container)
    View noInternetContainer;
    /**
     * Button, image and text of the upgrade banner, hidden together at the end of onCreateView
     * when the product is unlocked.
     */
    @BindViews({R.id.main_banner_button, R.id.main_banner_image, R.id.main_banner_text})
    List<View> mainBanner;
    private SectionsPagerAdapter sectionsPagerAdapter;
    FeedHeaderAdapter feedHeaderAdapter;
    @State
    public int currentPage = 0;
    @State
    public int currentHeaderPage = 0;
    @State
    public int scrolledPosition = 0;
    @State
    public boolean scrollingNowToRight = true;
    /**
     * When true the pager holds three pages instead of two, and sectionId and parentId say which
     * section is shown and under which tab.
     */
    @State
    boolean sectionIsOpen = false;
    @State
    int sectionId = 0;
    @State
    int parentId = 0;
    /**
     * Row count of the last sections cursor; zero makes loadFromDb show the no-internet container
     * instead of the feed.
     */
    int tabCount = 0;
    /**
     * Each subscription started here is kept so onDestroyView can unsubscribe it before the views
     * go away.
     */
    ArrayList<Subscription> currentObservables = new ArrayList<>();
    /**
     * Used by the network callbacks; loadFromDb makes its own local helper instead.
     */
    private ValnoDorDatabaseHelper mDbHelper;
    private ViewPager.OnPageChangeListener onPageChangeListener;

    private void alertError(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("ERROR");
        builder.setMessage(msg).setCancelable(true).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alert11 = builder.create();
        alert11.show();

    }

    /**
     * Subscribes to the stored sections and delivers the cursor on the main thread, where it
     * rebuilds the header and pager or shows the no-internet view, then hides the wait indicator
     * on both success and error.
     */
    private void loadFromDb() {

        final ValnoDorDatabaseHelper mDbHelper = new ValnoDorDatabaseHelper(getActivity().getApplicationContext());

        try {
            currentObservables.add(mDbHelper.getSections()
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(new Action0() {
                        @Override
                        public void call() {
                        }
                    })
                    .subscribe(new Action1<Cursor>() {

                        @Override
                        public void call(Cursor c) {
                            tabCount = c.getCount();
                            if (tabCount > 0) {
                                // The header always gets the same two title rows, themes then
                                // artists, whatever the cursor holds; the cursor only decides
                                // whether the feed is shown at all.
                                MatrixCursor matrixCursor = new MatrixCursor(c.getColumnNames());
                                matrixCursor.newRow().add("title", getActivity().getResources().getString(R.string.feed_head_themes));
                                matrixCursor.newRow().add("title", getActivity().getResources().getString(R.string.feed_head_artists));
                                feedHeaderAdapter = new FeedHeaderAdapter(matrixCursor, new OnRecyclerItemClickListener() {
                                    @Override
                                    public void onClick(int position) {
                                        // Header item 1 jumps to the artists list, which is page 2
                                        // when a themes section is open and page 1 otherwise; item
                                        // 0 goes to page 0. Either way the search box is cleared
                                        // and its hint matches the list.
                                        if (position == 1) {
                                            pager.setCurrentItem(sectionsPagerAdapter.getCurrentArtistPosition());
                                            feedSearch.setHint(R.string.feed_search_hint_artists);
                                        } else {
                                            pager.setCurrentItem(position);
                                            feedSearch.setHint(R.string.feed_search_hint_themes);
                                        }
                                        feedSearch.setText("");
                                        hideKeyboard(getActivity());
                                    }
                                });
                                feedHeader.setAdapter(feedHeaderAdapter);
                                // A new adapter is made on every call, so each reload resets the
                                // pager; loadFromInternet can trigger this twice, once per tab.
                                sectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());
                                pager.setAdapter(sectionsPagerAdapter);
                                // Reopening a restored section before setCurrentItem makes the
                                // count 3, so a saved currentPage of 2 still points at a real
                                // page.
                                if (sectionIsOpen) {
                                    sectionsPagerAdapter.openSection(sectionId, parentId);
                                }
                                pager.setCurrentItem(currentPage);
                                feedHeaderAdapter.setSelected(currentHeaderPage);
                                noInternetContainer.setVisibility(View.INVISIBLE);
                                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                                if (preferences.getBoolean("terms_message_closed", false)) {
                                    termsMessageContainer.setVisibility(View.GONE);
                                } else {
                                    termsMessageContainer.setVisibility(View.VISIBLE);
                                }
                            } else {
                                termsMessageContainer.setVisibility(View.GONE);
                                noInternetContainer.setVisibility(View.VISIBLE);
                            }
                            // The cursor is closed here after use; nothing else holds it.
                            c.close();

                            ((BaseActivity) getActivity()).hideWait();
                        }
                    }, new Action1<Throwable>() {

                        @Override
                        public void call(Throwable t) {

                            L.e("ValnoDorApi", "ERROR:" + t.getMessage());
                            ((BaseActivity) getActivity()).hideWait();

                        }
                    }));
        } catch (Exception e) {
            // Catches failures thrown while setting up the query itself, which the error callback
            // never sees, and still hides the wait indicator.
            e.printStackTrace();
            L.e("ValnoDorApi", "ERROR:" + e.getMessage());
            ((BaseActivity) getActivity()).hideWait();
        }
    }


    /**
     * Opens the section, rebuilds the pages and slides one page right. Example: with a themes
     * section opened from page 0 the new section page is page 1; opened from the artists list on
     * page 1 it becomes page 2.
     */
    @Override
    public void addFeedPage(int sectionId, int parentId) {
        sectionsPagerAdapter.openSection(sectionId, parentId);
        sectionsPagerAdapter.notifyDataSetChanged();
        pager.setCurrentItem(pager.getCurrentItem() + 1, true);
    }

    @Override
    public void addSchoolPage(int sectionId, int parentId) {
    }

    /**
     * Back to prev pages with sections
     *
     * @return <code>FALSE</code> if back page unavailable
     */
    public boolean backPage() {
        // Goes back only while a section is open and the pager is past page 0; onPageSelected may
        // then close the section once the swipe settles.
        if (sectionsPagerAdapter != null && sectionIsOpen && pager.getCurrentItem() > 0) {
            pager.setCurrentItem(pager.getCurrentItem() - 1);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Starts one request per tab, each replacing that tab's stored sections and reloading the
     * feed. Progress steps are 5+5+30+10 for themes and 5+10+30+5 for artists, so two successful
     * replies add up to 100.
     */
    public void loadFromInternet() {

        ((MainActivity) getActivity()).showProgressWait();
        ((MainActivity) getActivity()).restartProgressWait();
        mDbHelper = new ValnoDorDatabaseHelper(getActivity().getApplicationContext());
        String langStr = "en";
        Locale locale = Locale.getDefault();
        // Russian is chosen by country, not language: a ru_RU locale gives "ru", while a
        // language-only ru locale with an empty country falls through to "en".
        if (locale.getCountry().toLowerCase().equals("ru")) {
            langStr = "ru";
        } else if (locale == Locale.CHINESE || locale.getLanguage().equals("zh")) {
            langStr = "zh";
        }


        ValnoDorApi api = new ValnoDorApi();
        // Kept like loadFromDb's, so onDestroyView drops answers that arrive after the view is gone.
        currentObservables.add(api.getSectionObservable(langStr, THEMES_ID)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<SectionsResponse>() {

                    @Override
                    public void call(SectionsResponse sectionsResponse) {
                        ((MainActivity) getActivity()).showProgressWait();
                        ((MainActivity) getActivity()).addProgress(5);
                        // Old sections of this tab are deleted before the new ones are inserted,
                        // and only then does loadFromDb read the result.
                        try {
                            mDbHelper.deleteSections(sectionsResponse, THEMES_ID);
                            ((MainActivity) getActivity()).addProgress(5);
                            mDbHelper.putSections(sectionsResponse);
                            ((MainActivity) getActivity()).addProgress(30);
                            loadFromDb();
                            ((MainActivity) getActivity()).addProgress(10);
                            ((MainActivity) getActivity()).hideProgressWait();

                        } catch (Throwable throwable) {
                            // Any failure is rethrown unchecked through Exceptions.propagate.
                            throw Exceptions.propagate(throwable);
                        }

                        L.d("ValnoDorApi", "SECTIONS IN DB!");
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable t) {
                        L.d("ValnoDorApi", "ERROR:" + t.getMessage());
                        ((MainActivity) getActivity()).hideProgressWait();
                    }
                }));

        // Same steps as the themes request, but for the artists tab, and the progress is hidden
        // before a failure is rethrown.
        currentObservables.add(api.getSectionObservable(langStr, ARTIST_ID)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<SectionsResponse>() {

                    @Override
                    public void call(SectionsResponse sectionsResponse) {
                        try {
                            ((MainActivity) getActivity()).showProgressWait();
                            ((MainActivity) getActivity()).addProgress(5);
                            mDbHelper.deleteSections(sectionsResponse, ARTIST_ID);
                            ((MainActivity) getActivity()).addProgress(10);
                            mDbHelper.putSections(sectionsResponse);
                            ((MainActivity) getActivity()).addProgress(30);
                            loadFromDb();
                            ((MainActivity) getActivity()).addProgress(5);
                            ((MainActivity) getActivity()).hideProgressWait();
                        } catch (Throwable throwable) {
                            ((MainActivity) getActivity()).hideProgressWait();
                            throw Exceptions.propagate(throwable);
                        }

                        L.d("ValnoDorApi", "SECTIONS IN DB!");
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable t) {
                        L.d("ValnoDorApi", "ERROR:" + t.getMessage());
                        ((MainActivity) getActivity()).hideProgressWait();
                    }
                }));


    }

    @OnClick(R.id.main_banner_button)
    public void onBuyProVersionClick() {
        // Page 0, the themes list, opens the purchase screen with the sketches source; every other
        // page uses the detailed source.
        if (currentPage == 0) {
            BuyProVersionActivity.startActivityRandomFile(getActivity(), BuyProVersionActivity.FROM_BANNER_SKETCHES);
        } else {
            BuyProVersionActivity.startActivityRandomFile(getActivity(), BuyProVersionActivity.FROM_BANNER_SKETCHES_DETAILED);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // State is restored before binding and loading so loadFromDb sees the saved page and
        // section fields; a null bundle leaves the defaults.
        Icepick.restoreInstanceState(this, savedInstanceState);
        View rootView = inflater.inflate(R.layout.feed_fragment, null);
        ButterKnife.bind(this, rootView);
        ((BaseActivity) getActivity()).sendScreenEvent("sketches_themes_list");
        // The header is a horizontal strip of the two titles built in loadFromDb.
        feedHeader.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));


        // Track page changes to update the header, screen events and close the section page.
        onPageChangeListener = new ViewPager.OnPageChangeListener() {

            // Page shown before the current selection, compared by shouldClose; it lives in this
            // listener and so starts at 0 for each view.
            int previousPosition = 0;
            // Set when the user leaves the section page back toward its list; the close waits for
            // the pager to report idle, so the page count changes only after the swipe settles.
            boolean closeOnIdle = false;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (sectionsPagerAdapter.shouldClose(previousPosition, position)) {
                    closeOnIdle = true;
                }
                // Page 0 is always the themes list, so the header highlights themes and the themes
                // screen event starts.
                if (position == 0) {
                    currentHeaderPage = 0;
                    ((BaseActivity) (getActivity())).logScreenEnd("sketches_detailed_list");
                    ((BaseActivity) (getActivity())).logScreenEnd("sketches_artists_list");
                    ((BaseActivity) (getActivity())).sendScreenEvent("sketches_themes_list");
                }
                previousPosition = position;
                currentPage = position;
                // Example: with a themes section open the artists list is page 2, so selecting 2
                // highlights header item 1.
                if (position == sectionsPagerAdapter.getCurrentArtistPosition()) {
                    currentHeaderPage = 1;
                    ((BaseActivity) (getActivity())).logScreenEnd("sketches_detailed_list");
                    ((BaseActivity) (getActivity())).logScreenEnd("sketches_themes_list");
                    ((BaseActivity) (getActivity())).sendScreenEvent("sketches_artists_list");
                }
                // Any page that is neither list is the open section page; the header keeps its
                // last highlight.
                if (position != 0 && position != sectionsPagerAdapter.getCurrentArtistPosition()) {
                    ((BaseActivity) (getActivity())).logScreenEnd("sketches_artists_list");
                    ((BaseActivity) (getActivity())).logScreenEnd("sketches_themes_list");
                    ((BaseActivity) (getActivity())).sendScreenEvent("sketches_detailed_list");
                }
                feedHeaderAdapter.setSelected(currentHeaderPage);

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // State 0 is the pager's idle state, reached once a swipe or jump has finished.
                if (state == 0) {
                    if (closeOnIdle) {
                        removePage();
                        closeOnIdle = false;
                    }
                }
            }
        };
        pager.addOnPageChangeListener(onPageChangeListener);


        // loadFromDb works asynchronously, so the pager and header adapters may not exist yet
        // while the rest of this method runs.
        loadFromDb();
        showTermsMessage(rootView);

        feedSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text typed before loadFromDb has built an adapter is not forwarded; later
                // changes go to every list page through setSearch.
                if (sectionsPagerAdapter != null) {
                    sectionsPagerAdapter.setSearch(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        feedSearch.setFocusableInTouchMode(true);
        feedSearch.setFocusable(true);
        hideKeyboard(getActivity());
        feedSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    // Turning focusability off and back on drops focus from the field after Done,
                    // before the keyboard is hidden.
                    feedSearch.setFocusableInTouchMode(false);
                    feedSearch.setFocusable(false);
                    feedSearch.setFocusableInTouchMode(true);
                    feedSearch.setFocusable(true);
                    hideKeyboard(getActivity());
                }
                // Returning false leaves the editor action unconsumed, so default handling still
                // runs.
                return false;
            }
        });


        // Unlocked users never see the upgrade banner; the check runs once per view creation.
        if (Products.PRODUCTS.isUnlocked()) {
            for (View banner : mainBanner) {
                banner.setVisibility(View.GONE);
            }
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Adapters and listeners are detached and views released so pending callbacks no longer
        // reach this view.
        sectionsPagerAdapter = null;
        pager.setAdapter(null);
        pager.removeOnPageChangeListener(onPageChangeListener);
        pager = null;
        feedHeaderAdapter = null;
        feedHeader.setAdapter(null);
        feedHeader.setLayoutManager(null);
        feedHeader = null;
        termsMessageContainer.setOnClickListener(null);
        termsMessageContainer = null;
        conditionTextView = null;
        onPageChangeListener = null;
        // Unsubscribing stops database and network callbacks that would otherwise touch the pager,
        // header and activity after the view is gone.
        for (Subscription subscription : currentObservables) {
            subscription.unsubscribe();
        }
        currentObservables.clear();
        super.onDestroyView();
    }

    @OnClick(R.id.no_internet_container)
    public void onNoInternetClick() {
        // Retries the download only when a network is reported; otherwise an error dialog explains
        // why.
        if (ZeroActivity.isNetworkAvailable(getContext())) {
            loadFromInternet();
        } else {
            alertError(getActivity().getResources().getString(R.string.alert_message_no_internet));
        }
    }

    /**
     * Close the last sections page
     *
     * @return <code>FALSE</code> if page not closed
     */
    public boolean removePage() {
        // After closeSection the notify makes getItemPosition keep both lists at slots 0 and 1 and
        // return POSITION_NONE for the section page, which is then removed.
        if (sectionIsOpen) {
            sectionsPagerAdapter.closeSection();
            sectionsPagerAdapter.notifyDataSetChanged();
            return true;
        } else {
            return false;
        }
    }

    @OnClick(R.id.terms_ok)
    public void onTermsClick() {
        // The stored flag keeps the notice hidden both here and in loadFromDb on later views.
        PreferenceManager.getDefaultSharedPreferences(getContext())
                .edit().putBoolean("terms_message_closed", true)
                .apply();
        this.termsMessageContainer.setVisibility(View.GONE);
    }

    /**
     * Shows the terms notice unless it was dismissed; the last part of the text is a link that
     * opens the settings screen at page 6.
     */
    private void showTermsMessage(View rootView) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        if (preferences.getBoolean("terms_message_closed", false)) {
            termsMessageContainer.setVisibility(View.GONE);
        } else {
            String str = getResources().getString(R.string.terms_message) + " " + getResources().getString(R.string.terms_message_link);
            SpannableString ss = new SpannableString(str);
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent intent = new Intent(getActivity(), SettingsActivity.class);
                    intent.putExtra("start_page", 6);
                    startActivity(intent);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                    ds.setColor(Color.WHITE);
                    Context context = getContext();
                    if (context != null) {
                        ds.setTypeface(ResourcesCompat.getFont(context, R.font.roboto_bold));
                    }
                }
            };
            // The span runs from the first occurrence of the link text to the end; str ends with
            // that text, so indexOf always finds it.
            ss.setSpan(clickableSpan, str.indexOf(getResources().getString(R.string.terms_message_link)), str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            conditionTextView.setText(ss);
            conditionTextView.setMovementMethod(LinkMovementMethod.getInstance());
            // A transparent highlight stops the link from flashing a background colour when
            // tapped.
            conditionTextView.setHighlightColor(Color.TRANSPARENT);
        }
    }

    /**
     * Page layouts: closed [themes, artists]; open under themes [themes, section, artists]; open
     * under artists [themes, artists, section]. The section page always sits right after the list
     * it came from.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Latest search text, handed to list pages from getItemPosition on each notify.
         */
        String searchWord;

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions outside the layouts above fall back to a themes list.
            if (sectionIsOpen) {
                if (parentId == THEMES_ID) {
                    switch (position) {
                        case 0:
                            return FeedPageFragment.newInstance(THEMES_ID);
                        case 1:
                            return FeedSectionPageFragment.newInstance(sectionId);
                        case 2:
                            return FeedPageFragment.newInstance(ARTIST_ID);
                        default:
                            return FeedPageFragment.newInstance(THEMES_ID);
                    }
                } else {
                    switch (position) {
                        case 0:
                            return FeedPageFragment.newInstance(THEMES_ID);
                        case 1:
                            return FeedPageFragment.newInstance(ARTIST_ID);
                        case 2:
                            return FeedSectionPageFragment.newInstance(sectionId);
                        default:
                            return FeedPageFragment.newInstance(THEMES_ID);
                    }
                }
            } else {
                switch (position) {
                    case 0:
                        return FeedPageFragment.newInstance(THEMES_ID);
                    case 1:
                        return FeedPageFragment.newInstance(ARTIST_ID);
                    default:
                        return FeedPageFragment.newInstance(THEMES_ID);
                }
            }
        }

        @Override
        public int getCount() {
            // Must match the layouts in getItem; getCurrentArtistPosition and shouldClose use the
            // same page order.
            return sectionIsOpen ? 3 : 2;
        }

        @Override
        public int getItemPosition(Object object) {

            // While a section is open, every page returns POSITION_NONE and is recreated on each
            // notify from its saved state, so a list page only takes the word into that state and
            // the new page loads with it. Otherwise list pages keep their slot by parentId and
            // reload with the current search word.
            if (object instanceof FeedPageFragment) {
                FeedPageFragment feedPageFragment = (FeedPageFragment) object;

                if (sectionIsOpen) {
                    feedPageFragment.searchWord = searchWord;
                    return POSITION_NONE;
                }
                feedPageFragment.setSearch(searchWord);
                if (feedPageFragment.parentId == THEMES_ID) {
                    return 0;
                } else {
                    return 1;
                }
            }
            // Only section pages reach here, so they are removed on every notify and rebuilt for
            // the new section after addFeedPage.
            return POSITION_NONE;
        }

        /**
         * Open a new section page
         *
         * @param sectionId the current section id
         * @param parentId  the tabs id on feed
         * @return <code>TRUE</code> if page not created
         */
        public boolean openSection(int sectionId, int parentId) {
            // The ids are replaced even when a section is already open; true means the page count
            // stays the same, false that it just grew to 3. Callers must call notifyDataSetChanged
            // afterwards.
            FeedFragment.this.sectionId = sectionId;
            FeedFragment.this.parentId = parentId;
            if (sectionIsOpen) {
                return true;
            } else {
                sectionIsOpen = true;
                return false;
            }
        }

        /**
         * Close the section page
         */
        public void closeSection() {
            // Only clears the flag; sectionId and parentId stay as they were, and the caller must
            // notify the pager.
            sectionIsOpen = false;
        }

        /**
         * Update fragment content with new sections
         *
         * @param searchWord search by the word
         */
        public void setSearch(String searchWord) {
            // The notify runs getItemPosition on every page, which passes the word to each list.
            this.searchWord = searchWord;
            this.notifyDataSetChanged();
        }


        /**
         * True only when moving from the section page back to its parent list: 1 to 0 under
         * themes, 2 to 1 under artists.
         */
        public boolean shouldClose(int previousPosition, int newPosition) {
            if (!sectionIsOpen) {
                return false;
            } else if (parentId == THEMES_ID) {
                if (previousPosition == 1 && newPosition == 0) return true;
                else return false;
            } else {
                if (previousPosition == 2 && newPosition == 1) return true;
                else return false;
            }
        }

        public int getCurrentArtistPosition() {
            // The artists list moves to page 2 only when a themes section sits between it and page
            // 0.
            if (sectionIsOpen && parentId == THEMES_ID) {
                return 2;
            } else {
                return 1;
            }
        }

    }
}
