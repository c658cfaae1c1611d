/*
 * Drives the single hint banner on the drawing screens and the school-mode step controls beside
 * it. showHint fills the bound banner views with one hint type's image and texts, and the hide
 * methods collapse them. A manual dismissal of the scale or transparency hint is remembered in
 * default preferences, so that hint is skipped later. Dismissing the scale hint chains straight to
 * the transparency hint. Two flags separate a temporary hide from a dismissal, and currentType
 * stops a repeated showHint of the same type from redrawing.
 */
package tech.valnodor.huawei.hints;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.util.List;

import tech.valnodor.huawei.R;
import tech.valnodor.huawei.application.BaseActivity;
import tech.valnodor.huawei.application.BaseApplication;
import tech.valnodor.huawei.draw.DrawBaseActivity;
import tech.valnodor.huawei.draw.crosses.DrawCrossesActivity;
import tech.valnodor.huawei.view.L;

public class TopHintHelper {
    /**
     * Hint types for showHint; any value other than the transparency, sheet and cross constants is
     * treated as the scale hint.
     */
    public static final int TOPHINT_SCALE = 0;
    public static final int TOPHINT_SHEET = 2;
    public static final int TOPHINT_CIRCL = 3;
    static final int TOPHINT_TRANS = 1;
    private static final String PREFS_TRANS_HINT_SHOWN = "TRANS_HINT_SHOWN";
    private static final String PREFS_TRANS_HINT_SHOWN_COUNT = "TRANS_HINT_SHOWN_COUNT";
    private static final String PREFS_SCALE_HINT_SHOWN = "SCALE_HINT_SHOWN";
    private static final String PREFS_SCALE_HINT_SHOWN_COUNT = "SCALE_HINT_SHOWN_COUNT";
    /**
     * The views that make up the banner are shown and hidden together, and the first element's
     * visibility stands for the whole banner. The list is null when the layout lacks these views,
     * which most methods check.
     */
    @Nullable
    @BindViews({R.id.cameracpp_hint_whitebg, R.id.cameracpp_hint_whitebg_2, R.id.cameracpp_hint_image, R.id.cameracpp_hint_title, R.id.cameracpp_hint_subtitle, R.id.cameracpp_hint_close, R.id.cameracpp_hint_whitebg_3})
    List<View> topHint;
    @BindView(R.id.cameracpp_hint_image)
    ImageView hintImage;
    @BindView(R.id.cameracpp_hint_title)
    TextView hintTitle;
    @BindView(R.id.cameracpp_hint_subtitle)
    TextView hintSubTitle;
    @BindView(R.id.school_nextstep_button)
    View schoolNextButton;
    @BindView(R.id.school_infobutton)
    View schoolInfoButton;
    @BindView(R.id.cameracpp_gradient)
    View schoolShadow;
    @BindView(R.id.school_step_text)
    View schoolText;
    @BindView(R.id.school_prevstep_button)
    View schoolPrevButton;
    /**
     * -1 means no hint yet, so the first showHint call always runs.
     */
    int currentType=-1;
    /**
     * tempHidden marks a hide that showTemp may undo; currentlyHidden marks a dismissal that
     * showTemp leaves in place.
     */
    boolean tempHidden=false;
    boolean currentlyHidden=false;
    private BaseActivity activity;

    public TopHintHelper(BaseActivity activity) {
        this.activity = activity;
        // Each construction bumps the display counters of the scale and transparency hints that
        // have not yet been dismissed.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean transHintShown = sp.getBoolean(PREFS_TRANS_HINT_SHOWN, false);
        boolean scaleHintShown = sp.getBoolean(PREFS_SCALE_HINT_SHOWN, false);

        if (!transHintShown) {
            int count = sp.getInt(PREFS_TRANS_HINT_SHOWN_COUNT, 0);
            sp.edit().putInt(PREFS_TRANS_HINT_SHOWN_COUNT, ++count).apply();
        }
        if (!scaleHintShown) {
            int count = sp.getInt(PREFS_SCALE_HINT_SHOWN_COUNT, 0);
            sp.edit().putInt(PREFS_SCALE_HINT_SHOWN_COUNT, ++count).apply();
        }
        // Binding must precede any view access. The banner then starts hidden with currentlyHidden
        // set, because currentType is still -1 and no shown flag is written.
        ButterKnife.bind(this, activity);
        if (topHint!=null)hideCurrentHint();

        schoolInfoButton.setVisibility(View.GONE);
        schoolText.setVisibility(View.GONE);
        schoolShadow.setVisibility(View.GONE);
        schoolPrevButton.setVisibility(View.GONE);
        schoolNextButton.setVisibility(View.GONE);
        schoolNextButton.bringToFront();
    }

