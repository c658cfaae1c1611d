/*
 * ButterKnife binding for SelectPhotoFragment. The constructor runs the base binding, then sets
 * galleryRecycler from feed_recycler. unbind sets it to null and then calls the base unbind.
 */
package tech.valnodor.huawei.selectgallery.photo;

import android.view.View;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.Utils;

import tech.valnodor.huawei.R;
import tech.valnodor.huawei.application.BaseFragment_ViewBinding;

public class SelectPhotoFragment_ViewBinding extends BaseFragment_ViewBinding {
    private SelectPhotoFragment target;

    @UiThread
    public SelectPhotoFragment_ViewBinding(SelectPhotoFragment target, View source) {
        super(target, source);

        this.target = target;

        // Throws if the layout has no feed_recycler view or that view is not a RecyclerView.
        target.galleryRecycler = Utils.findRequiredViewAsType(source, R.id.feed_recycler, "field 'galleryRecycler'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        SelectPhotoFragment target = this.target;
        // Calling unbind twice throws, because target is set to null on the first call.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            this.target = null;

            target.galleryRecycler = null;

            super.unbind();
        }
    }
}
