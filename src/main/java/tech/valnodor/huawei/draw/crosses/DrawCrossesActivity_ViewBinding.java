/*
 * Connects a drawing-screen activity to its layout: looks up every required view by id, stores it
 * in the activity's fields, and wires click listeners that forward to the activity's handler
 * methods. The constructor does all lookups at once and fails if any required id is missing or has
 * the wrong type. Views that get listeners are also kept in private fields here so that unbind can
 * detach those listeners later. Call unbind exactly once, after which the activity's view fields
 * are null again and a second call throws.
 */
package tech.valnodor.huawei.draw.crosses;

import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.constraintlayout.widget.Group;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import tech.valnodor.huawei.R;
import tech.valnodor.huawei.application.BaseActivity_ViewBinding;
import tech.valnodor.huawei.pictureedit.videoplayer.EasyVideoPlayer;
import tech.valnodor.huawei.view.CheckableImageView;
import tech.valnodor.huawei.view.CheckableTextView;

/**
 * Pairs with a DrawCrossesActivity for the lifetime of one layout; the base binding receives the
 * same target and root, and its unbind runs after this class has cleared its own fields.
 */
public class DrawCrossesActivity_ViewBinding extends BaseActivity_ViewBinding {
  /**
   * Non-null from construction until unbind; unbind uses null here to detect a repeated call.
   */
  private DrawCrossesActivity target;

  /**
   * Each of these fields holds a view that got a click listener in the constructor. They exist
   * only so unbind can reach those views and remove the listeners, since several of them are not
   * stored on the activity itself.
   */
  private View needHelpClickView;
  private View floorTitleView;
  private View floorSubtitleView;
  private View floorBgView;
  private View floorIconView;
  private View paperIconView;
  private View paperBgView;
  private View paperSubtitleView;
  private View paperTitleView;
  private View wallBgView;
  private View wallIconView;
  private View wallSubtitleView;
  private View wallTitleView;
  private View hintPlayerCloseView;

