/*
 * Attaches FeedFragment's views from an inflated layout and routes three buttons to its click
 * handlers, keeping those buttons in fields so unbind can remove their listeners. The constructor
 * must run before unbind, and a second unbind throws instead of clearing twice.
 */
package tech.valnodor.huawei.feed;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import tech.valnodor.huawei.R;
import tech.valnodor.huawei.application.BaseFragment_ViewBinding;

public class FeedFragment_ViewBinding extends BaseFragment_ViewBinding {
  private FeedFragment target;

  /**
   * These three fields hold the clickable views only so that unbind can detach their listeners.
   */
  private View view7f09020e;

  private View view7f090260;

  private View view7f090336;

  @UiThread
  public FeedFragment_ViewBinding(final FeedFragment target, View source) {
    // The base binding fills the fields that FeedFragment inherits before the feed-specific ones
    // below are set.
    super(target, source);

    this.target = target;

    View view;
    // Each required lookup throws if the id is missing from the layout or the view has the wrong
    // type, so a layout change fails here rather than later as a null field.
    target.pager = Utils.findRequiredViewAsType(source, R.id.feed_pager, "field 'pager'", ViewPager.class);
    target.feedHeader = Utils.findRequiredViewAsType(source, R.id.feed_pager_header, "field 'feedHeader'", RecyclerView.class);
    target.termsMessageContainer = Utils.findRequiredView(source, R.id.terms_message_container, "field 'termsMessageContainer'");
    target.conditionTextView = Utils.findRequiredViewAsType(source, R.id.terms_message, "field 'conditionTextView'", TextView.class);
    target.noInternetContainer = Utils.findRequiredView(source, R.id.no_internet_container, "field 'noInternetContainer'");
    target.feedSearch = Utils.findRequiredViewAsType(source, R.id.feed_search_edittext, "field 'feedSearch'", EditText.class);
    view = Utils.findRequiredView(source, R.id.main_banner_button, "method 'onBuyProVersionClick'");
    view7f09020e = view;
    // The debouncing listener collapses rapid repeated taps, so a double tap calls the handler
    // only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBuyProVersionClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.no_internet_try_again, "method 'onNoInternetClick'");
    view7f090260 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNoInternetClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.terms_message_close, "method 'onTermsClick'");
    view7f090336 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTermsClick();
      }
    });
    // The banner list holds the button, image and text views. The button is in this list and also
    // has the purchase click listener. All three lookups are required, so the null filtering
    // leaves all three in the list.
    target.mainBanner = Utils.listFilteringNull(Utils.findRequiredView(source, R.id.main_banner_button, "field 'mainBanner'"), Utils.findRequiredView(source, R.id.main_banner_image, "field 'mainBanner'"), Utils.findRequiredView(source, R.id.main_banner_text, "field 'mainBanner'"));
  }

  @Override
  public void unbind() {
    FeedFragment target = this.target;
    // A null target means unbind already ran, because the target is cleared just below.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.pager = null;
    target.feedHeader = null;
    target.termsMessageContainer = null;
    target.conditionTextView = null;
    target.noInternetContainer = null;
    target.feedSearch = null;
    target.mainBanner = null;

    // Each listener is an anonymous class that holds the fragment, so it is removed before the
    // view reference is dropped.
    view7f09020e.setOnClickListener(null);
    view7f09020e = null;
    view7f090260.setOnClickListener(null);
    view7f090260 = null;
    view7f090336.setOnClickListener(null);
    view7f090336 = null;

    // The base fields are cleared last, after this class has released its own fields.
    super.unbind();
  }
}
