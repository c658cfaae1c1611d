/*
 * Connects ViewPhotoActivity to its layout. The constructor looks up the dropdown container and
 * the gallery pager and stores them in the activity's fields. It also wires the delete, share and
 * settings buttons to the matching activity methods. unbind reverses this: it detaches the
 * listeners, nulls the fields, then lets the base binding clean up.
 */
package tech.valnodor.huawei.pictureedit;

import android.view.View;

import androidx.annotation.UiThread;
import androidx.viewpager.widget.ViewPager;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import tech.valnodor.huawei.R;
import tech.valnodor.huawei.application.BaseActivity_ViewBinding;

public class ViewPhotoActivity_ViewBinding extends BaseActivity_ViewBinding {
    /**
     * Non-null from construction until unbind. The null check in unbind relies on that.
     */
    private ViewPhotoActivity target;

    /**
     * The clicked views are kept only so that unbind can remove their listeners.
     */
    private View photoDeleteView;
    private View photoShareView;
    private View settingsButtonView;

    @UiThread
    public ViewPhotoActivity_ViewBinding(final ViewPhotoActivity activity) {
        // Binds against the window's decor view, so the ids are searched across the whole activity
        // layout.
        this(activity, activity.getWindow().getDecorView());
    }

    @Override
    public void unbind() {
        final ViewPhotoActivity target = this.target;
        // A second unbind throws instead of silently doing nothing.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.dropdownContrainer = null;
        target.galleryRecycler = null;

        photoDeleteView.setOnClickListener(null);
        photoDeleteView = null;
        photoShareView.setOnClickListener(null);
        photoShareView = null;
        settingsButtonView.setOnClickListener(null);
        settingsButtonView = null;

        // The base binding is released last, after this class has cleared its own fields and
        // listeners.
        super.unbind();
    }

    @UiThread
    public ViewPhotoActivity_ViewBinding(final ViewPhotoActivity activity,
            final View view) {
        super(activity, view);

        this.target = activity;

        // Each required lookup throws if the id is missing from the layout. The quoted text names
        // the field or method in that error message.
        activity.dropdownContrainer = Utils.findRequiredView(view,
                R.id.settings_dropdown, "field 'dropdownContrainer'");
        activity.galleryRecycler = Utils.findRequiredViewAsType(view,
                R.id.gallery_recycler, "field 'galleryRecycler'",
                ViewPager.class);

        photoDeleteView = Utils
                .findRequiredView(view, R.id.photo_delete, "method 'onDeleteClick'");
        // Clicks arriving in quick succession are dropped, so one tap deletes only once.
        photoDeleteView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(final View clickedView) {
                activity.onDeleteClick();
            }
        });
        photoShareView = Utils
                .findRequiredView(view, R.id.photo_share, "method 'onShareClick'");
        photoShareView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(final View clickedView) {
                activity.onShareClick();
            }
        });
        settingsButtonView = Utils.findRequiredView(view, R.id.settings_button,
                "method 'onSettingsClick'");
        settingsButtonView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(final View clickedView) {
                activity.onSettingsClick();
            }
        });
    }
}
