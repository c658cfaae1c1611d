/*
 * ButterKnife binding for CameraFragment. The constructor runs the base binding first, then binds
 * cameraView. unbind clears cameraView before handing off to the base unbind.
 */
package tech.valnodor.huawei.selectgallery.camera;

import android.view.View;

import androidx.annotation.UiThread;

import butterknife.internal.Utils;

import org.opencv.android.JavaCameraView;

import tech.valnodor.huawei.R;
import tech.valnodor.huawei.application.BaseFragment_ViewBinding;

public class CameraFragment_ViewBinding extends BaseFragment_ViewBinding {
    private CameraFragment target;

    @UiThread
    public CameraFragment_ViewBinding(CameraFragment target, View source) {
        super(target, source);

        this.target = target;

        // Throws if the layout has no gl_surface_view or that view is not a JavaCameraView. The
        // quoted field name appears in the error message.
        target.cameraView = Utils.findRequiredViewAsType(source, R.id.gl_surface_view, "field 'cameraView'", JavaCameraView.class);
    }

    @Override
    public void unbind() {
        CameraFragment target = this.target;
        // A second unbind throws, because the first unbind set target to null.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            this.target = null;

            target.cameraView = null;

            super.unbind();
        }
    }
}
