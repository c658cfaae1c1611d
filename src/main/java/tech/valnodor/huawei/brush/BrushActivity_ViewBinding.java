/*
 * Looks up BrushActivity's views under a root view, stores them in the activity's fields, and
 * attaches debounced click listeners that forward to the activity's handler methods. Each view
 * that gets a listener is also kept in this binding's own fields, so unbind can detach that
 * listener later. The base binding does its part first in the constructor and last in unbind.
 * unbind works once: it clears the activity's view fields, removes the listeners, then delegates
 * upward, and a second call throws.
 */
package tech.valnodor.huawei.brush;

import android.view.View;

import androidx.annotation.UiThread;
import androidx.core.content.ContextCompat;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import tech.valnodor.huawei.R;
import tech.valnodor.huawei.application.BaseActivity_ViewBinding;

public class BrushActivity_ViewBinding extends BaseActivity_ViewBinding {
  /**
   * Held only until unbind and null afterwards, which is how a repeated unbind is detected.
   */
  private BrushActivity target;

  /**
   * Each of these holds a view that received a click listener here, kept so unbind can remove that
   * listener; the activity's own fields are cleared separately.
   */
  private View prevStepView;
  private View nextStepView;
  private View brushTransparencyView;
  private View colorPickerView;
  private View undoView;
  private View redoView;
  private View drawUsingArView;
  private View doneView;
  private View hideInfoView;
  private View brushPencilView;
  private View brushBrushView;
  private View brushEraserView;
  private View brushMarkerView;
  private View brushShareView;
  private View brushLaterView;
  private View backButtonPopupView;

