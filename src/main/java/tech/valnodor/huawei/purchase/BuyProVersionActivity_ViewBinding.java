/*
 * Binds the purchase screen's views and click handlers onto a BuyProVersionActivity using Butter
 * Knife's runtime helpers, on top of what the BaseActivity_ViewBinding superclass binds. The
 * constructor looks up each required view by id, stores it in the activity's package-visible
 * fields, and attaches debounced click listeners that forward to the activity's handler methods.
 * The four clicked views are also kept in this object's own fields so that unbind can detach their
 * listeners. unbind may be called at most once after construction; it nulls every field it set and
 * then lets the superclass clear its own bindings.
 */
package tech.valnodor.huawei.purchase;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import tech.valnodor.huawei.R;
import tech.valnodor.huawei.application.BaseActivity_ViewBinding;
import tech.valnodor.huawei.view.CheckableTextView;

public class BuyProVersionActivity_ViewBinding extends BaseActivity_ViewBinding {
  /**
   * Held only so unbind can reach the activity; it becomes null after unbind, and that is what the
   * double-unbind check tests.
   */
  private BuyProVersionActivity target;

  /**
   * The four view fields keep the clickable views so unbind can remove their listeners without
   * looking the views up again.
   */
  private View viewPurchaseAlready;

  private View viewClose;

  private View viewPrivacy;

  private View viewTerms;

