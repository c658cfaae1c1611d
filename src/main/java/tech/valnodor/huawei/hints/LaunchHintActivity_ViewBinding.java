/*
 * Connects LaunchHintActivity to its layout. The constructor finds the video player, title,
 * subtitle and next button by id, stores them in the activity's fields, and routes clicks on the
 * next and back buttons to onViewClicked. unbind reverses all of this and may run only once.
 */
package tech.valnodor.huawei.hints;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import tech.valnodor.huawei.R;
import tech.valnodor.huawei.application.BaseActivity_ViewBinding;
import tech.valnodor.huawei.pictureedit.videoplayer.EasyVideoPlayer;

public class LaunchHintActivity_ViewBinding extends BaseActivity_ViewBinding {
  private LaunchHintActivity target;

  private View nextButtonView;

  private View backButtonView;

  @UiThread
  public LaunchHintActivity_ViewBinding(LaunchHintActivity target) {
    // Binds against the window's decor view, so the whole activity layout is searched.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public LaunchHintActivity_ViewBinding(final LaunchHintActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    // If a required id is absent from the layout, the lookup throws an exception naming the field
    // instead of leaving the field null.
    target.resPlayer = Utils.findRequiredViewAsType(source, R.id.res_player, "field 'resPlayer'", EasyVideoPlayer.class);
    target.starthintPopupTitle = Utils.findRequiredViewAsType(source, R.id.starthint_popup_title, "field 'starthintPopupTitle'", TextView.class);
    target.starthintPopupSubtitle = Utils.findRequiredViewAsType(source, R.id.starthint_popup_subtitle, "field 'starthintPopupSubtitle'", TextView.class);
    view = Utils.findRequiredView(source, R.id.starthint_popup_next_button, "field 'starthintPopupNextButton' and method 'onViewClicked'");
    target.starthintPopupNextButton = Utils.castView(view, R.id.starthint_popup_next_button, "field 'starthintPopupNextButton'", TextView.class);
    // The view is kept so unbind can detach its listener later.
    nextButtonView = view;
    // ButterKnife's debouncing listener filters repeat taps arriving in quick succession before
    // they reach onViewClicked.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.back_button_popup, "method 'onViewClicked'");
    backButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    LaunchHintActivity target = this.target;
    // A second unbind throws, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.resPlayer = null;
    target.starthintPopupTitle = null;
    target.starthintPopupSubtitle = null;
    target.starthintPopupNextButton = null;

    // Removing the listeners stops the views from holding the activity through the anonymous
    // classes. super.unbind runs last to clear the base bindings.
    nextButtonView.setOnClickListener(null);
    nextButtonView = null;
    backButtonView.setOnClickListener(null);
    backButtonView = null;

    super.unbind();
  }
}
