/*
 * A profile screen with three parts: a user banner, two pages (gallery and projects) in a
 * ViewPager with a horizontal tab header, and promotion banners. onCreateView restores
 * currentPosition and binds the views. It links header taps and page changes in both directions
 * and installs the pager adapter through ProfileFragmentPermissions. If a stored
 * "extra_auth_token" exists, it fetches the current user and applies the result with updateUser;
 * lightLogout switches the banner back to the signed-out layout. Each Rx request, including the
 * picture upload chain started in onActivityResult, is added to currentObservables, and
 * onDestroyView unsubscribes them.
 */
package tech.valnodor.huawei.profile;

import android.Manifest.permission;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.facebook.FacebookSdk;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.login.LoginManager;

import icepick.Icepick;
import icepick.State;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import tech.valnodor.huawei.MainActivity;
import tech.valnodor.huawei.R;
import tech.valnodor.huawei.account.AccountActivity;
import tech.valnodor.huawei.application.BaseActivity;
import tech.valnodor.huawei.application.BaseFragment;
import tech.valnodor.huawei.database.table.ValnoDorDatabaseHelper;
import tech.valnodor.huawei.hints.PopupManager;
import tech.valnodor.huawei.profile.photogallery.ProfileGalleryFragment;
import tech.valnodor.huawei.purchase.BuyProVersionActivity;
import tech.valnodor.huawei.purchase.Products;
import tech.valnodor.huawei.server.response.auth.AuthResponse;
import tech.valnodor.huawei.server.service.ValnoDorApi;
import tech.valnodor.huawei.view.L;
import tech.valnodor.huawei.view.OnRecyclerItemClickListener;

@RuntimePermissions
public class ProfileFragment extends BaseFragment {

    /**
     * Request code passed by onUserPicClicked and matched in onActivityResult.
     */
    public static final int PICK_IMAGE = 723;
    @BindView(R.id.profile_pager)
    ViewPager pager;
    @BindViews({R.id.user_buypro, R.id.user_button, R.id.user_image_container, R.id.user_underbutton,
            R.id.user_username,  R.id.banner_login_container,
            R.id.user_name, R.id.user_dots, R.id.auth_dropdown})
            List<View> loginBanner;
    @BindViews({R.id.main_banner_button, R.id.main_banner_image, R.id.main_banner_text})
    List<View> mainBanner;
    @BindViews({R.id.banner_try_text, R.id.banner_try_image, R.id.banner_try_container})
    List<View> tryBanner;
    @BindView(R.id.banner_try_image)
    SimpleDraweeView tryImage;
    @BindView(R.id.user_button)
    TextView userButton;
    @BindView(R.id.user_underbutton)
    TextView userUnderbutton;
    @BindView(R.id.user_username)
    TextView userUsername;
    @BindView(R.id.profile_pager_header)
    RecyclerView feedHeader;
    @BindView(R.id.user_name)
    TextView userName;
    @BindView(R.id.user_image)
    SimpleDraweeView userImage;
    @BindView(R.id.profile_sync_status_icon)
    ImageView profileSyncStatusIcon;
    @BindView(R.id.user_image_container)
    CardView userImageContainer;
    @BindView(R.id.auth_dropdown)
    RelativeLayout authDropdown;
    @BindView(R.id.user_buypro)
    View buyproButton;
    /**
     * Saved and restored through Icepick and updated on every page change. setAdapter uses it to
     * reopen the same page, and onBuyProVersionClick uses it to choose the banner source.
     */
    @State
    public int currentPosition = 0;
    @BindView(R.id.banner_login_container)
    View bannerLoginContainer;

    ProfileHeaderAdapter headerAdapter;
    /**
     * Its length sets the adapter's page count, so it must be filled before the pager adapter is
     * created.
     */
    String[] titles;
    /**
     * Set by loadTryBanner from the first free lesson row and used by onTryClick; it stays 0 until
     * loadTryBanner reaches that branch.
     */
    int bannerLessonId;
    ValnoDorApi valnoDorApi;
    /**
     * UserpicUploadSubscriber also adds to this list, so a follow-up request is cancelled together
     * with the upload.
     */
    ArrayList<Subscription> currentObservables = new ArrayList<>();
    Handler handler = new Handler();

    private ValnoDorDatabaseHelper mDbHelper;


    /**
     * Tracks the dropdown state so that openDropDown and closeDropDown each act only once per
     * change.
     */
    boolean isOpen = false;

    File userPicFile;

    public ProfileFragment() {
        // Required empty public constructor
    }