    /**
     * Acts only when the activity is one of the two drawing activities and that class's static
     * schoolMode is on; otherwise nothing changes.
     */
    private void hideSchoolInfo(){
        if (activity instanceof DrawBaseActivity){
            if (DrawBaseActivity.schoolMode) {
                schoolInfoButton.setVisibility(View.GONE);
                schoolText.setVisibility(View.GONE);
                schoolShadow.setVisibility(View.GONE);
                schoolPrevButton.setVisibility(View.GONE);
                schoolNextButton.setVisibility(View.GONE);
            }
        } else if (activity instanceof DrawCrossesActivity){
            if (DrawCrossesActivity.schoolMode) {
                schoolInfoButton.setVisibility(View.GONE);
                schoolText.setVisibility(View.GONE);
                schoolShadow.setVisibility(View.GONE);
                schoolPrevButton.setVisibility(View.GONE);
                schoolNextButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Counterpart of hideSchoolInfo that also refreshes the step text through the activity.
     */
    private void showSchoolInfo(){
        if (activity instanceof DrawBaseActivity){
            if (DrawBaseActivity.schoolMode) {
                schoolInfoButton.setVisibility(View.VISIBLE);
                schoolText.setVisibility(View.VISIBLE);
                schoolShadow.setVisibility(View.VISIBLE);
                schoolPrevButton.setVisibility(View.VISIBLE);
                schoolNextButton.setVisibility(View.VISIBLE);
                    ((DrawBaseActivity) activity).updateStepInfo();
            }
        } else if (activity instanceof DrawCrossesActivity){
            if (DrawCrossesActivity.schoolMode) {
                schoolInfoButton.setVisibility(View.VISIBLE);
                schoolText.setVisibility(View.VISIBLE);
                schoolShadow.setVisibility(View.VISIBLE);
                schoolPrevButton.setVisibility(View.VISIBLE);
                schoolNextButton.setVisibility(View.VISIBLE);
                    ((DrawCrossesActivity) activity).updateStepInfo();
            }
        }
    }

    /**
     * After this topHint is null, so hideCurrentHint becomes a no-op; the school control fields
     * are left set.
     */
    public void destroy() {
        topHint = null;
        hintImage = null;
        hintTitle = null;
        hintSubTitle = null;
        activity = null;
    }

    /**
     * Close-button handler: a manual hide, so a visible scale or transparency hint is recorded as
     * dismissed.
     */
    @OnClick(R.id.cameracpp_hint_close)
    public void hideCurrentHint() {
        currentlyHidden=true;
        hideCurrentHint(true);
    }

    /**
     * Hides the banner without recording a dismissal, so showTemp can bring it back.
     */
    public void hideTemp() {
        tempHidden = true;
        hideCurrentHint(false);
    }

    /**
     * Unless MESSAGE_SHOWN is set, the current hint is hidden first, and a scale hint moves on to
     * the transparency hint this way. With b true, the scale hint is requested afterwards.
     */
    public void setFreeze(boolean b) {
        if (!PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("MESSAGE_SHOWN", false)) {
            hideCurrentHint(false);
        }
        if (b) {
            showHint(TopHintHelper.TOPHINT_SCALE);
        }
    }

    public void showHint(int hintType) {
    // Scale and transparency hints are never shown while BaseApplication.isHaloMini is set.
    if ((hintType==TOPHINT_SCALE||hintType==TOPHINT_TRANS)&&BaseApplication.isHaloMini) return;
        // Repeating the current type does nothing. currentType is updated before the shown check,
        // even when the hint turns out to be dismissed.
        if (hintType != currentType) {
            L.d("tophints", hintType + "");
            currentType = hintType;
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
            int imageId = 0;
            int titleId = 0;
            int subtitleId = 0;
            boolean shown = false;
            // default sits among the cases but only catches values without their own case, here
            // TOPHINT_SCALE and unknown types. Only scale and transparency read a shown flag, so
            // sheet and cross are always displayed.
            switch (hintType) {

                case TOPHINT_TRANS:
                    shown = sp.getBoolean(PREFS_TRANS_HINT_SHOWN, false);
                    imageId = R.drawable.cameracpp_hint_transparency;
                    titleId = R.string.cameracpp_hint_trans_title;
                    showSchoolInfo();
                    break;
                default:
                    shown = sp.getBoolean(PREFS_SCALE_HINT_SHOWN, false);
                    imageId = R.drawable.cameracpp_hint_scale;
                    titleId = R.string.cameracpp_hint_scale_title;
                    subtitleId = R.string.cameracpp_hint_scale_subtitle;
                    showSchoolInfo();
                    break;
                case TOPHINT_SHEET:
                    imageId = R.drawable.cameracpp_hint_sheet;
                    titleId = R.string.cameracpp_hint_sheet_title;
                    subtitleId = R.string.cameracpp_hint_sheet_subtitle;
                    hideSchoolInfo();
                    break;
                case TOPHINT_CIRCL:
                    imageId = R.drawable.cameracpp_hint_cross;
                    titleId = R.string.cameracpp_hint_crosses_title;
                    subtitleId = R.string.cameracpp_hint_crosses_subtitle;
                    hideSchoolInfo();
                    break;
            }
            // A dismissed scale hint passes on to the transparency hint; any other dismissed hint
            // is hidden as a manual close.
            if (shown) {
            if (hintType==TOPHINT_SCALE){
                showHint(TOPHINT_TRANS);
            } else {
                hideCurrentHint();
            }
            } else {
                if (topHint != null) {
                    currentlyHidden=false;
                    tempHidden=false;
                    // Every banner view, subtitle included, is made visible first, so the GONE
                    // below for a hint without subtitle is the only thing that hides it.
                    for (View v : topHint) {
                        v.setVisibility(View.VISIBLE);
                    }
                    hintImage.setImageResource(imageId);
                    hintTitle.setText(titleId);
                    if (subtitleId == 0)
                        hintSubTitle.setVisibility(View.GONE);
                    else
                        hintSubTitle.setText(subtitleId);


                    // An empty title also gets zero height so the constraints around it collapse;
                    // a non-empty one goes back to wrap content.
                    if (hintTitle.getText().toString().trim().length() == 0) {
                        hintTitle.setVisibility(View.GONE);
                        ConstraintLayout.LayoutParams cll = (ConstraintLayout.LayoutParams) hintTitle.getLayoutParams();
                        cll.height = 0;
                        hintTitle.setLayoutParams(cll);
                    } else {
                        hintTitle.setVisibility(View.VISIBLE);
                        ConstraintLayout.LayoutParams cll = (ConstraintLayout.LayoutParams) hintTitle.getLayoutParams();
                        cll.height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
                        hintTitle.setLayoutParams(cll);
                    }
                }
            }
        }
    }

    /**
     * Undoes hideTemp unless the banner was dismissed in the meantime; expects topHint to be
     * bound.
     */
    public void showTemp() {
        tempHidden=false;
        if (!currentlyHidden) {
            for (View v : topHint) {
                v.setVisibility(View.VISIBLE);
                v.bringToFront();
            }
        }
    }

    /**
     * With manual true and the banner visible, the scale or transparency hint is marked shown so
     * showHint skips it later. A temporary hide only hides the views.
     */
    void hideCurrentHint(boolean manual) {
        L.d("tophints",currentType+"hide");
        if (topHint != null) {
            if (manual && topHint.get(0).getVisibility() == View.VISIBLE) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
                switch (currentType) {
                    case TOPHINT_SCALE:
                        sp.edit().putBoolean(PREFS_SCALE_HINT_SHOWN, true).apply();
                        sp.getInt(PREFS_SCALE_HINT_SHOWN_COUNT, 1);
                        break;
                    case TOPHINT_TRANS:
                        sp.edit().putBoolean(PREFS_TRANS_HINT_SHOWN, true).apply();
                        sp.getInt(PREFS_SCALE_HINT_SHOWN_COUNT, 1);
                        break;
                }
            }
            if (tempHidden) {
                if (topHint.get(0).getVisibility() == View.VISIBLE) {
                    for (View v : topHint) {
                        v.setVisibility(View.GONE);
                        v.bringToFront();
                    }
                }
            } else {
                // Example: closing the scale hint records SCALE_HINT_SHOWN and then runs
                // showHint(TOPHINT_TRANS), because currentType differs. That shows the
                // transparency hint, or hides the banner if that hint was dismissed too.
                if (currentType == TOPHINT_SCALE) {
                        showHint(TOPHINT_TRANS);
                } else {
                    currentlyHidden=true;
                    if (topHint.get(0).getVisibility() == View.VISIBLE) {
                        for (View v : topHint) {
                            v.setVisibility(View.GONE);
                            v.bringToFront();
                        }
                    }
                }
            }
        }
    }
}
