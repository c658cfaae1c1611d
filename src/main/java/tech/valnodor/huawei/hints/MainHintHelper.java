/*
 * Draws a spotlight hint over the main screen: a circle placed on one target, surrounded by four
 * backdrop views, with a title and subtitle. The target is either the bottom-right corner or the
 * school, feed or profile view. The constructor binds the views from the activity, a tap on the
 * circle or any backdrop hides the overlay, and destroy detaches everything. isHintShown reads a
 * per-type SharedPreferences flag that showMainHint sets when it displays the hint, so checking
 * the first before calling the second shows each hint once.
 */
package tech.valnodor.huawei.hints;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import butterknife.BindView;
import butterknife.ButterKnife;

import tech.valnodor.huawei.R;
import tech.valnodor.huawei.application.BaseActivity;

public class MainHintHelper {

    /**
     * Preference keys recording that a hint has been displayed, one for each HINT_ constant.
     */
    private static final String PREF_MAINHINT_GALLERY_SHOWN = "prefs_mainhint_gallery_shown";
    private static final String PREF_MAINHINT_SCHOOL_SHOWN = "prefs_mainhint_school_shown";
    private static final String PREF_MAINHINT_FEED_SHOWN = "prefs_mainhint_feed_shown";
    private static final String PREF_MAINHINT_PROFILE_SHOWN = "prefs_mainhint_profile_shown";

    /**
     * Type ids accepted by isHintShown and showMainHint.
     */
    public static final int HINT_GALLERY = 1;
    public static final int HINT_SCHOOL = 2;
    public static final int HINT_FEED = 3;
    public static final int HINT_PROFILE = 4;

    @BindView(R.id.mainhint__bg_left)
    View mainhintBgLeft;
    @BindView(R.id.mainhint__bg_right)
    View mainhintBgRight;
    @BindView(R.id.mainhint__bg_top)
    View mainhintBgTop;
    @BindView(R.id.mainhint__bg_bottom)
    View mainhintBgBottom;
    @BindView(R.id.mainhint_circle)
    View mainhintCircle;
    @BindView(R.id.mainhint_title)
    TextView mainhintTitle;
    @BindView(R.id.mainhint_subtitle)
    TextView mainhintSubtitle;
    @BindView(R.id.main_container)
    ConstraintLayout mainContainer;

    /**
     * Used for resources and preferences. destroy clears it, after which isHintShown and
     * showMainHint can no longer run.
     */
    BaseActivity activity;

    public MainHintHelper(BaseActivity activity) {
        this.activity = activity;
        // Binding must come first: the view fields stay null until ButterKnife fills them from the
        // activity's layout, and the listener calls below use them.
        ButterKnife.bind(this, activity);

        // onMainHintClickListener is declared further down, but Java runs field initializers
        // before the constructor body, so it is already set here.
        mainhintCircle.setOnClickListener(onMainHintClickListener);
        mainhintBgLeft.setOnClickListener(onMainHintClickListener);
        mainhintBgRight.setOnClickListener(onMainHintClickListener);
        mainhintBgTop.setOnClickListener(onMainHintClickListener);
        mainhintBgBottom.setOnClickListener(onMainHintClickListener);
    }

