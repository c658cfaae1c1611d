/*
 * Binds the draw screen's layout to DrawBaseActivity. The constructor looks up each required view
 * by resource id and stores it in the activity's fields, some singly and some as lists. It also
 * attaches debounced click listeners that forward to the activity's handlers, and unbind undoes
 * all of this. Construction must run after the layout is in place, because each lookup throws when
 * its id is absent or the view has the wrong type. Click-bearing views are also kept in private
 * fields here, because unbind needs them to clear listeners after the activity's fields are
 * nulled. Base-class bindings are set up first and torn down last.
 */
package tech.valnodor.huawei.draw;

import android.content.Context;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.constraintlayout.widget.Group;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.facebook.drawee.view.SimpleDraweeView;

import tech.valnodor.huawei.R;
import tech.valnodor.huawei.application.BaseActivity_ViewBinding;
import tech.valnodor.huawei.pictureedit.videoplayer.EasyVideoPlayer;
import tech.valnodor.huawei.view.CheckableImageView;
import tech.valnodor.huawei.view.CheckableTextView;

/**
 * Extends the base activity binding, so the shared views are handled by the superclass and only
 * the draw-screen views are handled here.
 */
public class DrawBaseActivity_ViewBinding extends BaseActivity_ViewBinding {
  /**
   * Set in the constructor and cleared in unbind; a null value means the bindings were already
   * released, which unbind uses to reject a second call.
   */
  private DrawBaseActivity target;

  /**
   * Each private View field below keeps a view that has a click listener, so unbind can remove
   * that listener even after the matching activity field, if any, has been nulled.
   */
  private View needHelpView;

  /**
   * The four floor-option views all forward clicks to toFloor and are kept one per field so that
   * each listener can be detached.
   */
  private View floorSubtitleView;

  private View floorTitleView;

  private View floorBgBottomView;

  private View floorIconView;

  /**
   * The four paper-option views forward clicks to toPaper.
   */
  private View paperIconView;

  private View paperBgLeftView;

  private View paperSubtitleView;

  private View paperTitleView;

  /**
   * The four wall-option views forward clicks to toWall.
   */
  private View wallBgRightView;

  private View wallTitleView;

  private View wallIconView;

  private View wallSubtitleView;

  /**
   * Close control of the hint video; its clicks go to onVideoCloseClick.
   */
  private View hintPlayerCloseView;