  @UiThread
  public BrushActivity_ViewBinding(BrushActivity target) {
    // Binding against the activity alone uses its window's decor view as the root, so every id is
    // searched across the whole window.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public BrushActivity_ViewBinding(final BrushActivity target, View source) {
    // The base binding runs before any lookup here, so the views it binds are already set when
    // this constructor continues.
    super(target, source);

    this.target = target;

    // view is reused for each clickable element: it is found once, cast into the activity field
    // where there is one, saved for unbind, then given its listener.
    View view;
    // findRequiredView throws when the id is absent under source, with the quoted description in
    // its message, so a layout lacking any of these ids fails at bind time rather than later with
    // a null field.
    view = Utils.findRequiredView(source, R.id.prev_step, "field 'prevStep' and method 'onPrevStepClick'");
    // castView throws when the found view is not an ImageView; the same object then ends up both
    // in the activity field and in prevStepView.
    target.prevStep = Utils.castView(view, R.id.prev_step, "field 'prevStep'", android.widget.ImageView.class);
    prevStepView = view;
    // Debouncing listeners ignore further clicks on any debounced view until the main thread has
    // handled the current one, so a quick double tap does not step twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPrevStepClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.next_step, "field 'nextStep' and method 'onNextStepClick'");
    target.nextStep = Utils.castView(view, R.id.next_step, "field 'nextStep'", android.widget.ImageView.class);
    nextStepView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNextStepClick();
      }
    });
    // Views without handlers are fetched straight into fields; findRequiredViewAsType combines the
    // required lookup with the type check.
    target.stepInfo = Utils.findRequiredViewAsType(source, R.id.step_info, "field 'stepInfo'", android.widget.TextView.class);
    target.invisibleHeader = Utils.findRequiredView(source, R.id.invisible_header, "field 'invisibleHeader'");
    // The marker palette bound here is bound again below as part of colorpickerMarkerGroup, so
    // both references point to the same view.
    target.colorPickerMarker = Utils.findRequiredViewAsType(source, R.id.marker_colorpicker_palette, "field 'colorPickerMarker'", com.skydoves.colorpickerview.ColorPickerView.class);
    target.markerColorView = Utils.findRequiredView(source, R.id.marker_color, "field 'markerColorView'");
    target.markerAlphaSlideBar = Utils.findRequiredViewAsType(source, R.id.marker_colorpicker_alpha, "field 'markerAlphaSlideBar'", android.widget.SeekBar.class);
    target.markerSizeSlideBar = Utils.findRequiredViewAsType(source, R.id.marker_colorpicker_size, "field 'markerSizeSlideBar'", android.widget.SeekBar.class);
    target.colorPickerBrush = Utils.findRequiredViewAsType(source, R.id.brush_colorpicker_palette, "field 'colorPickerBrush'", com.skydoves.colorpickerview.ColorPickerView.class);
    target.brushColorView = Utils.findRequiredView(source, R.id.brush_color, "field 'brushColorView'");
    target.brushAlphaSlideBar = Utils.findRequiredViewAsType(source, R.id.brush_colorpicker_alpha, "field 'brushAlphaSlideBar'", android.widget.SeekBar.class);
    target.brushSizeSlideBar = Utils.findRequiredViewAsType(source, R.id.brush_colorpicker_size, "field 'brushSizeSlideBar'", android.widget.SeekBar.class);
    target.eraserSizeSlideBar = Utils.findRequiredViewAsType(source, R.id.eraser_colorpicker_size, "field 'eraserSizeSlideBar'", android.widget.SeekBar.class);
    target.mSurfaceView = Utils.findRequiredViewAsType(source, R.id.fboActivity_surfaceView, "field 'mSurfaceView'", android.view.SurfaceView.class);
    // eraser_size_image is also the last member of colorpickerEraserGroup.
    target.eraserSizeView = Utils.findRequiredView(source, R.id.eraser_size_image, "field 'eraserSizeView'");
    view = Utils.findRequiredView(source, R.id.brush_transparency, "field 'brushTransparency' and method 'onTransparencyClick'");
    // The field is typed as the app's CheckableImageView, so any other view type at this id fails
    // the cast.
    target.brushTransparency = Utils.castView(view, R.id.brush_transparency, "field 'brushTransparency'", tech.valnodor.huawei.view.CheckableImageView.class);
    brushTransparencyView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTransparencyClick();
      }
    });
    target.guideLine = Utils.findRequiredViewAsType(source, R.id.header_horizontal, "field 'guideLine'", androidx.constraintlayout.widget.Guideline.class);
    target.sketchAlpha = Utils.findRequiredViewAsType(source, R.id.brush_sketch_alpha, "field 'sketchAlpha'", android.widget.SeekBar.class);
    target.sketchAlphaBg = Utils.findRequiredView(source, R.id.brush_sketch_alpha_bg, "field 'sketchAlphaBg'");
    target.popupTimelapseSwitch = Utils.findRequiredViewAsType(source, R.id.popup_switch, "field 'popupTimelapseSwitch'", androidx.appcompat.widget.SwitchCompat.class);
    view = Utils.findRequiredView(source, R.id.brush_colorpicker, "field 'colorPicker' and method 'onColorPickerClick'");
    target.colorPicker = Utils.castView(view, R.id.brush_colorpicker, "field 'colorPicker'", tech.valnodor.huawei.view.CheckableImageView.class);
    colorPickerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // Unlike the step and transparency buttons, this handler receives the clicked view.
        target.onColorPickerClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.brush_undo, "field 'undo' and method 'onUndoClick'");
    // undo and redo are stored as plain Views, so no cast is done; their handlers also receive the
    // clicked view.
    target.undo = view;
    undoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onUndoClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.brush_redo, "field 'redo' and method 'onRedoClick'");
    target.redo = view;
    redoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRedoClick(p0);
      }
    });
    // The AR and done buttons are stored as plain Views and their handlers take no argument.
    view = Utils.findRequiredView(source, R.id.brush_draw_ar_text, "field 'drawUsingArButton' and method 'onDrawInARClick'");
    target.drawUsingArButton = view;
    drawUsingArView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDrawInARClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.done_button, "field 'doneButton' and method 'onDoneButtonClick'");
    target.doneButton = view;
    doneView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDoneButtonClick();
      }
    });
    // res_player is also the first entry of onDoneContainer.
    target.resPlayer = Utils.findRequiredViewAsType(source, R.id.res_player, "field 'resPlayer'", tech.valnodor.huawei.pictureedit.videoplayer.EasyVideoPlayer.class);
    target.resImage = Utils.findRequiredViewAsType(source, R.id.res_image, "field 'resImage'", android.widget.ImageView.class);
    target.brushesContainer = Utils.findRequiredView(source, R.id.brushes_container, "field 'brushesContainer'");
    view = Utils.findRequiredView(source, R.id.info_hide_button, "field 'hideInfoButton' and method 'onInfoHideClick'");
    target.hideInfoButton = view;
    hideInfoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onInfoHideClick(p0);
      }
    });
    // The four tool views get no fields of their own; all four share onBrushClick, which has to
    // tell them apart by the view it is passed.
    view = Utils.findRequiredView(source, R.id.brush_pencil, "method 'onBrushClick'");
    brushPencilView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBrushClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.brush_brush, "method 'onBrushClick'");
    brushBrushView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBrushClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.brush_eraser, "method 'onBrushClick'");
    brushEraserView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBrushClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.brush_marker, "method 'onBrushClick'");
    brushMarkerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBrushClick(p0);
      }
    });
    // The share, later and popup-back views only get listeners; their handlers take no argument
    // and no activity field is set for them.
    view = Utils.findRequiredView(source, R.id.brush_share, "method 'onShareClick'");
    brushShareView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onShareClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.brush_later, "method 'onGoToMenuClick'");
    brushLaterView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onGoToMenuClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.back_button_popup, "method 'onPopupCloseClick'");
    backButtonPopupView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPopupCloseClick();
      }
    });
    // The tool views are fetched again for this list in the order eraser, pencil, marker, brush,
    // which differs from the listener order above, so an index into brushes follows this order.
    // findRequiredView throws rather than returning null, so the filtering keeps all four.
    target.brushes = Utils.listFilteringNull(
        Utils.findRequiredView(source, R.id.brush_eraser, "field 'brushes'"), 
        Utils.findRequiredView(source, R.id.brush_pencil, "field 'brushes'"), 
        Utils.findRequiredView(source, R.id.brush_marker, "field 'brushes'"), 
        Utils.findRequiredView(source, R.id.brush_brush, "field 'brushes'"));
    // Each colour-picker group holds background, palette, alpha bar and its icon, size bar and its
    // icon, six views; the eraser group below adds the size preview as a seventh.
    target.colorpickerMarkerGroup = Utils.listFilteringNull(
        Utils.findRequiredView(source, R.id.marker_colorpicker_bg, "field 'colorpickerMarkerGroup'"), 
        Utils.findRequiredView(source, R.id.marker_colorpicker_palette, "field 'colorpickerMarkerGroup'"), 
        Utils.findRequiredView(source, R.id.marker_colorpicker_alpha, "field 'colorpickerMarkerGroup'"), 
        Utils.findRequiredView(source, R.id.marker_colorpicker_alpha_icon, "field 'colorpickerMarkerGroup'"), 
        Utils.findRequiredView(source, R.id.marker_colorpicker_size, "field 'colorpickerMarkerGroup'"), 
        Utils.findRequiredView(source, R.id.marker_colorpicker_size_icon, "field 'colorpickerMarkerGroup'"));
    target.colorpickerBrushGroup = Utils.listFilteringNull(
        Utils.findRequiredView(source, R.id.brush_colorpicker_bg, "field 'colorpickerBrushGroup'"), 
        Utils.findRequiredView(source, R.id.brush_colorpicker_palette, "field 'colorpickerBrushGroup'"), 
        Utils.findRequiredView(source, R.id.brush_colorpicker_alpha, "field 'colorpickerBrushGroup'"), 
        Utils.findRequiredView(source, R.id.brush_colorpicker_alpha_icon, "field 'colorpickerBrushGroup'"), 
        Utils.findRequiredView(source, R.id.brush_colorpicker_size, "field 'colorpickerBrushGroup'"), 
        Utils.findRequiredView(source, R.id.brush_colorpicker_size_icon, "field 'colorpickerBrushGroup'"));
    target.colorpickerEraserGroup = Utils.listFilteringNull(
        Utils.findRequiredView(source, R.id.eraser_colorpicker_bg, "field 'colorpickerEraserGroup'"), 
        Utils.findRequiredView(source, R.id.eraser_colorpicker_palette, "field 'colorpickerEraserGroup'"), 
        Utils.findRequiredView(source, R.id.eraser_colorpicker_alpha, "field 'colorpickerEraserGroup'"), 
        Utils.findRequiredView(source, R.id.eraser_colorpicker_alpha_icon, "field 'colorpickerEraserGroup'"), 
        Utils.findRequiredView(source, R.id.eraser_colorpicker_size, "field 'colorpickerEraserGroup'"), 
        Utils.findRequiredView(source, R.id.eraser_colorpicker_size_icon, "field 'colorpickerEraserGroup'"), 
        Utils.findRequiredView(source, R.id.eraser_size_image, "field 'colorpickerEraserGroup'"));
    // onDoneContainer collects the result player, the done container and the popup title into one
    // three-view list.
    target.onDoneContainer = Utils.listFilteringNull(
        Utils.findRequiredView(source, R.id.res_player, "field 'onDoneContainer'"), 
        Utils.findRequiredView(source, R.id.done_container, "field 'onDoneContainer'"), 
        Utils.findRequiredView(source, R.id.brush_popup_title, "field 'onDoneContainer'"));
    // The initial brush colour is read from resources through the root view's context; as a
    // primitive it is left in place by unbind.
    target.brushInitColor = ContextCompat.getColor(source.getContext(), R.color.brush_init_color);
  }

  @Override
  public void unbind() {
    // Copying to a local and nulling the field before any other work makes a second call stop at
    // the check with a clear message.
    BrushActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Every view field the constructor set on the activity is cleared here, dropping its
    // references into the layout.
    target.prevStep = null;
    target.nextStep = null;
    target.stepInfo = null;
    target.invisibleHeader = null;
    target.colorPickerMarker = null;
    target.markerColorView = null;
    target.markerAlphaSlideBar = null;
    target.markerSizeSlideBar = null;
    target.colorPickerBrush = null;
    target.brushColorView = null;
    target.brushAlphaSlideBar = null;
    target.brushSizeSlideBar = null;
    target.eraserSizeSlideBar = null;
    target.mSurfaceView = null;
    target.eraserSizeView = null;
    target.brushTransparency = null;
    target.guideLine = null;
    target.sketchAlpha = null;
    target.sketchAlphaBg = null;
    target.popupTimelapseSwitch = null;
    target.colorPicker = null;
    target.undo = null;
    target.redo = null;
    target.drawUsingArButton = null;
    target.doneButton = null;
    target.resPlayer = null;
    target.resImage = null;
    target.brushesContainer = null;
    target.hideInfoButton = null;
    target.brushes = null;
    target.colorpickerMarkerGroup = null;
    target.colorpickerBrushGroup = null;
    target.colorpickerEraserGroup = null;
    target.onDoneContainer = null;

    // Each anonymous listener refers to the activity, so clearing it leaves no path from these
    // views back to the activity; these fields are non-null here only because the constructor
    // completed.
    prevStepView.setOnClickListener(null);
    prevStepView = null;
    nextStepView.setOnClickListener(null);
    nextStepView = null;
    brushTransparencyView.setOnClickListener(null);
    brushTransparencyView = null;
    colorPickerView.setOnClickListener(null);
    colorPickerView = null;
    undoView.setOnClickListener(null);
    undoView = null;
    redoView.setOnClickListener(null);
    redoView = null;
    drawUsingArView.setOnClickListener(null);
    drawUsingArView = null;
    doneView.setOnClickListener(null);
    doneView = null;
    hideInfoView.setOnClickListener(null);
    hideInfoView = null;
    brushPencilView.setOnClickListener(null);
    brushPencilView = null;
    brushBrushView.setOnClickListener(null);
    brushBrushView = null;
    brushEraserView.setOnClickListener(null);
    brushEraserView = null;
    brushMarkerView.setOnClickListener(null);
    brushMarkerView = null;
    brushShareView.setOnClickListener(null);
    brushShareView = null;
    brushLaterView.setOnClickListener(null);
    brushLaterView = null;
    backButtonPopupView.setOnClickListener(null);
    backButtonPopupView = null;

    // The base binding is cleared last, mirroring the constructor where it was bound first.
    super.unbind();
  }
}
