/*
 * Binds BuyAppGalleryStoreActivity's bottom_block view to buyLifetimeBlock, on top of the
 * BuyProVersionActivity bindings, and undoes that binding. The one-argument constructor binds
 * against the window's decor view. unbind clears the field, throws if it is called twice, then
 * defers to the parent binding.
 */
package tech.valnodor.huawei.purchase;

import android.view.View;

import androidx.annotation.UiThread;

import butterknife.internal.Utils;

import tech.valnodor.huawei.R;

public class BuyAppGalleryStoreActivity_ViewBinding extends BuyProVersionActivity_ViewBinding {
	private BuyAppGalleryStoreActivity target;

	@UiThread
	public BuyAppGalleryStoreActivity_ViewBinding(BuyAppGalleryStoreActivity target) {
		this(target, target.getWindow().getDecorView());
	}

	@UiThread
	public BuyAppGalleryStoreActivity_ViewBinding(BuyAppGalleryStoreActivity target, View source) {
		super(target, source);

		this.target = target;

		target.buyLifetimeBlock = Utils.findRequiredView(source, R.id.bottom_block, "field 'buyLifetimeBlock'");
	}

	@Override
	public void unbind() {
		BuyAppGalleryStoreActivity target = this.target;
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.buyLifetimeBlock = null;

		super.unbind();
	}
}
