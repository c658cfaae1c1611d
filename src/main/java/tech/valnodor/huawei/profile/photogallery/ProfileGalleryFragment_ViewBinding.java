/*
 * Wires ProfileGalleryFragment's three view fields to views in its layout and clears them again.
 * The constructor looks each one up by id and type and fails when the id is missing or the view
 * has another type. unbind nulls the fields, refuses a second call, then lets the BaseFragment
 * binding clear its own.
 */
package tech.valnodor.huawei.profile.photogallery;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.Utils;

import tech.valnodor.huawei.R;
import tech.valnodor.huawei.application.BaseFragment_ViewBinding;

public class ProfileGalleryFragment_ViewBinding extends BaseFragment_ViewBinding {
	private ProfileGalleryFragment target;

	@UiThread
	public ProfileGalleryFragment_ViewBinding(ProfileGalleryFragment target, View source) {
		super(target, source);

		this.target = target;

		target.galleryRecycler = Utils.findRequiredViewAsType(source, R.id.feed_recycler, "field 'galleryRecycler'", RecyclerView.class);
		target.noContent = Utils.findRequiredView(source, R.id.no_content_container, "field 'noContent'");
		target.noContentText = Utils.findRequiredViewAsType(source, R.id.no_content_text, "field 'noContentText'", TextView.class);
	}

	@Override
	public void unbind() {
		ProfileGalleryFragment target = this.target;
		// A null target marks the binding as already spent.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.galleryRecycler = null;
		target.noContent = null;
		target.noContentText = null;

		super.unbind();
	}
}