  /**
   * Binds against the activity's window decor view, so the activity's content must already be in
   * its window, or the required lookups below fail.
   */
  @UiThread
  public BuyProVersionActivity_ViewBinding(BuyProVersionActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public BuyProVersionActivity_ViewBinding(final BuyProVersionActivity target, View source) {
    // The superclass binds its own views first; unbind reverses this order.
    super(target, source);

    this.target = target;

    View view;
    // Each findRequiredViewAsType throws an IllegalStateException naming the field from its
    // description string if the id is missing or the view has the wrong type, so a layout change
    // fails here instead of as a later null.
    target.subtitle = Utils.findRequiredViewAsType(source, R.id.proversion_popup_title, "field 'subtitle'", TextView.class);
    target.monthPrice = Utils.findRequiredViewAsType(source, R.id.bottom_block_price, "field 'monthPrice'", TextView.class);
    target.holidayPrice = Utils.findRequiredViewAsType(source, R.id.top_block_price, "field 'holidayPrice'", TextView.class);
    target.annualPrice2 = Utils.findRequiredViewAsType(source, R.id.center_block_price_2, "field 'annualPrice2'", TextView.class);
    target.uptitle = Utils.findRequiredViewAsType(source, R.id.continue_uptitle, "field 'uptitle'", TextView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.proversion_popup_subtitle, "field 'title'", TextView.class);
    // This view is both a field and a click target, so it is looked up once as a plain View and
    // then cast, and the same reference is kept for unbind.
    view = Utils.findRequiredView(source, R.id.purchase_already, "field 'purchaseAlreadyButton' and method 'restorePurchase'");
    target.purchaseAlreadyButton = Utils.castView(view, R.id.purchase_already, "field 'purchaseAlreadyButton'", TextView.class);
    viewPurchaseAlready = view;
    // DebouncingOnClickListener ignores clicks on any debounced view until the current click's
    // handling has returned to the main loop, which guards restorePurchase and the other handlers
    // against double taps.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.restorePurchase();
      }
    });
    target.featureRecycle = Utils.findRequiredViewAsType(source, R.id.purchase_feature_recyclerview, "field 'featureRecycle'", RecyclerView.class);
    target.termsCheckboxText = Utils.findRequiredViewAsType(source, R.id.continue_checkbox_text, "field 'termsCheckboxText'", TextView.class);
    target.mainScrollView = Utils.findRequiredViewAsType(source, R.id.purchases_main_scrollview, "field 'mainScrollView'", ScrollView.class);
    target.continueButton = Utils.findRequiredViewAsType(source, R.id.purchase_continue, "field 'continueButton'", CheckableTextView.class);
    target.termsCheckbox = Utils.findRequiredViewAsType(source, R.id.continue_checkbox, "field 'termsCheckbox'", CheckBox.class);
    // The close, privacy and terms views are only click targets, not activity fields, so the only
    // references to them are kept in this binding.
    view = Utils.findRequiredView(source, R.id.proversion_close, "method 'onCloseClick'");
    viewClose = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCloseClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.proversion_popup_bottom_privacy, "method 'onPrivacyClick'");
    viewPrivacy = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onPrivacyClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.proversion_popup_bottom_terms, "method 'onTermsClick'");
    viewTerms = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onTermsClick();
      }
    });
    // Each purchase option is a list of several views, so the activity can treat a tap or state
    // change on any part of the block as one option. findRequiredView has already thrown for any
    // missing id, so the null filtering leaves every view in place.
    target.buyYearButton = Utils.listFilteringNull(Utils.findRequiredView(source, R.id.center_block, "field 'buyYearButton'"), Utils.findRequiredView(source, R.id.center_block_title, "field 'buyYearButton'"), Utils.findRequiredView(source, R.id.center_block_selected, "field 'buyYearButton'"), Utils.findRequiredView(source, R.id.purchase_checkbox_2, "field 'buyYearButton'"));
    // bottom_block_price is also bound to monthPrice, and top_block_price to holidayPrice below,
    // so one view can be a text field and a group member at once.
    target.buyMonthButton = Utils.listFilteringNull(Utils.findRequiredView(source, R.id.bottom_block, "field 'buyMonthButton'"), Utils.findRequiredView(source, R.id.bottom_block_price, "field 'buyMonthButton'"), Utils.findRequiredView(source, R.id.bottom_block_subtitle, "field 'buyMonthButton'"), Utils.findRequiredView(source, R.id.bottom_block_selected, "field 'buyMonthButton'"), Utils.findRequiredView(source, R.id.purchase_checkbox_3, "field 'buyMonthButton'"));
    target.buyProButton = Utils.listFilteringNull(Utils.findRequiredView(source, R.id.top_block, "field 'buyProButton'"), Utils.findRequiredView(source, R.id.top_block_price, "field 'buyProButton'"), Utils.findRequiredView(source, R.id.top_block_title, "field 'buyProButton'"), Utils.findRequiredView(source, R.id.top_block_subtitle, "field 'buyProButton'"), Utils.findRequiredView(source, R.id.top_block_selected, "field 'buyProButton'"), Utils.findRequiredView(source, R.id.purchase_checkbox_1, "field 'buyProButton'"), Utils.findRequiredView(source, R.id.purchase_special_offer, "field 'buyProButton'"), Utils.findRequiredView(source, R.id.purchase_discount2, "field 'buyProButton'"), Utils.findRequiredView(source, R.id.purchases_gift, "field 'buyProButton'"));
  }

  @Override
  public void unbind() {
    BuyProVersionActivity target = this.target;
    // A second unbind call throws here instead of dereferencing views that are already nulled.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the activity's fields drops its references to the view tree.
    target.subtitle = null;
    target.monthPrice = null;
    target.holidayPrice = null;
    target.annualPrice2 = null;
    target.uptitle = null;
    target.title = null;
    target.purchaseAlreadyButton = null;
    target.featureRecycle = null;
    target.termsCheckboxText = null;
    target.mainScrollView = null;
    target.continueButton = null;
    target.termsCheckbox = null;
    target.buyYearButton = null;
    target.buyMonthButton = null;
    target.buyProButton = null;

    // Each anonymous listener captures the activity as target, so the listeners are removed before
    // the references are dropped; if they stayed, the views would keep the activity reachable.
    viewPurchaseAlready.setOnClickListener(null);
    viewPurchaseAlready = null;
    viewClose.setOnClickListener(null);
    viewClose = null;
    viewPrivacy.setOnClickListener(null);
    viewPrivacy = null;
    viewTerms.setOnClickListener(null);
    viewTerms = null;

    // The superclass clearing runs last, after this class's own fields.
    super.unbind();
  }
}