    /**
     * Returns a folder's entries newest first and drops subdirectories and every file whose
     * extension after the last dot is not exactly .mov, .avi, .png or .mp4 (matching is case
     * sensitive). Files with no dot at all are kept. A null listing gives an empty array. Example:
     * clip.mp4 (time 200), note.txt, shot.png (time 300) and a folder give [shot.png, clip.mp4].
     */
    public static File[] getSortedFiles(File f) {
        File[] files = f.listFiles();

        if (files != null && files.length > 0)
            Arrays.sort(files, new Comparator<File>() {
                public int compare(File f1, File f2) {
                    if (f1.lastModified() > f2.lastModified()) {
                        return -1;
                    } else if (f1.lastModified() < f2.lastModified()) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });

        if (files != null) {
            List<File> list = new ArrayList<>(Arrays.asList(files));
            List<File> videos = new ArrayList<>();
            for (File file : list) {
                if (file.isDirectory()) {
                    videos.add(file);
                    continue;
                }

                // lastIndexOf gives the last extension, so "a.final.mp4" yields ".mp4"; a name
                // such as ".png" yields the whole name.
                int e = file.getName().lastIndexOf(".");
                if (e != -1) {
                    String ext = file.getName().substring(e);
                    // only media files are kept
                    if (!ext.equals(".mov")
                            && !ext.equals(".avi")
                            && !ext.equals(".png")
                            && !ext.equals(".mp4")) {
                        videos.add(file);
                    }
                }
            }
            // Entries are collected first and removed after the loop, so the list is not changed
            // while it is being iterated.
            list.removeAll(videos);
            files = list.toArray(new File[list.size()]);
        } else {
            files = new File[0];
        }
        return files;
    }

    /**
     * Looks up the file-system path of a media URI by reading the DATA column of the first result
     * row.
     */
    private String getPath(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContext().getContentResolver().query(uri, projection, null, null, null);
        cursor.moveToFirst();
        String imagePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
        cursor.close();

        return imagePath;
    }

    /**
     * Clears isOpen at once, so a second call during the fade does nothing. The view becomes
     * INVISIBLE only when the fade-out ends, so it stays visible while fading.
     */
    public void closeDropDown() {

        if (isOpen) {
            isOpen = false;
            // Cancels a fade-in that may still be running before the fade-out starts.
            authDropdown.clearAnimation();
            final Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.
                    lastphotoland_fadeout);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    authDropdown.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            authDropdown.setAnimation(animation);
            animation.start();
        }
    }

