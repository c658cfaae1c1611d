/*
 * Connects PhotoGalleryActivity to its layout by looking up the selection group and title by id
 * and storing them in the activity's fields. It also routes the delete and close buttons to
 * onDeleteSelectedClick and onCancelSelectClick. unbind reverses all of this, clearing the fields
 * and listeners, then hands off to the base binding.
 */
package tech.valnodor.huawei.profile.photogallery;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.constraintlayout.widget.Group;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import tech.valnodor.huawei.R;
import tech.valnodor.huawei.application.BaseActivity_ViewBinding;

public class PhotoGalleryActivity_ViewBinding extends BaseActivity_ViewBinding {
    private PhotoGalleryActivity target;

    private View deleteView;
    private View closeView;

    @UiThread
    public PhotoGalleryActivity_ViewBinding(PhotoGalleryActivity activity) {
        // Uses the window's decor view as the root, so every id is searched in the whole activity
        // layout.
        this(activity, activity.getWindow().getDecorView());
    }

    @UiThread
    public PhotoGalleryActivity_ViewBinding(final PhotoGalleryActivity activity, View source) {
        super(activity, source);

        this.target = activity;

        activity.selectGroup = Utils.findRequiredViewAsType(source, R.id.header_select_group, "field 'selectGroup'", Group.class);
        activity.selectingHeader = Utils.findRequiredViewAsType(source, R.id.header_select_title, "field 'selectingHeader'", TextView.class);

        deleteView = Utils.findRequiredView(source, R.id.header_select_delete, "method 'onDeleteSelectedClick'");
        // ButterKnife's debouncing listener ignores further clicks until its posted reset has run
        // on the main thread, so a quick double tap fires the handler once.
        deleteView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                activity.onDeleteSelectedClick();
            }
        });

        closeView = Utils.findRequiredView(source, R.id.header_select_close, "method 'onCancelSelectClick'");
        closeView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                activity.onCancelSelectClick();
            }
        });
    }

    @Override
    public void unbind() {
        PhotoGalleryActivity target = this.target;
        // A second unbind throws, because the first one already set target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.selectGroup = null;
        target.selectingHeader = null;

        // Listeners are removed so the buttons no longer hold the activity after unbinding.
        deleteView.setOnClickListener(null);
        deleteView = null;
        closeView.setOnClickListener(null);
        closeView = null;

        super.unbind();
    }
}