  @UiThread
  public DrawBaseActivity_ViewBinding(DrawBaseActivity target) {
    // Uses the window's decor view as the lookup root, so the activity's content view must already
    // be set when this runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public DrawBaseActivity_ViewBinding(final DrawBaseActivity target, View source) {
    // The superclass binds its own fields on the same target and source before the draw-screen
    // fields are added.
    super(target, source);

    this.target = target;

    // Scratch reference, reused for each view that also needs a click listener.
    View view;
    // Butter Knife's findRequiredView throws IllegalStateException when the id is missing under
    // source; the quoted text names the field in that error message.
    target.okButton = Utils.findRequiredView(source, R.id.ok_button, "field 'okButton'");
    target.makePhotoButton = Utils.findRequiredView(source, R.id.photo_button, "field 'makePhotoButton'");
    target.lastPhotoBorderView = Utils.findRequiredView(source, R.id.last_photo_border, "field 'lastPhotoBorderView'");
    // The AsType variant also casts the view to the given class and throws when the view is
    // another type, for example a plain View where an ImageView is expected.
    target.lastPhotoView = Utils.findRequiredViewAsType(source, R.id.last_photo, "field 'lastPhotoView'", ImageView.class);
    target.videoButton = Utils.findRequiredViewAsType(source, R.id.video_button, "field 'videoButton'", CheckableImageView.class);
    target.videoText = Utils.findRequiredViewAsType(source, R.id.video_text, "field 'videoText'", TextView.class);
    target.hintPlayer = Utils.findRequiredViewAsType(source, R.id.hint_player, "field 'hintPlayer'", EasyVideoPlayer.class);
    target.schoolText = Utils.findRequiredViewAsType(source, R.id.school_step_text, "field 'schoolText'", TextView.class);
    target.schoolTextShadow = Utils.findRequiredView(source, R.id.cameracpp_gradient, "field 'schoolTextShadow'");
    target.schoolInfoButton = Utils.findRequiredViewAsType(source, R.id.school_infobutton, "field 'schoolInfoButton'", CheckableImageView.class);
    target.schoolNextButton = Utils.findRequiredViewAsType(source, R.id.school_nextstep_button, "field 'schoolNextButton'", CheckableTextView.class);
    target.schoolPrevButton = Utils.findRequiredViewAsType(source, R.id.school_prevstep_button, "field 'schoolPrevButton'", CheckableTextView.class);
    target.scanerLine = Utils.findRequiredView(source, R.id.draw_scaner_line, "field 'scanerLine'");
    target.scanerPaper = Utils.findRequiredViewAsType(source, R.id.draw_scaner_paper, "field 'scanerPaper'", SimpleDraweeView.class);
    target.cautionMessage = Utils.findRequiredView(source, R.id.caution_message, "field 'cautionMessage'");
    target.infoCenterText = Utils.findRequiredViewAsType(source, R.id.info_text_1, "field 'infoCenterText'", TextView.class);
    target.infoTextRight = Utils.findRequiredViewAsType(source, R.id.info_text_2, "field 'infoTextRight'", TextView.class);
    target.infoTextRightTop = Utils.findRequiredViewAsType(source, R.id.info_text_3, "field 'infoTextRightTop'", TextView.class);
    target.transparenceSeekBar = Utils.findRequiredViewAsType(source, R.id.seekBar_transparency, "field 'transparenceSeekBar'", SeekBar.class);
    target.closeTopHintButton = Utils.findRequiredView(source, R.id.cameracpp_hint_close, "field 'closeTopHintButton'");
    target.transparenceSeekBarBg = Utils.findRequiredView(source, R.id.seekBar_transparency_bg, "field 'transparenceSeekBarBg'");
    target.topWhiteBg = Utils.findRequiredView(source, R.id.cameracpp_hint_whitebg_3, "field 'topWhiteBg'");
    target.errorGroup = Utils.findRequiredViewAsType(source, R.id.error_group, "field 'errorGroup'", Group.class);
    // needHelp is both an activity field and a click source, so the same view goes to the activity
    // field and to needHelpView.
    view = Utils.findRequiredView(source, R.id.need_help, "field 'needHelp' and method 'onNeedHelpClick'");
    target.needHelp = view;
    needHelpView = view;
    // DebouncingOnClickListener ignores a click that follows another too quickly, so a fast double
    // tap runs onNeedHelpClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNeedHelpClick();
      }
    });
    target.cameraContainer = Utils.findRequiredViewAsType(source, R.id.camera_container, "field 'cameraContainer'", FrameLayout.class);
    target.switchModeButton = Utils.findRequiredViewAsType(source, R.id.wall_mode_checkbox, "field 'switchModeButton'", CheckableImageView.class);
    target.switchModeTitle = Utils.findRequiredViewAsType(source, R.id.wall_mode_name, "field 'switchModeTitle'", TextView.class);
    target.switchModeBg = Utils.findRequiredView(source, R.id.wall_mode_bg, "field 'switchModeBg'");
    target.handWithPhone = Utils.findRequiredView(source, R.id.wall_hand_with_phone, "field 'handWithPhone'");
    target.wallMessage = Utils.findRequiredViewAsType(source, R.id.wall_main_message, "field 'wallMessage'", TextView.class);
    target.walladdbutton = Utils.findRequiredViewAsType(source, R.id.wall_add_button, "field 'walladdbutton'", CheckableImageView.class);
    target.wallbackstageButton = Utils.findRequiredView(source, R.id.wall_backstage_button, "field 'wallbackstageButton'");
    target.wallbackstageButtonTop = Utils.findRequiredView(source, R.id.wall_backstage_button_top, "field 'wallbackstageButtonTop'");
    target.topErrorTitle = Utils.findRequiredView(source, R.id.error_title, "field 'topErrorTitle'");
    target.topErrorSubtitle = Utils.findRequiredView(source, R.id.error_subtitle, "field 'topErrorSubtitle'");
    target.pulsingBlueCircle = Utils.findRequiredViewAsType(source, R.id.pulsing_blue_circle, "field 'pulsingBlueCircle'", ImageView.class);
    target.pulsingBlueCircle2 = Utils.findRequiredViewAsType(source, R.id.pulsing_blue_circle_2, "field 'pulsingBlueCircle2'", ImageView.class);
    target.pulsingTitle = Utils.findRequiredViewAsType(source, R.id.pulsing_title, "field 'pulsingTitle'", TextView.class);
    target.wallLock = Utils.findRequiredView(source, R.id.wall_lock, "field 'wallLock'");
    target.floorLock = Utils.findRequiredView(source, R.id.floor_lock, "field 'floorLock'");
    target.pageProgress = Utils.findRequiredViewAsType(source, R.id.pageThreshold_seekbar, "field 'pageProgress'", SeekBar.class);
    target.circleProgress = Utils.findRequiredViewAsType(source, R.id.circlesThreshold_seekbar, "field 'circleProgress'", SeekBar.class);
    target.huaweiButton = Utils.findRequiredViewAsType(source, R.id.toggleButton, "field 'huaweiButton'", CheckableImageView.class);
    target.spinner = Utils.findRequiredViewAsType(source, R.id.spinner, "field 'spinner'", Spinner.class);
    target.mArCoreView = Utils.findRequiredViewAsType(source, R.id.fboActivity_surfaceView, "field 'mArCoreView'", SurfaceView.class);
    target.hintHandImage = Utils.findRequiredView(source, R.id.pulsing_hand_image, "field 'hintHandImage'");
    // These views have no activity field, only a handler, so the lookup message names the method;
    // the floor title, subtitle, bottom background and icon each call toFloor.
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
    floorBgBottomView = view;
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
    // The same pattern applies to the paper option: its icon, left background, subtitle and title
    // each call toPaper.
    view = Utils.findRequiredView(source, R.id.wall_popup_paper_icon, "method 'toPaper'");
    paperIconView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toPaper();
      }
    });
    view = Utils.findRequiredView(source, R.id.wall_popup_bg_left, "method 'toPaper'");
    paperBgLeftView = view;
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
    // The wall option follows the same pattern: its right background, title, icon and subtitle
    // each call toWall.
    view = Utils.findRequiredView(source, R.id.wall_popup_bg_right, "method 'toWall'");
    wallBgRightView = view;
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
    // The hint player's close control calls onVideoCloseClick; the same view is also part of
    // hintPlayerGroup below.
    view = Utils.findRequiredView(source, R.id.hint_player_close, "method 'onVideoCloseClick'");
    hintPlayerCloseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onVideoCloseClick();
      }
    });
    // Each element is looked up again by id, so views already bound above, such as hint_player and
    // hint_player_close, are the same instances in the list. Because findRequiredView throws
    // rather than returning null, listFilteringNull keeps all three views here, in order.
    target.hintPlayerGroup = Utils.listFilteringNull(Utils.findRequiredView(source, R.id.hint_player_bg, "field 'hintPlayerGroup'"), Utils.findRequiredView(source, R.id.hint_player, "field 'hintPlayerGroup'"), Utils.findRequiredView(source, R.id.hint_player_close, "field 'hintPlayerGroup'"));
    // Six views make up the scanner overlay, including scanerLine and scanerPaper, which the
    // activity also holds individually.
    target.scanerPaperGroup = Utils.listFilteringNull(Utils.findRequiredView(source, R.id.draw_scaner_above, "field 'scanerPaperGroup'"), Utils.findRequiredView(source, R.id.draw_scaner_below, "field 'scanerPaperGroup'"), Utils.findRequiredView(source, R.id.draw_scaner_left, "field 'scanerPaperGroup'"), Utils.findRequiredView(source, R.id.draw_scaner_right, "field 'scanerPaperGroup'"), Utils.findRequiredView(source, R.id.draw_scaner_line, "field 'scanerPaperGroup'"), Utils.findRequiredView(source, R.id.draw_scaner_paper, "field 'scanerPaperGroup'"));
    // This list and the two below hold the same views that received toWall, toPaper and toFloor
    // listeners above, grouped per option.
    target.buttonWallList = Utils.listFilteringNull(Utils.findRequiredView(source, R.id.wall_popup_bg_right, "field 'buttonWallList'"), Utils.findRequiredView(source, R.id.wall_popup_wall_title, "field 'buttonWallList'"), Utils.findRequiredView(source, R.id.wall_popup_wall_icon, "field 'buttonWallList'"), Utils.findRequiredView(source, R.id.wall_popup_wall_subtitle, "field 'buttonWallList'"));
    target.buttonPaperList = Utils.listFilteringNull(Utils.findRequiredView(source, R.id.wall_popup_paper_icon, "field 'buttonPaperList'"), Utils.findRequiredView(source, R.id.wall_popup_bg_left, "field 'buttonPaperList'"), Utils.findRequiredView(source, R.id.wall_popup_paper_subtitle, "field 'buttonPaperList'"), Utils.findRequiredView(source, R.id.wall_popup_paper_title, "field 'buttonPaperList'"));
    target.buttonFloorList = Utils.listFilteringNull(Utils.findRequiredView(source, R.id.wall_popup_floor_title, "field 'buttonFloorList'"), Utils.findRequiredView(source, R.id.wall_popup_floor_subtitle, "field 'buttonFloorList'"), Utils.findRequiredView(source, R.id.wall_popup_bg_bottom, "field 'buttonFloorList'"), Utils.findRequiredView(source, R.id.wall_popup_floor_icon, "field 'buttonFloorList'"));

    // The animation is a resource rather than a view, so it is loaded last, using the context of
    // the root view the lookups came from.
    Context context = source.getContext();
    target.slideIn = AnimationUtils.loadAnimation(context, R.anim.scaner_slide_in);
  }

  @Override
  public void unbind() {
    // Reads and clears target before anything else, so a second unbind throws
    // IllegalStateException instead of nulling the fields twice.
    DrawBaseActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling each bound field, the list fields included, drops the activity's references to the
    // layout's views.
    target.okButton = null;
    target.makePhotoButton = null;
    target.lastPhotoBorderView = null;
    target.lastPhotoView = null;
    target.videoButton = null;
    target.videoText = null;
    target.hintPlayer = null;
    target.schoolText = null;
    target.schoolTextShadow = null;
    target.schoolInfoButton = null;
    target.schoolNextButton = null;
    target.schoolPrevButton = null;
    target.scanerLine = null;
    target.scanerPaper = null;
    target.cautionMessage = null;
    target.infoCenterText = null;
    target.infoTextRight = null;
    target.infoTextRightTop = null;
    target.transparenceSeekBar = null;
    target.closeTopHintButton = null;
    target.transparenceSeekBarBg = null;
    target.topWhiteBg = null;
    target.errorGroup = null;
    target.needHelp = null;
    target.cameraContainer = null;
    target.switchModeButton = null;
    target.switchModeTitle = null;
    target.switchModeBg = null;
    target.handWithPhone = null;
    target.wallMessage = null;
    target.walladdbutton = null;
    target.wallbackstageButton = null;
    target.wallbackstageButtonTop = null;
    target.topErrorTitle = null;
    target.topErrorSubtitle = null;
    target.pulsingBlueCircle = null;
    target.pulsingBlueCircle2 = null;
    target.pulsingTitle = null;
    target.wallLock = null;
    target.floorLock = null;
    target.pageProgress = null;
    target.circleProgress = null;
    target.huaweiButton = null;
    target.spinner = null;
    target.mArCoreView = null;
    target.hintHandImage = null;
    target.hintPlayerGroup = null;
    target.scanerPaperGroup = null;
    target.buttonWallList = null;
    target.buttonPaperList = null;
    target.buttonFloorList = null;

    // The listeners capture the activity directly, so each one is detached from its view;
    // otherwise a surviving view could still call toFloor and the other handlers on the unbound
    // activity.
    needHelpView.setOnClickListener(null);
    needHelpView = null;
    floorTitleView.setOnClickListener(null);
    floorTitleView = null;
    floorSubtitleView.setOnClickListener(null);
    floorSubtitleView = null;
    floorBgBottomView.setOnClickListener(null);
    floorBgBottomView = null;
    floorIconView.setOnClickListener(null);
    floorIconView = null;
    paperIconView.setOnClickListener(null);
    paperIconView = null;
    paperBgLeftView.setOnClickListener(null);
    paperBgLeftView = null;
    paperSubtitleView.setOnClickListener(null);
    paperSubtitleView = null;
    paperTitleView.setOnClickListener(null);
    paperTitleView = null;
    wallBgRightView.setOnClickListener(null);
    wallBgRightView = null;
    wallTitleView.setOnClickListener(null);
    wallTitleView = null;
    wallIconView.setOnClickListener(null);
    wallIconView = null;
    wallSubtitleView.setOnClickListener(null);
    wallSubtitleView = null;
    hintPlayerCloseView.setOnClickListener(null);
    hintPlayerCloseView = null;

    // The superclass unbinds last, the reverse of the constructor, where it binds first.
    super.unbind();
  }
}
