/*
 * Wires SchoolFragment's view fields and its banner click to views found by id in the inflated
 * layout, and clears them again on unbind. The constructor runs the base binding first, then looks
 * up each required view. The banner button also gets a listener that calls onBuyProVersionClick.
 * unbind clears these fields and the listener before letting the base class unbind.
 */
package tech.valnodor.huawei.school;

import android.view.View;
import android.widget.EditText;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import tech.valnodor.huawei.R;
import tech.valnodor.huawei.application.BaseFragment_ViewBinding;

public class SchoolFragment_ViewBinding extends BaseFragment_ViewBinding {
  private SchoolFragment target;

  /**
   * Kept so that unbind can detach the click listener from the banner button.
   */
  private View view7f09020e;

  @UiThread
  public SchoolFragment_ViewBinding(final SchoolFragment fragment, View source) {
    super(fragment, source);

    this.target = fragment;

    fragment.pager = Utils.findRequiredViewAsType(source, R.id.school_pager, "field 'pager'", ViewPager.class);
    fragment.feedHeader = Utils.findRequiredViewAsType(source, R.id.school_pager_header, "field 'feedHeader'", RecyclerView.class);
    fragment.searchEditText = Utils.findRequiredViewAsType(source, R.id.school_search_edittext, "field 'searchEditText'", EditText.class);
    fragment.parallax = Utils.findRequiredView(source, R.id.parallax_container, "field 'parallax'");
    view7f09020e = Utils.findRequiredView(source, R.id.main_banner_button, "method 'onBuyProVersionClick'");
    // DebouncingOnClickListener drops a click that arrives right after another, so a quick double
    // tap calls onBuyProVersionClick once.
    view7f09020e.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        fragment.onBuyProVersionClick();
      }
    });
    // The banner list includes the button as well, so showing or hiding the banner also shows or
    // hides the button.
    fragment.mainBanner = Utils.listFilteringNull(
        Utils.findRequiredView(source, R.id.main_banner_button, "field 'mainBanner'"),
        Utils.findRequiredView(source, R.id.main_banner_image, "field 'mainBanner'"),
        Utils.findRequiredView(source, R.id.main_banner_text, "field 'mainBanner'"));
  }

  @Override
  public void unbind() {
    SchoolFragment target = this.target;
    // A second unbind throws, because target is cleared on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.pager = null;
    target.feedHeader = null;
    target.searchEditText = null;
    target.parallax = null;
    target.mainBanner = null;

    view7f09020e.setOnClickListener(null);
    view7f09020e = null;

    super.unbind();
  }
}
