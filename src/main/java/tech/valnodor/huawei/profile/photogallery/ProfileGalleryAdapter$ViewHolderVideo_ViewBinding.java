/*
 * Extends the photo holder binding for video rows. The parent constructor fills the image,
 * selection mark and sync icon first. This one then adds the duration text, the thumbnail and its
 * own sync icon field, all three from ids that must exist in the layout. unbind clears these three
 * before letting the parent clear its own.
 */
package tech.valnodor.huawei.profile.photogallery;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.internal.Utils;

import tech.valnodor.huawei.R;

public class ProfileGalleryAdapter$ViewHolderVideo_ViewBinding extends ProfileGalleryAdapter$ViewHolderPhoto_ViewBinding {
    private ProfileGalleryAdapter.ViewHolderVideo target;

    @UiThread
    public ProfileGalleryAdapter$ViewHolderVideo_ViewBinding(ProfileGalleryAdapter.ViewHolderVideo target, View source) {
        super(target, source);

        // The target is kept again under the video type so unbind can reach the extra fields.
        this.target = target;

        target.time = Utils.findRequiredViewAsType(source, R.id.text_time, "field 'time'", TextView.class);
        target.thumbnail = Utils.findRequiredViewAsType(source, R.id.image_thumb, "field 'thumbnail'", ImageView.class);
        target.syncIcon = Utils.findRequiredViewAsType(source, R.id.sync, "field 'syncIcon'", ImageView.class);
    }

    @Override
    public void unbind() {
        ProfileGalleryAdapter.ViewHolderVideo target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.time = null;
        target.thumbnail = null;
        target.syncIcon = null;

        super.unbind();
    }
}