    private View.OnClickListener onMainHintClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideMainHint();

        }
    };

    /**
     * The title and subtitle have no listener but are hidden as well, so a single tap removes the
     * whole overlay.
     */
    private void hideMainHint() {
        mainhintCircle.setVisibility(View.GONE);
        mainhintBgLeft.setVisibility(View.GONE);
        mainhintBgRight.setVisibility(View.GONE);
        mainhintBgTop.setVisibility(View.GONE);
        mainhintBgBottom.setVisibility(View.GONE);
        mainhintTitle.setVisibility(View.GONE);
        mainhintSubtitle.setVisibility(View.GONE);
    }

    /**
     * Detaches the shared listener from all five clickable views and drops the view references and
     * the activity. Afterwards the helper no longer keeps the screen's views alive.
     */
    public void destroy() {
        mainhintCircle.setOnClickListener(null);
        mainhintBgLeft.setOnClickListener(null);
        mainhintBgRight.setOnClickListener(null);
        mainhintBgTop.setOnClickListener(null);
        mainhintBgBottom.setOnClickListener(null);

        onMainHintClickListener = null;
        mainhintBgBottom = null;
        mainhintBgLeft = null;
        mainhintBgRight = null;
        mainhintBgTop = null;
        mainhintCircle = null;
        mainhintTitle = null;
        mainhintSubtitle = null;

        activity = null;
    }

    /**
     * Unknown ids return true, so they read as already shown. Example: isHintShown(HINT_FEED) is
     * false until showMainHint(HINT_FEED) writes its flag, and true afterwards.
     */
    public boolean isHintShown(int type) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        switch (type) {
            case HINT_PROFILE:
                return prefs.getBoolean(PREF_MAINHINT_PROFILE_SHOWN, false);
            case HINT_FEED:
                return prefs.getBoolean(PREF_MAINHINT_FEED_SHOWN, false);
            case HINT_SCHOOL:
                return prefs.getBoolean(PREF_MAINHINT_SCHOOL_SHOWN, false);
            case HINT_GALLERY:
                return prefs.getBoolean(PREF_MAINHINT_GALLERY_SHOWN, false);
        }
        return true;
    }


    /**
     * Positions the circle on a copy of the container's constraints and records the hint as shown.
     * It then applies the constraints, sizes the circle, and reveals the backdrops and texts. An
     * unknown type leaves both sizes at 0 and sets no text, so the backdrops appear around a 0 by
     * 0 circle.
     */
    public void showMainHint(int type) {
        int circleSize = 0;
        int circleSizeInPx = 0;

        mainhintCircle.setVisibility(View.VISIBLE);

        // clone copies the current constraints of every child, so applyTo below changes only what
        // is connected or biased here. Tying top and bottom to the container lets the vertical
        // bias choose the circle's height on screen.
        ConstraintSet set = new ConstraintSet();
        set.clone(mainContainer);
        set.connect(R.id.mainhint_circle, ConstraintSet.TOP, R.id.main_container, ConstraintSet.TOP, 0);
        set.connect(R.id.mainhint_circle, ConstraintSet.BOTTOM, R.id.main_container, ConstraintSet.BOTTOM, 0);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        switch (type) {
            case HINT_GALLERY: {
                // Start and end on the container with horizontal bias 1 and vertical bias 1 put
                // the circle in the bottom-right corner. The title sits lower (bias 0.7) than for
                // the other targets (0.15).
                set.connect(R.id.mainhint_circle, ConstraintSet.END, R.id.main_container, ConstraintSet.END, 0);
                set.connect(R.id.mainhint_circle, ConstraintSet.START, R.id.main_container, ConstraintSet.START, 0);
                set.setHorizontalBias(R.id.mainhint_circle, 1.0f);
                set.setVerticalBias(R.id.mainhint_circle, 1f);
                set.setVerticalBias(R.id.mainhint_title, 0.7f);
                circleSizeInPx = (int) activity.getResources().getDimension(R.dimen.mainhint_circlesize_large);
                circleSize = (int) activity.getResources().getDimension(R.dimen.mainhint_circlesize_large);

                mainhintTitle.setText(R.string.mainhint_bottom_title);
                mainhintSubtitle.setText(R.string.mainhint_bottom_subtitle);

                // The flag is written when the hint is displayed, not when it is dismissed.
                prefs.edit().putBoolean(PREF_MAINHINT_GALLERY_SHOWN, true).apply();
            }
            break;
            case HINT_SCHOOL: {
                // Start and end on the school view with bias 0.5 centre the circle over it, and
                // vertical bias 0 puts it at the top of the container.
                set.connect(R.id.mainhint_circle, ConstraintSet.END, R.id.school, ConstraintSet.END, 0);
                set.connect(R.id.mainhint_circle, ConstraintSet.START, R.id.school, ConstraintSet.START, 0);
                set.setVerticalBias(R.id.mainhint_circle, 0f);
                set.setHorizontalBias(R.id.mainhint_circle, 0.5f);
                set.setVerticalBias(R.id.mainhint_title, 0.15f);
                // getDimension returns pixels as a float, and the cast drops the fraction, e.g.
                // 72.75 becomes 72.
                circleSizeInPx = (int) activity.getResources().getDimension(R.dimen.mainhint_circlesize_small);
                circleSize = (int) activity.getResources().getDimension(R.dimen.mainhint_circlesize_small);
                mainhintTitle.setText(R.string.mainhint_school_title);
                mainhintSubtitle.setText(R.string.mainhint_school_subtitle);
                prefs.edit().putBoolean(PREF_MAINHINT_SCHOOL_SHOWN, true).apply();
            }
            break;
            case HINT_FEED: {
                // Same placement rule as the school hint, anchored to the feed view.
                set.connect(R.id.mainhint_circle, ConstraintSet.END, R.id.feed, ConstraintSet.END, 0);
                set.connect(R.id.mainhint_circle, ConstraintSet.START, R.id.feed, ConstraintSet.START, 0);
                set.setVerticalBias(R.id.mainhint_circle, 0f);
                set.setHorizontalBias(R.id.mainhint_circle, 0.5f);
                set.setVerticalBias(R.id.mainhint_title, 0.15f);
                circleSizeInPx = (int) activity.getResources().getDimension(R.dimen.mainhint_circlesize_small);
                circleSize = (int) activity.getResources().getDimension(R.dimen.mainhint_circlesize_small);
                mainhintTitle.setText(R.string.mainhint_feed_title);
                mainhintSubtitle.setText(R.string.mainhint_feed_subtitle);
                prefs.edit().putBoolean(PREF_MAINHINT_FEED_SHOWN, true).apply();
            }
            break;
            case HINT_PROFILE: {
                // Same placement rule again, anchored to the profile view.
                set.connect(R.id.mainhint_circle, ConstraintSet.END, R.id.profile, ConstraintSet.END, 0);
                set.connect(R.id.mainhint_circle, ConstraintSet.START, R.id.profile, ConstraintSet.START, 0);
                set.setVerticalBias(R.id.mainhint_circle, 0f);
                set.setHorizontalBias(R.id.mainhint_circle, 0.5f);
                set.setVerticalBias(R.id.mainhint_title, 0.15f);
                circleSizeInPx = (int) activity.getResources().getDimension(R.dimen.mainhint_circlesize_small);
                circleSize = (int) activity.getResources().getDimension(R.dimen.mainhint_circlesize_small);
                mainhintTitle.setText(R.string.mainhint_profile_title);
                mainhintSubtitle.setText(R.string.mainhint_profile_subtitle);
                prefs.edit().putBoolean(PREF_MAINHINT_PROFILE_SHOWN, true).apply();
            }
            break;
        }

        set.applyTo(mainContainer);

        // Width and height come from the same dimension in every branch, so the circle is square.
        // The params are set again so the new size takes effect on the next layout.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mainhintCircle.getLayoutParams();
        layoutParams.width = circleSize;
        layoutParams.height = circleSizeInPx;
        mainhintCircle.setLayoutParams(layoutParams);

        // The backdrops become visible only after the circle is placed. They catch taps outside it
        // and hide the hint.
        mainhintBgLeft.setVisibility(View.VISIBLE);
        mainhintBgRight.setVisibility(View.VISIBLE);
        mainhintBgTop.setVisibility(View.VISIBLE);
        mainhintBgBottom.setVisibility(View.VISIBLE);
        mainhintTitle.setVisibility(View.VISIBLE);
        mainhintSubtitle.setVisibility(View.VISIBLE);
    }
}
