/*
 * Connects MainActivity's view fields and click handlers to views found in a layout, then clears
 * them again. The constructor looks up each required view by id, stores it on the target and
 * attaches debounced click listeners that call the target's handlers. It also loads two strings
 * from resources. unbind may run only once: it nulls the view fields, detaches the three listeners
 * and finally lets the base class unbind.
 */
package tech.valnodor.huawei;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.constraintlayout.widget.Group;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import tech.valnodor.huawei.application.BaseActivity_ViewBinding;
import tech.valnodor.huawei.view.CheckableImageView;

public class MainActivity_ViewBinding extends BaseActivity_ViewBinding {
  private MainActivity target;

  private View galleryButtonView;

  private View rateUsNoButtonView;

  private View rateUsYesButtonView;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target) {
    // Binds against the window's decor view, so ids anywhere in the activity's content are found.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainActivity_ViewBinding(final MainActivity target, View source) {
    // The base binding runs first and sets up its own fields before this class adds
    // MainActivity's.
    super(target, source);

    // Kept so unbind can reach the target, and so a second unbind can be detected by its null
    // value.
    this.target = target;

    View view;
    // Each lookup throws if the id is missing from source or the view has the wrong type, and the
    // quoted text names the field in that error.
    target.selectingHeader = Utils.findRequiredViewAsType(source, R.id.header_select_title, "field 'selectingHeader'", TextView.class);
    target.rateUsContainer = Utils.findRequiredView(source, R.id.message_container, "field 'rateUsContainer'");
    target.rateUsSubtitle = Utils.findRequiredViewAsType(source, R.id.message_subtitle, "field 'rateUsSubtitle'", TextView.class);
    target.school = Utils.findRequiredViewAsType(source, R.id.school, "field 'school'", CheckableImageView.class);
    target.feed = Utils.findRequiredViewAsType(source, R.id.feed, "field 'feed'", CheckableImageView.class);
    target.profile = Utils.findRequiredViewAsType(source, R.id.profile, "field 'profile'", CheckableImageView.class);
    target.settings = Utils.findRequiredViewAsType(source, R.id.settings, "field 'settings'", CheckableImageView.class);
    target.chatButton = Utils.findRequiredViewAsType(source, R.id.chat_button, "field 'chatButton'", CheckableImageView.class);
    target.headerLogo = Utils.findRequiredViewAsType(source, R.id.header_logo, "field 'headerLogo'", ImageView.class);
    target.headerTitle = Utils.findRequiredViewAsType(source, R.id.header_title, "field 'headerTitle'", TextView.class);
    // The gallery button is both a field and a click source. galleryButtonView keeps its own
    // reference so unbind can remove the listener after the target field is nulled.
    view = Utils.findRequiredView(source, R.id.gallery_button, "field 'galleryButton' and method 'onGalleryButtonClick'");
    target.galleryButton = view;
    galleryButtonView = view;
    // The debouncing listener suppresses clicks that follow another too quickly, so a double tap
    // calls onGalleryButtonClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onGalleryButtonClick();
      }
    });
    target.cancelSelectButton = Utils.findRequiredView(source, R.id.header_select_close, "field 'cancelSelectButton'");
    target.selectDeleteButton = Utils.findRequiredView(source, R.id.header_select_delete, "field 'selectDeleteButton'");
    target.selectGroup = Utils.findRequiredViewAsType(source, R.id.header_select_group, "field 'selectGroup'", Group.class);
    // The no and yes buttons have no field on the target; their views are kept here only so unbind
    // can detach the listeners.
    view = Utils.findRequiredView(source, R.id.message_no_button, "method 'onRateUsNoClick'");
    rateUsNoButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRateUsNoClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.message_yes_button, "method 'onRateUsYesClick'");
    rateUsYesButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRateUsYesClick();
      }
    });

    // These are plain strings, not views, so unbind leaves rateUsNo and rateUsNoMessage in place.
    Context context = source.getContext();
    Resources res = context.getResources();
    target.rateUsNo = res.getString(R.string.rateus_no);
    target.rateUsNoMessage = res.getString(R.string.rateus_no_message);
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    // A second unbind throws here because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.selectingHeader = null;
    target.rateUsContainer = null;
    target.rateUsSubtitle = null;
    target.school = null;
    target.feed = null;
    target.profile = null;
    target.settings = null;
    target.chatButton = null;
    target.headerLogo = null;
    target.headerTitle = null;
    target.galleryButton = null;
    target.cancelSelectButton = null;
    target.selectDeleteButton = null;
    target.selectGroup = null;

    // Removing the listeners drops the anonymous classes that hold a reference to the activity.
    galleryButtonView.setOnClickListener(null);
    galleryButtonView = null;
    rateUsNoButtonView.setOnClickListener(null);
    rateUsNoButtonView = null;
    rateUsYesButtonView.setOnClickListener(null);
    rateUsYesButtonView = null;

    // The base class unbinds last, after this class has cleared everything it set.
    super.unbind();
  }
}
