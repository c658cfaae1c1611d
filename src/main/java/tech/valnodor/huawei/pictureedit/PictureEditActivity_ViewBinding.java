/*
 * Binds PictureEditActivity's editing screen in ButterKnife's generated style. It looks up seek
 * bars, the fill checkbox, crop-ratio tabs, the main image and crop container, three expandable
 * bottom sheets (main, crop and intensity) and their done and cancel buttons, and assigns each to
 * an activity field. Three views also get debounced click listeners. The done button and the
 * draw-AR text both call onDrawArClick, and the draw-screen view calls onDrawScreenClick with the
 * clicked view. unbind reverses this: it nulls every field, detaches the three listeners, then
 * lets the base binding clean up.
 */
package tech.valnodor.huawei.pictureedit;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.annotation.UiThread;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import tech.valnodor.huawei.R;
import tech.valnodor.huawei.application.BaseActivity_ViewBinding;
import tech.valnodor.huawei.view.CheckableImageView;
import tech.valnodor.huawei.view.ExpandableRelativeLayout;

public class PictureEditActivity_ViewBinding extends BaseActivity_ViewBinding {
  /**
   * Cleared by unbind; a null value marks that the bindings are gone.
   */
  private PictureEditActivity target;

  private View viewPictureeditDone;

  private View viewDrawScreen;

  private View viewDrawArText;

  @UiThread
  public PictureEditActivity_ViewBinding(PictureEditActivity target) {
    // Falls back to the decor view as the lookup root, so the content view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PictureEditActivity_ViewBinding(final PictureEditActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // Each required lookup throws if the id is missing or the view has another type, so a layout
    // change that drops a view fails here rather than later.
    target.fillSeekbar = Utils.findRequiredViewAsType(source, R.id.fill_seekbar, "field 'fillSeekbar'", SeekBar.class);
    target.fillCheckbox = Utils.findRequiredViewAsType(source, R.id.filter_checkbox, "field 'fillCheckbox'", CheckableImageView.class);
    target.linesSeekbar = Utils.findRequiredViewAsType(source, R.id.lines_seekbar, "field 'linesSeekbar'", SeekBar.class);
    // Bound as a plain View with no cast, so the activity's field only needs View methods.
    target.mCrop23 = Utils.findRequiredView(source, R.id.edit_tabs_changepicture_crop_23, "field 'mCrop23'");
    target.mainImage = Utils.findRequiredViewAsType(source, R.id.image_container, "field 'mainImage'", ImageView.class);
    target.mCrop11 = Utils.findRequiredView(source, R.id.edit_tabs_changepicture_crop_11, "field 'mCrop11'");
    target.mCrop34 = Utils.findRequiredView(source, R.id.edit_tabs_changepicture_crop_34, "field 'mCrop34'");
    target.mCrop43 = Utils.findRequiredView(source, R.id.edit_tabs_changepicture_crop_43, "field 'mCrop43'");
    target.mCropfree = Utils.findRequiredView(source, R.id.edit_tabs_changepicture_crop_free, "field 'mCropfree'");
    target.cropButton = Utils.findRequiredView(source, R.id.edit_crop_button, "field 'cropButton'");
    target.llBottomSheetCrop = Utils.findRequiredViewAsType(source, R.id.bottom_sheet_crop, "field 'llBottomSheetCrop'", ExpandableRelativeLayout.class);
    target.intencityButton = Utils.findRequiredView(source, R.id.edit_intensity_button, "field 'intencityButton'");
    // The done button serves both as a field and as a click target, so it is found once and then
    // cast for the field.
    view = Utils.findRequiredView(source, R.id.pictureedit_done, "field 'donebutton' and method 'onDrawArClick'");
    // castView reports the field name if the view is not a FloatingActionButton.
    target.donebutton = Utils.castView(view, R.id.pictureedit_done, "field 'donebutton'", FloatingActionButton.class);
    // Kept separately from the activity's field so unbind can still reach the view after nulling
    // that field.
    viewPictureeditDone = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // Shares its handler with the draw-AR text below, so both views start the same action.
        target.onDrawArClick();
      }
    });
    target.cropCancelButton = Utils.findRequiredView(source, R.id.bottom_sheet_cancel_button_crop, "field 'cropCancelButton'");
    target.cropViewContainer = Utils.findRequiredViewAsType(source, R.id.image_container_crop, "field 'cropViewContainer'", FrameLayout.class);
    target.flipButton = Utils.findRequiredView(source, R.id.edit_flip_button, "field 'flipButton'");
    target.cropDoneButton = Utils.findRequiredView(source, R.id.bottom_sheet_done_button_crop, "field 'cropDoneButton'");
    target.fab = Utils.findRequiredViewAsType(source, R.id.fab, "field 'fab'", FloatingActionButton.class);
    target.llBottomSheetMain = Utils.findRequiredViewAsType(source, R.id.bottom_sheet_main, "field 'llBottomSheetMain'", ExpandableRelativeLayout.class);
    target.llBottomSheetIntensity = Utils.findRequiredViewAsType(source, R.id.bottom_sheet_intensity, "field 'llBottomSheetIntensity'", ExpandableRelativeLayout.class);
    target.originalCheckbox = Utils.findRequiredView(source, R.id.edit_original_button, "field 'originalCheckbox'");
    target.intencityDoneButton = Utils.findRequiredView(source, R.id.bottom_sheet_done_button, "field 'intencityDoneButton'");
    target.intencityCancelButton = Utils.findRequiredView(source, R.id.bottom_sheet_cancel_button, "field 'intencityCancelButton'");
    // This view is both stored in drawScreenButton and given a listener.
    view = Utils.findRequiredView(source, R.id.draw_screen, "field 'drawScreenButton' and method 'onDrawScreenClick'");
    target.drawScreenButton = view;
    viewDrawScreen = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // The clicked view is passed on, so the handler can tell which view fired.
        target.onDrawScreenClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.draw_ar_text, "field 'drawArButton' and method 'onDrawArClick'");
    target.drawArButton = view;
    viewDrawArText = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onDrawArClick();
      }
    });
  }

  @Override
  public void unbind() {
    PictureEditActivity target = this.target;
    // Guards against unbinding twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared first, so the binding is already marked as released while the fields are nulled.
    this.target = null;

    // Nulling the fields lets the views be collected even if the activity outlives its layout.
    target.fillSeekbar = null;
    target.fillCheckbox = null;
    target.linesSeekbar = null;
    target.mCrop23 = null;
    target.mainImage = null;
    target.mCrop11 = null;
    target.mCrop34 = null;
    target.mCrop43 = null;
    target.mCropfree = null;
    target.cropButton = null;
    target.llBottomSheetCrop = null;
    target.intencityButton = null;
    target.donebutton = null;
    target.cropCancelButton = null;
    target.cropViewContainer = null;
    target.flipButton = null;
    target.cropDoneButton = null;
    target.fab = null;
    target.llBottomSheetMain = null;
    target.llBottomSheetIntensity = null;
    target.originalCheckbox = null;
    target.intencityDoneButton = null;
    target.intencityCancelButton = null;
    target.drawScreenButton = null;
    target.drawArButton = null;

    // Detaching the listeners breaks the references from the views back to the activity.
    viewPictureeditDone.setOnClickListener(null);
    viewPictureeditDone = null;
    viewDrawScreen.setOnClickListener(null);
    viewDrawScreen = null;
    viewDrawArText.setOnClickListener(null);
    viewDrawArText = null;

    // Runs last so the base binding releases its views after this class.
    super.unbind();
  }
}
