/*
 * Binds SketchEditActivity's editing screen in ButterKnife's generated style. It finds crop-ratio
 * tabs, the main image and crop container, three expandable bottom sheets and the edit buttons,
 * and assigns each to an activity field. It attaches debounced listeners to three views. The done
 * button and the draw-AR text both call onDrawArClick, and the draw-screen view calls
 * onDrawScreenClick with the clicked view. unbind nulls each field and detaches those listeners
 * before the base binding cleans up.
 */
package tech.valnodor.huawei.pictureedit;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.UiThread;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import tech.valnodor.huawei.R;
import tech.valnodor.huawei.application.BaseActivity_ViewBinding;
import tech.valnodor.huawei.view.ExpandableRelativeLayout;

public class SketchEditActivity_ViewBinding extends BaseActivity_ViewBinding {
  /**
   * Non-null only while bound; unbind checks it to reject a second call.
   */
  private SketchEditActivity target;

  private View viewPictureeditDone;

  private View viewDrawScreen;

  private View viewDrawArText;

  @UiThread
  public SketchEditActivity_ViewBinding(SketchEditActivity target) {
    // Uses the window's decor view as the root, which needs the content view to be set already.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SketchEditActivity_ViewBinding(final SketchEditActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // Required lookups throw when an id is missing, so a layout without one of these views fails
    // at bind time.
    target.mCrop23 = Utils.findRequiredView(source, R.id.edit_tabs_changepicture_crop_23, "field 'mCrop23'");
    target.mainImage = Utils.findRequiredViewAsType(source, R.id.image_container, "field 'mainImage'", ImageView.class);
    target.mCrop11 = Utils.findRequiredView(source, R.id.edit_tabs_changepicture_crop_11, "field 'mCrop11'");
    target.mCrop34 = Utils.findRequiredView(source, R.id.edit_tabs_changepicture_crop_34, "field 'mCrop34'");
    target.mCrop43 = Utils.findRequiredView(source, R.id.edit_tabs_changepicture_crop_43, "field 'mCrop43'");
    target.mCropfree = Utils.findRequiredView(source, R.id.edit_tabs_changepicture_crop_free, "field 'mCropfree'");
    target.cropButton = Utils.findRequiredView(source, R.id.edit_crop_button, "field 'cropButton'");
    target.llBottomSheetCrop = Utils.findRequiredViewAsType(source, R.id.bottom_sheet_crop, "field 'llBottomSheetCrop'", ExpandableRelativeLayout.class);
    target.intencityButton = Utils.findRequiredView(source, R.id.edit_intensity_button, "field 'intencityButton'");
    // Found once, then cast for the field, because this view is both a field and a click target.
    view = Utils.findRequiredView(source, R.id.pictureedit_done, "field 'donebutton' and method 'onDrawArClick'");
    target.donebutton = Utils.castView(view, R.id.pictureedit_done, "field 'donebutton'", FloatingActionButton.class);
    // Kept so that unbind can remove the listener after the activity's field has been nulled.
    viewPictureeditDone = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // The done button and the draw-AR text trigger the same handler.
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
    view = Utils.findRequiredView(source, R.id.draw_screen, "field 'drawScreenButton' and method 'onDrawScreenClick'");
    target.drawScreenButton = view;
    viewDrawScreen = view;
    // Debounced, so rapid repeat taps run the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // Passes the clicked view through to the handler.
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
    SketchEditActivity target = this.target;
    // A second unbind throws instead of silently nulling again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields lets the views be collected when the layout goes away.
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
    target.drawScreenButton = null;
    target.drawArButton = null;

    // Removing listeners breaks the view-to-activity references held by the anonymous classes.
    viewPictureeditDone.setOnClickListener(null);
    viewPictureeditDone = null;
    viewDrawScreen.setOnClickListener(null);
    viewDrawScreen = null;
    viewDrawArText.setOnClickListener(null);
    viewDrawArText = null;

    // Called after this class's cleanup so the base releases its bindings last.
    super.unbind();
  }
}
