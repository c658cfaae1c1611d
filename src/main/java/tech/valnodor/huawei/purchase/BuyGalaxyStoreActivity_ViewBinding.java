/*
 * Binds the purchase terms TextView of BuyGalaxyStoreActivity on top of the bindings set up by the
 * parent BuyProVersionActivity binding, and releases it again on unbind.
 */
package tech.valnodor.huawei.purchase;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.internal.Utils;

import tech.valnodor.huawei.R;

public class BuyGalaxyStoreActivity_ViewBinding extends BuyProVersionActivity_ViewBinding {
  private BuyGalaxyStoreActivity target;

  @UiThread
  public BuyGalaxyStoreActivity_ViewBinding(BuyGalaxyStoreActivity target) {
    // An activity has no separate root view, so its window's decor view serves as the root for the
    // view lookups.
    this(target, target.getWindow().getDecorView());
  }

  @Override
  public void unbind() {
    BuyGalaxyStoreActivity target = this.target;
    // Because target is set to null on the first call, a second unbind throws; the subclass field
    // is cleared before super.unbind() clears the parent's bindings.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.terms = null;

    super.unbind();
  }

  @UiThread
  public BuyGalaxyStoreActivity_ViewBinding(BuyGalaxyStoreActivity target, View source) {
    super(target, source);
    this.target = target;

    target.terms = Utils.findRequiredViewAsType(source, R.id.purchase_terms, "field 'terms'", TextView.class);
  }
}
