/*
 * Fills ViewPhotoPage's photo view and video player from whichever layout the page inflated, and
 * clears them again in unbind.
 */
package tech.valnodor.huawei.pictureedit;

import android.view.View;

import androidx.annotation.UiThread;

import butterknife.internal.Utils;

import com.facebook.drawee.view.SimpleDraweeView;

import tech.valnodor.huawei.R;
import tech.valnodor.huawei.application.BaseFragment_ViewBinding;
import tech.valnodor.huawei.pictureedit.videoplayer.EasyVideoPlayer;

/**
 * Binds the photo view and the video player of ViewPhotoPage.
 */
public class ViewPhotoPage_ViewBinding extends BaseFragment_ViewBinding {
    private ViewPhotoPage target;

    @UiThread
    public ViewPhotoPage_ViewBinding(final ViewPhotoPage target, final View source) {
        super(target, source);

        this.target = target;

        // Optional lookups return null instead of throwing. The same binding therefore serves both
        // the photo and the video layout, each of which has only one of these ids.
        target.photoView = Utils.findOptionalViewAsType(source, R.id.photo_image,
                "field 'photoView'", SimpleDraweeView.class);
        target.player = Utils.findOptionalViewAsType(source, R.id.player,
                "field 'player'", EasyVideoPlayer.class);
    }

    @Override
    public void unbind() {
        final ViewPhotoPage target = this.target;
        // Unbinding twice throws, since target is nulled on the first call.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.photoView = null;
        target.player = null;

        super.unbind();
    }
}
