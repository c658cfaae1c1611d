/*
 * Binds the fragment's feed list, empty-state container and empty-state text by view id on
 * construction, after the superclass binds its own views. unbind clears those three fields before
 * delegating to the superclass. findRequiredView fails with the quoted field name when an id is
 * missing from the layout.
 */
package tech.valnodor.huawei.profile;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.Utils;

import tech.valnodor.huawei.R;
import tech.valnodor.huawei.application.BaseFragment_ViewBinding;

public class ProfileMyProjectsFragment_ViewBinding extends BaseFragment_ViewBinding {

  private ProfileMyProjectsFragment target;

  @UiThread
  public ProfileMyProjectsFragment_ViewBinding(ProfileMyProjectsFragment target, View source) {
    super(target, source);

    this.target = target;

    target.feedRecycler = Utils.findRequiredViewAsType(source, R.id.feed_recycler, "field 'feedRecycler'", RecyclerView.class);
    target.noContent = Utils.findRequiredView(source, R.id.no_content_container, "field 'noContent'");
    target.noContentText = Utils.findRequiredViewAsType(source, R.id.no_content_text, "field 'noContentText'", TextView.class);
  }

  @Override
  public void unbind() {
    ProfileMyProjectsFragment target = this.target;
    // A second unbind throws because target is nulled on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    this.target = null;

    target.feedRecycler = null;
    target.noContent = null;
    target.noContentText = null;

    super.unbind();
  }
}
