/*
 * Shows the photos in a folder as swipeable pages, with a dropdown for sharing or deleting the
 * current photo. onCreate reads the folder from the "photofolder" preference and builds the pager
 * from ProfileFragment's sorted file list. It then opens on the file named in the intent extra.
 * The isOpen flag tracks the dropdown: the settings button toggles it, while back presses, taps on
 * the pager and a share all close it first. Deletion goes through DeletePermissionHelper, which
 * also receives the permission results, before reaching the @NeedsPermission delete method.
 */
package tech.valnodor.huawei.pictureedit;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.OnClick;

import java.io.File;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.RuntimePermissions;

import tech.valnodor.huawei.R;
import tech.valnodor.huawei.application.BaseActivity;
import tech.valnodor.huawei.application.EnvironmentStatics;
import tech.valnodor.huawei.profile.ProfileFragment;

@RuntimePermissions
public class ViewPhotoActivity extends BaseActivity {
    /**
     * Key for the name of the file to open on; it is compared with File.getName, not with a full
     * path.
     */
    public final static String EXTRA_FILENAME = "extra_filepath";
    public final static String TYPE = "image/*";

    @BindView(R.id.gallery_recycler)
    ViewPager galleryRecycler;

    @BindView(R.id.settings_dropdown)
    View dropdownContrainer;

    GalleryPagerAdapter adapter;

    /**
     * True from the start of the fade-in until closeDropDown runs; it guards both open and close
     * against repeating.
     */
    boolean isOpen = false;

    /**
     * Static so any BaseActivity can share a file; it also records a "share_photo" event first.
     */
    public static void shareFile(BaseActivity activity, File file) {

        activity.sendEvent("share_photo");
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType(TYPE);
        // FileProvider needs the authority declared for its provider. The file must sit under a
        // path that provider exposes, or getUriForFile throws.
        shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, "tech.valnodor.huawei.provider", file));
        Resources res = activity.getResources();
        shareIntent.putExtra(Intent.EXTRA_TEXT, res.getString(R.string.share__made__with));
        // The chooser lets the user pick the target app each time.
        activity.startActivity(Intent.createChooser(shareIntent, "Share to..."));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        layoutId = R.layout.activity_viewphoto;
        super.onCreate(savedInstanceState);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        String fileName = getIntent().getStringExtra(EXTRA_FILENAME);
        // Falls back to the default folder when the preference has never been set.
        String defaultPath = sharedPrefs.getString("photofolder", EnvironmentStatics.DEFAULT_PHOTOFOLDER);
        File pictureDir = new File(defaultPath);
        // mkdir creates only the last directory, so the folder's parent must already exist.
        if (!pictureDir.exists()) pictureDir.mkdir();
        File[] files = ProfileFragment.getSortedFiles(pictureDir);
        adapter = new GalleryPagerAdapter(getSupportFragmentManager(), files);
        galleryRecycler.setAdapter(adapter);

        // The list can be null, so the lookup is skipped. With no match the pager stays on its
        // first page.
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].getName().equals(fileName)) {
                    galleryRecycler.setCurrentItem(i);
                    break;
                }
            }
        }
        // Tapping the pager dismisses an open dropdown; closeDropDown does nothing when it is
        // already closed.
        galleryRecycler.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeDropDown();
            }
        });


    }

    @Override
    public void onBackPressed() {
        // Back first closes the dropdown and only leaves the screen on the next press.
        if (isOpen) {
            closeDropDown();
        } else {
            super.onBackPressed();
        }


    }


    @OnClick(R.id.delete_button)
    public void onDeleteClick() {
        // The permission check and request go through the helper, which calls delete once storage
        // access is allowed.
        DeletePermissionHelper.deleteWithPermission(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the results so the helper can run delete or handle a refusal.
        DeletePermissionHelper.onPermissionResult(this, requestCode, grantResults);
    }

    @NeedsPermission({Manifest.permission.WRITE_EXTERNAL_STORAGE})
    public void delete() {
        // The path is resolved from the page shown now, so whichever photo is visible is the one
        // removed.
        File file = new File(adapter.getCurrentFilepath(galleryRecycler.getCurrentItem()));
        if (!file.exists()) {
            Toast.makeText(this, "failed to delete file", Toast.LENGTH_SHORT).show();
            return;
        }
        boolean success = file.delete();
        if (success) {
            // On success the screen closes rather than refreshing the pager, which still lists the
            // deleted file.
            finish();
        } else {
            Toast.makeText(this, "failed to delete file", Toast.LENGTH_SHORT).show();
        }
    }

    @OnClick(R.id.settings_button)
    public void onSettingsClick() {
        if (isOpen) {
            closeDropDown();
        } else {
            openDropDown();
        }
    }

    @OnClick(R.id.share_button)
    public void onShareClick() {
        // Shares the photo on the current page, then closes the dropdown.
        File file = new File(adapter.getCurrentFilepath(galleryRecycler.getCurrentItem()));
        shareFile(this, file);
        closeDropDown();
    }

    public void openDropDown() {
        if (!isOpen) {
            // Clears any running fade so that a fade-out in progress does not hide the view after
            // it opens.
            dropdownContrainer.clearAnimation();
            Animation fadeInAnimation = AnimationUtils.loadAnimation(this,
                    R.anim.lastphotoland_fadein);
            dropdownContrainer.setAnimation(fadeInAnimation);
            dropdownContrainer.setVisibility(View.VISIBLE);
            fadeInAnimation.start();
            isOpen = true;
        }
    }

    public void closeDropDown() {
        if (isOpen) {
            // Cleared before the animation, so a second tap during the fade-out does not start it
            // again.
            isOpen = false;
            dropdownContrainer.clearAnimation();
            Animation fadeOutAnimation = AnimationUtils.loadAnimation(this,
                    R.anim.lastphotoland_fadeout);
            fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Hidden only when the fade ends, so the dropdown stays visible while it fades
                    // out.
                    dropdownContrainer.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            dropdownContrainer.setAnimation(fadeOutAnimation);
            fadeOutAnimation.start();
        }
    }

}