    /**
     * Searches the child fragments created by SectionsPagerAdapter; returns null if that page has
     * not been created yet.
     */
    public ProfileGalleryFragment getGalleryFragment() {
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment f : fragments) {
                if (f instanceof ProfileGalleryFragment)
                    return (ProfileGalleryFragment) f;
            }
        }
        return null;
    }

    public ProfileMyProjectsFragment getProjectsFragment() {
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment f : fragments) {
                if (f instanceof ProfileMyProjectsFragment)
                    return (ProfileMyProjectsFragment) f;
            }
        }
        return null;
    }

    /**
     * Does everything lightLogout does and, only when Products reports unlocked, also logs out the
     * database. It then reloads the lists of whichever pages currently exist, passing false.
     */
    @OnClick(R.id.user_logout)
    public void hardLogout() {
        lightLogout();

        // This local helper hides the mDbHelper field.
        ValnoDorDatabaseHelper mDbHelper = new ValnoDorDatabaseHelper(getContext());
        if (Products.PRODUCTS.isUnlocked())
            mDbHelper.logout(getContext());

        ProfileMyProjectsFragment fr = getProjectsFragment();
        if (fr != null)
            fr.getProjectsList(false);
        ProfileGalleryFragment gr = getGalleryFragment();
        if (gr != null)
            gr.getPhotosList(false);
    }

    /**
     * Removes the stored token (putString with null deletes the key) and restores the signed-out
     * banner, undoing updateUser's layout. The banner becomes 220dp high, and the picture sits
     * 35dp from the top-left with its bottom constraint unset (-1). Example: at density 2.0 that
     * is 440px high with 70px margins.
     */
    public void lightLogout() {

        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("extra_auth_token", null).apply();


        userButton.setVisibility(View.VISIBLE);
        userUnderbutton.setVisibility(View.VISIBLE);
        userName.setText(R.string.auth_name);
        userUsername.setText(String.format("@%s", getString(R.string.auth_username)));
        userImage.setImageResource(R.drawable.account_empty_photo);

        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) bannerLoginContainer.getLayoutParams();
        float scale = getContext().getResources().getDisplayMetrics().density;
        layoutParams.height = (int) (220 * scale);
        bannerLoginContainer.setLayoutParams(layoutParams);

        ConstraintLayout.LayoutParams imageLayoutParams = (ConstraintLayout.LayoutParams) userImageContainer.getLayoutParams();
        int pd = (int) (35 * scale);
        imageLayoutParams.setMargins(pd, pd, 0, 0);
        imageLayoutParams.bottomToBottom = -1;
        userImageContainer.setLayoutParams(imageLayoutParams);

        closeDropDown();
        LoginManager.getInstance().logOut();

        ((MainActivity) getContext()).authorised = false;
    }

    /**
     * Uses the application context for the database helper and PopupManager. An empty image name
     * hides the try banner and shows the main banner instead; otherwise the try banner shows that
     * image.
     */
    public void loadTryBanner() {
        if (mDbHelper == null) mDbHelper = new ValnoDorDatabaseHelper(FacebookSdk.getApplicationContext());
        PopupManager mPopManager = new PopupManager(FacebookSdk.getApplicationContext());
        String firstProName = mPopManager.getFirstFreeImage();
        if (!firstProName.equals("")) {
            Uri uri = Uri.parse(firstProName);
            // The image is the first free lesson's, so a tap opens that lesson.
            Cursor lessons = mDbHelper.getFreeLessonsList();
            lessons.moveToFirst();
            bannerLessonId = lessons.getInt(lessons.getColumnIndex("_id"));
            lessons.close();

            // Passing the old controller lets Fresco reuse it instead of building a new one.
            tryImage.setController(Fresco.newDraweeControllerBuilder()
                    .setTapToRetryEnabled(true)
                    .setUri(uri)
                    .setOldController(tryImage.getController())
                    .build());
            tryImage.setHierarchy(new GenericDraweeHierarchyBuilder(getContext().getResources())
                    .setActualImageScaleType(ScalingUtils.ScaleType.CENTER_INSIDE)
                    .setFailureImage(R.drawable.ic_action_broken_image, ScalingUtils.ScaleType.CENTER_INSIDE)
                    .setRetryImage(R.drawable.ic_action_refresh, ScalingUtils.ScaleType.CENTER_INSIDE).build());
        } else {
            for (View v : tryBanner) {
                v.setVisibility(View.GONE);
            }
            for (View v : mainBanner) {
                v.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Handles only PICK_IMAGE results that carry data, and only while a token is stored. It reads
     * the whole picked stream into memory, uploads it on a new thread and delivers the result on
     * the main thread. On success UserpicUploadSubscriber continues the chain; failures are only
     * logged. The stream is closed in finally on every path.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_IMAGE) {
            if (data == null)
                return;
            SharedPreferences prefs;
            String authToken;
            prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            authToken = prefs.getString("extra_auth_token", null);

            if (authToken != null) {
                valnoDorApi.addToken(authToken);
                Uri uri = data.getData();

                InputStream in = null;

                try {
                    in = getContext().getContentResolver().openInputStream(uri);
                    if (in != null) {
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                        byte[] chunk = new byte[8192];
                        int n;
                        // Copies in 8192-byte chunks; a 20000-byte image reads 8192, 8192 and 3616
                        // bytes, and the next read returns -1.
                        while ((n = in.read(chunk)) != -1) {
                            buffer.write(chunk, 0, n);
                        }
                        byte[] bytes = buffer.toByteArray();
                        final String finalAuthToken = authToken;
                        Subscription subscription = valnoDorApi.uploadUserPic(authToken, bytes).subscribeOn(Schedulers.newThread())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new UserpicUploadSubscriber(this, uri, finalAuthToken), new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {
                                        Log.e("syncProj", "upload userpic" + " " + throwable.getMessage());
                                    }
                                });
                        // Kept so that onDestroyView can cancel an upload still in progress.
                        currentObservables.add(subscription);

                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ignored) {
                        }
                    }
                }

            }
        }

    }

    @OnClick(R.id.main_banner_button)
    public void onBannerClicked() {
        closeDropDown();
    }

    @OnClick({R.id.buy_banner_button, R.id.user_buypro})
    public void onBuyProVersionClick() {
        // Page 0 (gallery) passes FROM_BANNER_GALLERY and any other page passes
        // FROM_BANNER_PROJECTS.
        if (currentPosition == 0) {
            BuyProVersionActivity.startActivityRandomFile(getActivity(), BuyProVersionActivity.FROM_BANNER_GALLERY);
        } else {
            BuyProVersionActivity.startActivityRandomFile(getActivity(), BuyProVersionActivity.FROM_BANNER_PROJECTS);
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Filled first because getCount reads it once setAdapter installs the adapter below.
        titles = new String[]{getResources().getString(R.string.header_gallery),
                getResources().getString(R.string.header_my_projects)};
        // Restored before the adapter is set, so setAdapter opens the saved page.
        Icepick.restoreInstanceState(this, savedInstanceState);

        View v;
        v = inflater.inflate(R.layout.profile_fragment, null);
        ButterKnife.bind(this, v);

        // initFeedHeader
        feedHeader.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        // A header tap only moves the pager; the page listener below then updates currentPosition
        // and the header selection.
        headerAdapter = new ProfileHeaderAdapter(titles, new OnRecyclerItemClickListener() {
            @Override
            public void onClick(int position) {
                pager.setCurrentItem(position);
            }
        });
        feedHeader.setAdapter(headerAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                currentPosition = position;
                headerAdapter.setSelected(position);
                // Page 0 ends the projects screen log and starts the gallery one; any other page
                // does the reverse.
                if (position == 0) {
                    ((BaseActivity) getActivity()).logScreenEnd("projects_list");
                    ((BaseActivity) getActivity()).sendScreenEvent("gallery_list");
                } else {
                    ((BaseActivity) getActivity()).logScreenEnd("gallery_list");
                    ((BaseActivity) getActivity()).sendScreenEvent("projects_list");
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // setAdapter is marked @NeedsPermission for storage and camera, so it is called through
        // ProfileFragmentPermissions; permission results return through
        // onRequestPermissionsResult.
        ProfileFragmentPermissions.setAdapterWithPermission(ProfileFragment.this);
        // The main banner starts hidden; loadTryBanner shows it again when there is no free image.
        for (View desc : mainBanner) {
            desc.setVisibility(View.GONE);
        }
        // When locked, the try banner is loaded; when unlocked, both the try banner and the
        // buy-pro button are hidden.
        if (!Products.PRODUCTS.isUnlocked()) {
            loadTryBanner();
        } else {
            for (View desc : tryBanner) {
                desc.setVisibility(View.GONE);
            }
            buyproButton.setVisibility(View.GONE);
        }
        profileSyncStatusIcon.setVisibility(View.GONE);

        // The controller has no URI yet; the placeholder stays until updateUser or an upload sets
        // a picture.
        userImage.setController(Fresco.newDraweeControllerBuilder()
                .setTapToRetryEnabled(true)
                .setOldController(userImage.getController())
                .build());
        userImage.setHierarchy(new GenericDraweeHierarchyBuilder(getActivity().getResources())
                .setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP)
                .setFailureImage(R.drawable.account_empty_photo, ScalingUtils.ScaleType.CENTER_INSIDE)
                .build());

        userImage.setImageResource(R.drawable.account_empty_photo);

        // Must be set before onActivityResult and onUserPicClicked use it.
        valnoDorApi = ((MainActivity) getActivity()).valnoDorApi;

        SharedPreferences prefs;
        String authToken;
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        authToken = prefs.getString("extra_auth_token", null);
        // When signed in, fetches the current user and applies the response with updateUser on the
        // main thread; errors are only logged.
        if (authToken != null) {
            valnoDorApi.addToken(authToken);
            Subscription userSubscriber = valnoDorApi.getCurrentUser(authToken).subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<AuthResponse>() {
                        @Override
                        public void call(AuthResponse authResponse) {
                            updateUser(getActivity(), authResponse);
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            L.d("ValnoDorApi", "ERROR:" + throwable.getMessage());
                        }
                    });
            currentObservables.add(userSubscriber);
        }

        return v;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels every pending request started by this view so no callback touches unbound views.
        // After this the list is empty.
        for (Subscription s : currentObservables) {
            s.unsubscribe();
        }
        currentObservables.clear();
        currentObservables = new ArrayList<>();
    }

    @OnClick(R.id.user_dots)
    public void onDotsClicked() {

        // Toggles the dropdown based on isOpen.
        if (isOpen) {
            closeDropDown();
        } else {
            openDropDown();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result so the permission helper can run setAdapter or showDenied.
        ProfileFragmentPermissions.onAdapterPermissionResult(ProfileFragment.this, requestCode, grantResults);
    }

    /**
     * Opens the lesson stored by loadTryBanner.
     */
    @OnClick({R.id.banner_try_container, R.id.banner_try_image, R.id.banner_try_text})
    void onTryClick() {
        ((MainActivity) getContext()).goToLesson(bannerLessonId);
    }

    /**
     * When signed in, opens an image picker chooser whose EXTRA_OUTPUT points through the
     * FileProvider authority to userPicTmp.png in the cache; the choice comes back in
     * onActivityResult. When no token is stored, it opens the account screen.
     */
    @OnClick(R.id.user_image_container)
    public void onUserPicClicked() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        String authToken = prefs.getString("extra_auth_token", null);
        if (authToken != null) {
            valnoDorApi.addToken(authToken);

            Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            userPicFile = new File(FacebookSdk.getCacheDir().getPath() + "/userPicTmp.png");
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getContext(), "tech.valnodor.huawei.provider", userPicFile));
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE);
        } else {
            AccountActivity.startActivity(getActivity());
        }
    }

    /**
     * Makes the dropdown visible before starting the fade-in, unlike closeDropDown, which hides it
     * only after the fade ends.
     */
    public void openDropDown() {
        if (!isOpen) {
            authDropdown.clearAnimation();
            Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.lastphotoland_fadein);
            authDropdown.setAnimation(anim);
            authDropdown.setVisibility(View.VISIBLE);
            anim.start();
            isOpen = true;
        }
    }

    @OnClick({R.id.user_button})
    public void openSignUp() {
        AccountActivity.startActivity(getActivity());
    }

    /**
     * Recreates the pages and moves to the saved page.
     */
    @NeedsPermission({permission.WRITE_EXTERNAL_STORAGE, permission.CAMERA})
    public void setAdapter() {
        pager.setAdapter(new SectionsPagerAdapter(getChildFragmentManager()));
        pager.setCurrentItem(currentPosition);
    }

    @OnPermissionDenied(permission.WRITE_EXTERNAL_STORAGE)
    void showDenied() {
        Toast.makeText(getContext(), R.string.permission_storage_denied, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the success icon for any sync status other than -1 and the fail icon for -1. The icon
     * is hidden in onCreateView until this runs.
     */
    public void updateIconSync() {
        ValnoDorDatabaseHelper mDbHelper = new ValnoDorDatabaseHelper(getContext());
        if (mDbHelper.getSyncStatus() != -1) {
            profileSyncStatusIcon.setVisibility(View.VISIBLE);
            profileSyncStatusIcon.setImageResource(R.drawable.accounts_sync_success);
        } else {
            profileSyncStatusIcon.setVisibility(View.VISIBLE);
            profileSyncStatusIcon.setImageResource(R.drawable.accounts_sync_fail);
        }
    }

    /**
     * Switches the banner to the signed-in layout and hides the sign-up texts. An empty picture
     * URL shows the placeholder. The banner becomes 150dp high, and the picture container loses
     * its margins and is anchored to the banner's bottom. Example: at density 3.0 the banner is
     * 450px high.
     */
    public void updateUser(Context context, AuthResponse authResponse) {
        userButton.setVisibility(View.GONE);
        userUnderbutton.setVisibility(View.GONE);
        userName.setText(authResponse.getData().getName());
        userUsername.setText(String.format("@%s", authResponse.getData().getUsername()));
        String pictureUrl = authResponse.getData().getPicture();
        if (!pictureUrl.equals("")) {
            Uri uri = Uri.parse(pictureUrl);
            userImage.setImageURI(uri);
        } else {
            userImage.setImageResource(R.drawable.account_empty_photo);
        }

        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) bannerLoginContainer.getLayoutParams();
        float scale = context.getResources().getDisplayMetrics().density;
        layoutParams.height = (int) (150 * scale);
        bannerLoginContainer.setLayoutParams(layoutParams);

        ConstraintLayout.LayoutParams imageLayoutParams = (ConstraintLayout.LayoutParams) userImageContainer.getLayoutParams();
        imageLayoutParams.setMargins(0, 0, 0, 0);
        imageLayoutParams.bottomToBottom = R.id.banner_login_container;
        userImageContainer.setLayoutParams(imageLayoutParams);
    }

    /**
     * Holds two pages because titles has two entries: page 0 is the gallery, and any other
     * position gives the projects page.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        // get an item fragment for a given page
        @Override
        public Fragment getItem(int position) {
            if (position == 0)
                return ProfileGalleryFragment.newInstance(position);
            else
                return ProfileMyProjectsFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            return titles.length;
        }
    }
}