  /**
   * The whole window's decor view is used as the search root, so lookups cover every view in the
   * activity's window.
   */
  @UiThread
  public DrawCrossesActivity_ViewBinding(DrawCrossesActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Binding happens in one pass on the UI thread; the first missing or wrongly typed view throws
   * and leaves the target partly bound.
   */
  @UiThread
  public DrawCrossesActivity_ViewBinding(final DrawCrossesActivity target, View source) {
    // The base constructor runs before any lookup here, so whatever it binds is already set when
    // the fields below are filled.
    super(target, source);

    this.target = target;

    // Scratch reference reused for each view that needs both storage and a listener, so the same
    // instance is assigned and then wired.
    View view;
    // The quoted text names the field and appears in the exception message if the id is not in the
    // layout.
    target.okButton = Utils.findRequiredView(source, R.id.ok_button, "field 'okButton'");
    target.makePhotoButton = Utils.findRequiredView(source, R.id.photo_button, "field 'makePhotoButton'");
    target.lastPhotoBorderView = Utils.findRequiredView(source, R.id.last_photo_border, "field 'lastPhotoBorderView'");
    // The typed variant also checks the view's class and throws if the layout holds a different
    // type under this id.
    target.lastPhotoView = Utils.findRequiredViewAsType(source, R.id.last_photo, "field 'lastPhotoView'", ImageView.class);
    target.videoButton = Utils.findRequiredViewAsType(source, R.id.video_button, "field 'videoButton'", CheckableImageView.class);
    target.videoText = Utils.findRequiredViewAsType(source, R.id.video_text, "field 'videoText'", TextView.class);
    target.hintPlayer = Utils.findRequiredViewAsType(source, R.id.hint_player, "field 'hintPlayer'", EasyVideoPlayer.class);
    target.switchModeBg = Utils.findRequiredView(source, R.id.wall_mode_bg, "field 'switchModeBg'");
    target.schoolText = Utils.findRequiredViewAsType(source, R.id.school_step_text, "field 'schoolText'", TextView.class);
    target.schoolTextShadow = Utils.findRequiredView(source, R.id.cameracpp_gradient, "field 'schoolTextShadow'");
    target.schoolInfoButton = Utils.findRequiredViewAsType(source, R.id.school_infobutton, "field 'schoolInfoButton'", CheckableImageView.class);
    target.schoolNextButton = Utils.findRequiredViewAsType(source, R.id.school_nextstep_button, "field 'schoolNextButton'", CheckableTextView.class);
    target.schoolPrevButton = Utils.findRequiredViewAsType(source, R.id.school_prevstep_button, "field 'schoolPrevButton'", CheckableTextView.class);
    target.cautionMessage = Utils.findRequiredView(source, R.id.caution_message, "field 'cautionMessage'");
    target.infoCenterText = Utils.findRequiredViewAsType(source, R.id.info_text_1, "field 'infoCenterText'", TextView.class);
    target.infoTextRight = Utils.findRequiredViewAsType(source, R.id.info_text_2, "field 'infoTextRight'", TextView.class);
    target.infoTextRightTop = Utils.findRequiredViewAsType(source, R.id.info_text_3, "field 'infoTextRightTop'", TextView.class);
    target.transparenceSeekBar = Utils.findRequiredViewAsType(source, R.id.seekBar_transparency, "field 'transparenceSeekBar'", SeekBar.class);
    target.transparenceSeekBarBg = Utils.findRequiredView(source, R.id.seekBar_transparency_bg, "field 'transparenceSeekBarBg'");
    target.topErrorTitle = Utils.findRequiredView(source, R.id.error_title, "field 'topErrorTitle'");
    target.topWhiteBg = Utils.findRequiredView(source, R.id.cameracpp_hint_whitebg_3, "field 'topWhiteBg'");
    target.topErrorSubtitle = Utils.findRequiredView(source, R.id.error_subtitle, "field 'topErrorSubtitle'");
    target.errorGroup = Utils.findRequiredViewAsType(source, R.id.error_group, "field 'errorGroup'", Group.class);
    target.closeTopHintButton = Utils.findRequiredView(source, R.id.cameracpp_hint_close, "field 'closeTopHintButton'");
    // This one view serves as both a field and a click target, which is why the description names
    // both; the same instance is stored on the activity and kept locally for unbind.
    view = Utils.findRequiredView(source, R.id.need_help, "field 'needHelp' and method 'onNeedHelpClick'");
    target.needHelp = view;
    needHelpClickView = view;
    // The debouncing listener drops rapid repeat taps, so a double tap calls onNeedHelpClick only
    // once instead of twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNeedHelpClick();
      }
    });
    target.cameraContainer = Utils.findRequiredViewAsType(source, R.id.camera_container, "field 'cameraContainer'", FrameLayout.class);
    target.switchModeButton = Utils.findRequiredViewAsType(source, R.id.wall_mode_checkbox, "field 'switchModeButton'", CheckableImageView.class);
    target.switchModeTitle = Utils.findRequiredViewAsType(source, R.id.wall_mode_name, "field 'switchModeTitle'", TextView.class);
    target.handWithPhone = Utils.findRequiredView(source, R.id.wall_hand_with_phone, "field 'handWithPhone'");
    target.wallMessage = Utils.findRequiredViewAsType(source, R.id.wall_main_message, "field 'wallMessage'", TextView.class);
    target.walladdbutton = Utils.findRequiredViewAsType(source, R.id.wall_add_button, "field 'walladdbutton'", CheckableImageView.class);
    target.wallbackstageButton = Utils.findRequiredView(source, R.id.wall_backstage_button, "field 'wallbackstageButton'");
    target.wallbackstageButtonTop = Utils.findRequiredView(source, R.id.wall_backstage_button_top, "field 'wallbackstageButtonTop'");
    target.wallLock = Utils.findRequiredView(source, R.id.wall_lock, "field 'wallLock'");
    target.floorLock = Utils.findRequiredView(source, R.id.floor_lock, "field 'floorLock'");
    target.pageProgress = Utils.findRequiredViewAsType(source, R.id.pageThreshold_seekbar, "field 'pageProgress'", SeekBar.class);
    target.circleProgress = Utils.findRequiredViewAsType(source, R.id.circlesThreshold_seekbar, "field 'circleProgress'", SeekBar.class);
    target.huaweiButton = Utils.findRequiredViewAsType(source, R.id.toggleButton, "field 'huaweiButton'", CheckableImageView.class);
    target.spinner = Utils.findRequiredViewAsType(source, R.id.spinner, "field 'spinner'", Spinner.class);
    // Although named for ARCore, this is only checked to be a SurfaceView here; what renders into
    // it is decided elsewhere.
    target.mArCoreView = Utils.findRequiredViewAsType(source, R.id.fboActivity_surfaceView, "field 'mArCoreView'", SurfaceView.class);
    // The next four views are the floor choice in the wall popup: title, subtitle, bottom
    // background and icon all call toFloor, so a tap anywhere on that area has the same effect.
    view = Utils.findRequiredView(source, R.id.wall_popup_floor_title, "method 'toFloor'");
    floorTitleView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toFloor();
      }
    });
    view = Utils.findRequiredView(source, R.id.wall_popup_floor_subtitle, "method 'toFloor'");
    floorSubtitleView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toFloor();
      }
    });
    view = Utils.findRequiredView(source, R.id.wall_popup_bg_bottom, "method 'toFloor'");
    floorBgView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toFloor();
      }
    });
    view = Utils.findRequiredView(source, R.id.wall_popup_floor_icon, "method 'toFloor'");
    floorIconView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toFloor();
      }
    });
    // Four views for the paper choice (icon, left background, subtitle, title), all forwarding to
    // toPaper.
    view = Utils.findRequiredView(source, R.id.wall_popup_paper_icon, "method 'toPaper'");
    paperIconView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toPaper();
      }
    });
    view = Utils.findRequiredView(source, R.id.wall_popup_bg_left, "method 'toPaper'");
    paperBgView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toPaper();
      }
    });
    view = Utils.findRequiredView(source, R.id.wall_popup_paper_subtitle, "method 'toPaper'");
    paperSubtitleView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toPaper();
      }
    });
    view = Utils.findRequiredView(source, R.id.wall_popup_paper_title, "method 'toPaper'");
    paperTitleView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toPaper();
      }
    });
    // Four views for the wall choice (right background, title, icon, subtitle), all forwarding to
    // toWall.
    view = Utils.findRequiredView(source, R.id.wall_popup_bg_right, "method 'toWall'");
    wallBgView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toWall();
      }
    });
    view = Utils.findRequiredView(source, R.id.wall_popup_wall_title, "method 'toWall'");
    wallTitleView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toWall();
      }
    });
    view = Utils.findRequiredView(source, R.id.wall_popup_wall_icon, "method 'toWall'");
    wallIconView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toWall();
      }
    });
    view = Utils.findRequiredView(source, R.id.wall_popup_wall_subtitle, "method 'toWall'");
    wallSubtitleView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toWall();
      }
    });
    // The close view is also a member of hintPlayerGroup below; the same instance gets the
    // listener and sits in the list.
    view = Utils.findRequiredView(source, R.id.hint_player_close, "method 'onVideoCloseClick'");
    hintPlayerCloseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onVideoCloseClick();
      }
    });
    // Builds a list of the background, player and close views, leaving out nulls. Because each
    // lookup is required, none can be null here, so the list always has three entries. The
    // hint_player view is the same instance already stored in hintPlayer.
    target.hintPlayerGroup = Utils.listFilteringNull(
        Utils.findRequiredView(source, R.id.hint_player_bg, "field 'hintPlayerGroup'"), 
        Utils.findRequiredView(source, R.id.hint_player, "field 'hintPlayerGroup'"), 
        Utils.findRequiredView(source, R.id.hint_player_close, "field 'hintPlayerGroup'"));
    // Six required views grouped so the activity can act on the paper-scanner overlay as a unit;
    // the list has six entries.
    target.scanerPaperGroup = Utils.listFilteringNull(
        Utils.findRequiredView(source, R.id.draw_scaner_above, "field 'scanerPaperGroup'"), 
        Utils.findRequiredView(source, R.id.draw_scaner_below, "field 'scanerPaperGroup'"), 
        Utils.findRequiredView(source, R.id.draw_scaner_left, "field 'scanerPaperGroup'"), 
        Utils.findRequiredView(source, R.id.draw_scaner_right, "field 'scanerPaperGroup'"), 
        Utils.findRequiredView(source, R.id.draw_scaner_line, "field 'scanerPaperGroup'"), 
        Utils.findRequiredView(source, R.id.draw_scaner_paper, "field 'scanerPaperGroup'"));
    // The same four views wired to toWall above, collected again so the activity can change them
    // together; the listeners already set on them stay in place.
    target.buttonWallList = Utils.listFilteringNull(
        Utils.findRequiredView(source, R.id.wall_popup_bg_right, "field 'buttonWallList'"), 
        Utils.findRequiredView(source, R.id.wall_popup_wall_title, "field 'buttonWallList'"), 
        Utils.findRequiredView(source, R.id.wall_popup_wall_icon, "field 'buttonWallList'"), 
        Utils.findRequiredView(source, R.id.wall_popup_wall_subtitle, "field 'buttonWallList'"));
    // Same four paper views as the toPaper listeners, in a different order than they were wired;
    // the list order follows the ids given here.
    target.buttonPaperList = Utils.listFilteringNull(
        Utils.findRequiredView(source, R.id.wall_popup_paper_icon, "field 'buttonPaperList'"), 
        Utils.findRequiredView(source, R.id.wall_popup_bg_left, "field 'buttonPaperList'"), 
        Utils.findRequiredView(source, R.id.wall_popup_paper_subtitle, "field 'buttonPaperList'"), 
        Utils.findRequiredView(source, R.id.wall_popup_paper_title, "field 'buttonPaperList'"));
    // Same four floor views as the toFloor listeners; the list holds the existing instances, so
    // changes through the list affect the clickable views.
    target.buttonFloorList = Utils.listFilteringNull(
        Utils.findRequiredView(source, R.id.wall_popup_floor_title, "field 'buttonFloorList'"), 
        Utils.findRequiredView(source, R.id.wall_popup_floor_subtitle, "field 'buttonFloorList'"), 
        Utils.findRequiredView(source, R.id.wall_popup_bg_bottom, "field 'buttonFloorList'"), 
        Utils.findRequiredView(source, R.id.wall_popup_floor_icon, "field 'buttonFloorList'"));
  }

  /**
   * Clears every reference this binding set, so the activity no longer holds views from a layout
   * that is going away.
   */
  @Override
  public void unbind() {
    DrawCrossesActivity target = this.target;
    // A second unbind finds target null and throws, which shows up a double release instead of
    // leaving it unnoticed.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields below, so even if a later step throws, another call still hits the
    // guard above.
    this.target = null;

    target.okButton = null;
    target.makePhotoButton = null;
    target.lastPhotoBorderView = null;
    target.lastPhotoView = null;
    target.videoButton = null;
    target.videoText = null;
    target.hintPlayer = null;
    target.switchModeBg = null;
    target.schoolText = null;
    target.schoolTextShadow = null;
    target.schoolInfoButton = null;
    target.schoolNextButton = null;
    target.schoolPrevButton = null;
    target.cautionMessage = null;
    target.infoCenterText = null;
    target.infoTextRight = null;
    target.infoTextRightTop = null;
    target.transparenceSeekBar = null;
    target.transparenceSeekBarBg = null;
    target.topErrorTitle = null;
    target.topWhiteBg = null;
    target.topErrorSubtitle = null;
    target.errorGroup = null;
    target.closeTopHintButton = null;
    target.needHelp = null;
    target.cameraContainer = null;
    target.switchModeButton = null;
    target.switchModeTitle = null;
    target.handWithPhone = null;
    target.wallMessage = null;
    target.walladdbutton = null;
    target.wallbackstageButton = null;
    target.wallbackstageButtonTop = null;
    target.wallLock = null;
    target.floorLock = null;
    target.pageProgress = null;
    target.circleProgress = null;
    target.huaweiButton = null;
    target.spinner = null;
    target.mArCoreView = null;
    // The list fields are set to null, but the views inside them keep the listeners already on
    // them until those are removed below.
    target.hintPlayerGroup = null;
    target.scanerPaperGroup = null;
    target.buttonWallList = null;
    target.buttonPaperList = null;
    target.buttonFloorList = null;

    // Each anonymous listener holds the final target from the constructor, so removing it breaks
    // the link from the view back to the activity; only nulling the local field would leave that
    // link in place.
    needHelpClickView.setOnClickListener(null);
    needHelpClickView = null;
    floorTitleView.setOnClickListener(null);
    floorTitleView = null;
    floorSubtitleView.setOnClickListener(null);
    floorSubtitleView = null;
    floorBgView.setOnClickListener(null);
    floorBgView = null;
    floorIconView.setOnClickListener(null);
    floorIconView = null;
    paperIconView.setOnClickListener(null);
    paperIconView = null;
    paperBgView.setOnClickListener(null);
    paperBgView = null;
    paperSubtitleView.setOnClickListener(null);
    paperSubtitleView = null;
    paperTitleView.setOnClickListener(null);
    paperTitleView = null;
    wallBgView.setOnClickListener(null);
    wallBgView = null;
    wallTitleView.setOnClickListener(null);
    wallTitleView = null;
    wallIconView.setOnClickListener(null);
    wallIconView = null;
    wallSubtitleView.setOnClickListener(null);
    wallSubtitleView = null;
    hintPlayerCloseView.setOnClickListener(null);
    hintPlayerCloseView = null;

    // Runs last, so the base binding clears its part only after everything added here has been
    // released.
    super.unbind();
  }
}
