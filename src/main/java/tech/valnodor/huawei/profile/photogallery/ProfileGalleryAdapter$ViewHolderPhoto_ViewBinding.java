/*
 * Binds a gallery photo holder's image, selection mark and sync icon by id into its public fields,
 * and clears them again on unbind. Each lookup is required, so a layout missing one of these ids
 * fails at bind time with an exception naming the field.
 */
package tech.valnodor.huawei.profile.photogallery;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.facebook.drawee.view.SimpleDraweeView;

import tech.valnodor.huawei.R;

public class ProfileGalleryAdapter$ViewHolderPhoto_ViewBinding implements Unbinder {
    private ProfileGalleryAdapter.ViewHolderPhoto target;

    @UiThread
    public ProfileGalleryAdapter$ViewHolderPhoto_ViewBinding(ProfileGalleryAdapter.ViewHolderPhoto target, View source) {
        this.target = target;

        target.mImageView = Utils.findRequiredViewAsType(source, R.id.image, "field 'mImageView'", SimpleDraweeView.class);
        target.selectIcon = Utils.findRequiredView(source, R.id.delete_button, "field 'selectIcon'");
        target.syncIcon = Utils.findRequiredViewAsType(source, R.id.sync, "field 'syncIcon'", ImageView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        ProfileGalleryAdapter.ViewHolderPhoto target = this.target;
        // Unbinding twice throws, because the first call already dropped the target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mImageView = null;
        target.selectIcon = null;
        target.syncIcon = null;
    }
}
