/*
 * Lists the user's saved drawing projects in a grid and opens a tapped one in a drawing activity.
 * getProjectsList reconciles the database with the files in the configured project folder: it adds
 * rows for new files, marks rows whose file is gone, and hands the resulting cursor to an adapter.
 * A tap goes through ProfileMyProjectsPermissions to openExistingProject, which may sync the
 * project first. It then starts a drawing activity directly or, for a project tied to a course,
 * goes through openProjectLesson, which prepares cached step pictures on a background thread
 * before launching. Subscriptions from that work are kept so onDestroyView can cancel them.
 */
package tech.valnodor.huawei.profile;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.io.File;
import java.util.ArrayList;

import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import tech.valnodor.huawei.MainActivity;
import tech.valnodor.huawei.R;
import tech.valnodor.huawei.application.BaseActivity;
import tech.valnodor.huawei.application.BaseFragment;
import tech.valnodor.huawei.brush.BrushActivity;
import tech.valnodor.huawei.database.table.ValnoDorDatabaseHelper;
import tech.valnodor.huawei.draw.DrawBaseActivity;
import tech.valnodor.huawei.draw.crosses.DrawCrossesActivity;
import tech.valnodor.huawei.draw.gpu.CVJNINative;
import tech.valnodor.huawei.purchase.Products;
import tech.valnodor.huawei.server.response.schoolnet.Step;
import tech.valnodor.huawei.view.L;
import tech.valnodor.huawei.view.OnFileClickListener;
import tech.valnodor.huawei.view.OnSyncFinishedListener;

@RuntimePermissions
public class ProfileMyProjectsFragment extends BaseFragment {

    @BindView(R.id.feed_recycler)
    RecyclerView feedRecycler;
    @BindView(R.id.no_content_container)
    View noContent;
    @BindView(R.id.no_content_text)
    TextView noContentText;

    private File projectDirectory;
    /**
     * Subscriptions started by openProjectLesson; onDestroyView unsubscribes each so background
     * work stops with the view.
     */
    ArrayList<Subscription> currentObservables = new ArrayList<>();
    private File[] files;

    private ProfileMyProjectsAdapter profileMyProjectsAdapter;
    /**
     * Adapter position of the last tapped project, recorded by the click listener built in
     * getProjectsList.
     */
    int positionClicked = 0;
    /**
     * success records whether the last getProjectsList call built an adapter; needToUpdate is set
     * once a folder file has been added to the database and makes the project cursor be queried
     * again.
     */
    boolean success = false, needToUpdate = false;

    public static Fragment newInstance(int sectionNumber) {
        Fragment fragment = new ProfileMyProjectsFragment();

        return fragment;
    }

    /**
     * Loads the lesson's steps and, when there is at least one, writes a cached PNG per step on
     * the io scheduler. It then launches the brush or drawing activity in lesson mode with the
     * step lists and the saved placement values. With no steps nothing is launched.
     */
    private void openProjectLesson(final int lessonId, final int currentStep, final String imageExisting, final float opacity,
                                   final float shiftX, final float shiftY, final float scale, final float rotate,
                                   final boolean isBrush) {
        final ValnoDorDatabaseHelper mValnoDorDatabaseHelper = new ValnoDorDatabaseHelper(getContext());
        try {
            final ArrayList<Step> steps = mValnoDorDatabaseHelper.getAllSteps(lessonId);
            if (steps.size() > 0) {
                // The subscription is stored so onDestroyView can cancel it.
                currentObservables.add(Observable.from(steps)
                    .subscribeOn(Schedulers.io())
                    .doOnSubscribe(new Action0() {
                        @Override
                        public void call() {
                        }
                    }).doOnCompleted(new Action0() {
                        @Override
                        public void call() {
                            // No observeOn is set, so this runs on the io thread after all
                            // emissions are handled. The four lists are filled in step order, so
                            // index i in each refers to the same step.
                            final Intent intent;
                            final ArrayList<String> imagesLocal = new ArrayList<>();
                            final ArrayList<String> imagesOnline = new ArrayList<>();
                            final ArrayList<String> descriptions = new ArrayList<>();
                            final ArrayList<Integer> instruments = new ArrayList<>();
                            for (Step step : steps) {
                                // Example: a step with id 12 and position 3 maps to
                                // cacheDir/temp12_3.png; this format must stay identical to the
                                // one the subscriber writes below, or the activity receives paths
                                // that were never created.
                                imagesLocal.add(getActivity().getCacheDir().getPath() + File.separator +
                                        "temp" + step.getId()+"_"+step.getPosition()+".png");
                                descriptions.add(step.getDescription().getText());
                                imagesOnline.add(step.getImage().getImageUrl());
                                instruments.add(Integer.valueOf(step.getInstrumentIds()));
                            }
                            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                            Class activityClass;
                            // Brush projects clear the brush cache before opening; other projects
                            // pick DrawCrossesActivity when the is_crosses preference is true and
                            // DrawBaseActivity otherwise.
                            if(isBrush){
                                activityClass = BrushActivity.class;
                                BrushActivity.clearBrushCache(getActivity(), sharedPreferences);
                            } else {
                                activityClass = sharedPreferences.getBoolean("is_crosses", false) ? DrawCrossesActivity.class : DrawBaseActivity.class;
                            }
                            intent = new Intent(getActivity(), activityClass);
                            intent.putExtra("image_existing", imageExisting);
                            intent.putExtra("extra_school_steps", descriptions);
                            intent.putExtra("extra_school_mode", true);
                            intent.putExtra("extra_school_images_local", imagesLocal);
                            intent.putExtra("extra_school_images_online", imagesOnline);
                            intent.putExtra("extra_school_instruments", instruments);
                            intent.putExtra("extra_school_lesson_id", lessonId);
                            intent.putExtra("extra_school_current_step", currentStep);
                            intent.putExtra("opacity", opacity);
                            intent.putExtra("shiftX", shiftX);
                            intent.putExtra("shiftY", shiftY);
                            intent.putExtra("scale", scale);
                            intent.putExtra("rotate", rotate);
                            // The extra_free value is whatever isLockedLesson returns for this
                            // lesson.
                            intent.putExtra("extra_free", mValnoDorDatabaseHelper.isLockedLesson(lessonId));
                            intent.putExtra("extra_origin", "project");
                            startActivityForResult(intent, 0);

                        }
                    }).doOnError(new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            L.e("error", "error occured: " + throwable.getMessage());
                        }
                    })
                    .subscribe(new Action1<Object>() {
                        @Override
                        public void call(Object o) {
                            // The emitted item is not used: each call walks every step and skips
                            // any whose cached PNG already exists. result carries the previous
                            // step's picture from one iteration into the next.
                            Bitmap result = null;
                            for (int i = 0; i < steps.size(); i++) {
                                Step step = steps.get(i);
                                final String output = getActivity().getCacheDir().getPath() + File.separator +
                                        "temp" + step.getId() + "_" + step.getPosition()+".png";
                                if (!(new File(output)).exists()) {
                                    // The first step has no predecessor, so its picture is only
                                    // run through convertSketch and written out; the RGBA to BGRA
                                    // swap matches the channel order imwrite expects.
                                    if (i == 0) {
                                        result = MainActivity.getBitmapFromURL(step.getImage().getImageUrl());
                                        final org.opencv.core.Mat rgbMat = new org.opencv.core.Mat(result.getHeight(), result.getWidth(),
                                                org.opencv.core.CvType.CV_8UC4);
                                        final org.opencv.core.Mat rgbMatRes = new org.opencv.core.Mat(result.getHeight(), result.getWidth(),
                                                org.opencv.core.CvType.CV_8UC4);
                                        org.opencv.android.Utils.bitmapToMat(result, rgbMat);
                                        CVJNINative.convertSketch(rgbMat.getNativeObjAddr(), rgbMatRes.getNativeObjAddr());
                                        Imgproc.cvtColor(rgbMatRes, rgbMatRes, Imgproc.COLOR_RGBA2BGRA);
                                        Imgcodecs.imwrite(output, rgbMatRes);
                                    } else {
                                        // result is null when earlier steps were skipped because
                                        // their files existed, so the previous step's picture is
                                        // downloaded here to have something to compare against.
                                        if (result == null) {
                                            result = MainActivity.getBitmapFromURL(steps.get(i - 1).getImage().getImageUrl());
                                        }
                                        final org.opencv.core.Mat inRGBAMut = new org.opencv.core.Mat(result.getHeight(), result.getWidth(),
                                                org.opencv.core.CvType.CV_8UC4);
                                        org.opencv.android.Utils.bitmapToMat(result, inRGBAMut);

                                        // From here result holds the current step's picture, which
                                        // becomes the previous picture for step i + 1.
                                        result = MainActivity.getBitmapFromURL(step.getImage().getImageUrl());

                                        final org.opencv.core.Mat compareRGBMat = new org.opencv.core.Mat(result.getHeight(), result.getWidth(),
                                                org.opencv.core.CvType.CV_8UC4);

                                        org.opencv.android.Utils.bitmapToMat(result, compareRGBMat);

                                        final org.opencv.core.Mat sketchWithIssues = new org.opencv.core.Mat(result.getHeight(), result.getWidth(),
                                                org.opencv.core.CvType.CV_8UC4);

                                        // The native call takes the previous and current pictures
                                        // and fills sketchWithIssues, which is then saved under
                                        // this step's cache path.
                                        CVJNINative.convertCompareSketch(inRGBAMut.getNativeObjAddr(), compareRGBMat.getNativeObjAddr(),
                                                sketchWithIssues.getNativeObjAddr());
                                        Imgproc.cvtColor(sketchWithIssues, sketchWithIssues, Imgproc.COLOR_RGBA2BGRA);
                                        Imgcodecs.imwrite(output, sketchWithIssues);
                                    }
                                }
                            }

                        }
                    }, new Action1<Throwable>() {
                        // A step picture that can't be fetched or compared ends the chain here.
                        @Override
                        public void call(Throwable throwable) {
                            L.e("error", "error occured: " + throwable.getMessage());
                        }
                    }));
            }
        } catch (Exception e) {
            // Reached by failures thrown before or while subscribing, such as the step lookup;
            // errors inside the stream go to the error actions instead.
            e.printStackTrace();
            L.e("ERROR", e.getMessage());
        }
    }

    /**
     * Reloads the list, then notifies the adapter for each selected project: removed when
     * withDelete is true, changed otherwise. The selection is cleared afterwards. The recycled
     * view pool is emptied so stale item views are not reused.
     */
    public void cancelSelecting(boolean withDelete) {
        getProjectsList();
        if (profileMyProjectsAdapter != null) {
            if (withDelete) {
                for (File file: profileMyProjectsAdapter.selectedProjects) {
                    feedRecycler.getRecycledViewPool().clear();
                    profileMyProjectsAdapter.notifyItemRemoved(file);
                }
            } else {
                for (File file: profileMyProjectsAdapter.selectedProjects) {
                    feedRecycler.getRecycledViewPool().clear();
                    profileMyProjectsAdapter.notifyItemChanged(file);
                }
            }
            profileMyProjectsAdapter.selectedProjects.clear();
        }
    }

    public void getProjectsList() {
        // Reconciles the database with the folder before showing the list.
        getProjectsList(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Views are bound before getProjectsList runs because it uses feedRecycler, noContent and
        // noContentText.
        View root = inflater.inflate(R.layout.feed_fragment_page, null);
        ButterKnife.bind(this, root);
        getProjectsList();

        return root;
    }

    @Override
    public void onDestroyView() {
        // Stops any step-picture work still running from openProjectLesson.
        for (Subscription subscription: currentObservables) {
            subscription.unsubscribe();
        }
        if (feedRecycler != null) {
            feedRecycler = null;
        }
        // With the adapter null, onResume skips its refresh until getProjectsList builds a new
        // one.
        profileMyProjectsAdapter = null;
        noContent = null;
        noContentText = null;
        super.onDestroyView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Request code 9 results are handled there and open the project that was waiting for the
        // grant.
        ProfileMyProjectsPermissions.onProjectPermissionResult(this, requestCode, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        // On return from a drawing activity, cached item views are dropped and every item is bound
        // again, and the wait indicator shown by the tap is hidden.
        if (profileMyProjectsAdapter != null) {
            feedRecycler.getRecycledViewPool().clear();
            profileMyProjectsAdapter.notifyDataSetChanged();
            ((BaseActivity)getActivity()).hideWait();
        }
    }

    /**
     * Reads the saved row for filename and opens it. The cursor is closed once its values are
     * copied into finals, since the listener may run later. With is_sync below 2 and products
     * unlocked, MainActivity syncs the project first and then calls the listener. Otherwise the
     * listener runs at once. Example: is_sync 1 with products unlocked syncs first, is_sync 2
     * opens directly. When no row matches, nothing opens.
     */
    @NeedsPermission({WRITE_EXTERNAL_STORAGE, CAMERA})
    public void openExistingProject(final String filename) {
        final ValnoDorDatabaseHelper mValnoDorDatabaseHelper = new ValnoDorDatabaseHelper(getContext());
        Cursor cursor = mValnoDorDatabaseHelper.getProject(filename);
        if (cursor != null && cursor.getCount()>0) {
            cursor.moveToFirst();
            final float opacity = cursor.getFloat(cursor.getColumnIndex("transparence"));
            final float shiftX = cursor.getFloat(cursor.getColumnIndex("shift_x"));
            final float shiftY = cursor.getFloat(cursor.getColumnIndex("shift_y"));
            final float scale = cursor.getFloat(cursor.getColumnIndex("scale"));
            final float rotate = cursor.getFloat(cursor.getColumnIndex("rotate"));
            final int courseId = cursor.getInt(cursor.getColumnIndex("course_id"));
            final int currentStep = cursor.getInt(cursor.getColumnIndex("step"));
            final int sketchId = cursor.getInt(cursor.getColumnIndex("sketch_id"));
            // A locked value of 1 is passed on as extra_free.
            final boolean isFree = cursor.getInt(cursor.getColumnIndex("locked")) == 1;
            final boolean isBrush = cursor.getInt(cursor.getColumnIndex("is_brush")) == 1;
            final int isSync = cursor.getInt(cursor.getColumnIndex("is_sync"));
            final int id = cursor.getInt(cursor.getColumnIndex("_id"));
            cursor.close();

            OnSyncFinishedListener onSyncFinishedListener = new OnSyncFinishedListener() {
                @Override
                public void onFinish() {
                    ((BaseActivity)getActivity()).hideWait();
                    final Intent intent;
                    // A course_id of -1 marks a project without a course, opened straight into the
                    // brush or drawing activity; any other value reopens it as a lesson at the
                    // saved step through openProjectLesson.
                    if (courseId == -1) {

                        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                        Class activityClass;
                        if(isBrush){
                            activityClass = BrushActivity.class;
                            BrushActivity.clearBrushCache(getActivity(), sharedPreferences);
                        } else {
                            activityClass = sharedPreferences.getBoolean("is_crosses", false) ? DrawCrossesActivity.class : DrawBaseActivity.class;
                        }
                        intent = new Intent(getActivity(), activityClass);

                        intent.putExtra("image_existing", filename);
                        intent.putExtra("extra_sketch_id", sketchId);
                        intent.putExtra("opacity", opacity);
                        intent.putExtra("shiftX", shiftX);
                        intent.putExtra("shiftY", shiftY);
                        intent.putExtra("scale", scale);
                        intent.putExtra("rotate", rotate);
                        intent.putExtra("extra_free", isFree);
                        intent.putExtra("extra_origin", "project");
                        L.e("opening...", filename);
                        startActivityForResult(intent, 0);
                    } else {
                        openProjectLesson(courseId, currentStep, filename, opacity, shiftX, shiftY, scale, rotate, isBrush);
                    }
                }
            };

            if(isSync < 2 && Products.PRODUCTS.isUnlocked()){
                ((MainActivity)getActivity()).syncProject(id, onSyncFinishedListener);
            } else {
                onSyncFinishedListener.onFinish();
            }

        } else if (cursor != null) {
            cursor.close();
        }

    }

    /**
     * All three denial handlers show the same storage-denied message.
     */
    @OnPermissionDenied(CAMERA)
    void showDeniedCamera() {
        Toast.makeText(getContext(), R.string.permission_storage_denied, Toast.LENGTH_SHORT).show();
    }

    @OnPermissionDenied(READ_EXTERNAL_STORAGE)
    void showDeniedStorage() {
        Toast.makeText(getContext(), R.string.permission_storage_denied, Toast.LENGTH_SHORT).show();
    }

    @OnPermissionDenied(WRITE_EXTERNAL_STORAGE)
    void showDeniedStorageW(){
        Toast.makeText(getContext(), R.string.permission_storage_denied, Toast.LENGTH_SHORT).show();
    }



    /**
     * Rebuilds the grid from the database. The folder comes from the projectfolder preference,
     * falling back to BaseActivity.DEFAULT_PROJECTFOLDER. With checkFiles true, folder files
     * missing from the database are inserted first. The wait indicator is shown while this runs
     * and hidden before the view switches between the grid and the no-projects message.
     */
    public void getProjectsList(boolean checkFiles) {
        success = false;
        feedRecycler.setLayoutManager(new GridLayoutManager(getContext(), getResources().getInteger(R.integer.feed_column_count)));
        ValnoDorDatabaseHelper mValnoDorDatabaseHelper = new ValnoDorDatabaseHelper(getContext());
        ((BaseActivity)getActivity()).showWait();
        Cursor cursor = mValnoDorDatabaseHelper.getProjectsListCursor();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String _filename = sharedPreferences.getString("projectfolder", BaseActivity.DEFAULT_PROJECTFOLDER);
        projectDirectory = new File(_filename);
        files = ProfileFragment.getSortedFiles(projectDirectory);

        if (checkFiles) {
            // add project files that are not yet in the database
            for (final File file : files) {
                if (!mValnoDorDatabaseHelper.existsProject(file.getName())) {
                    L.d("project added", file.getName() + " not exists");
                    try {
                        // A failed insert is only printed; needToUpdate is still set, so the
                        // cursor is queried again either way.
                        mValnoDorDatabaseHelper.addProject(file.getName(), true, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    needToUpdate = true;
                }
                L.d("project exists", file.getName());
            }
        }
        // The cursor opened above predates the inserts, so it is replaced.
        if (needToUpdate) {
            cursor.close();
            cursor = mValnoDorDatabaseHelper.getProjectsListCursor();
        }
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            //if one of the projects was removed from directory but it's still on the projects list
            final ArrayList<String> projectsToRemove = new ArrayList<>();
            while (!cursor.isAfterLast()) {
                String pro = cursor.getString(cursor.getColumnIndex("filename"));
                // Example: a folder path P and filename a.png give P/a.png; if that file is gone,
                // the row is collected for marking.
                File projectFile = new File(projectDirectory + "/" + pro);
                if (!projectFile.exists()) {
                    projectsToRemove.add(pro);
                }
                cursor.moveToNext();
            }
            // mark such projects for removal in the db and reload the list
            if (projectsToRemove.size() > 0) {
                for (String projectFilename: projectsToRemove) {
                    try {
                        mValnoDorDatabaseHelper.markProjectToRemove(projectFilename);
                        L.e("Projects Error", "project was removed: "+ projectFilename);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Queried again so the adapter is built from the database as it stands after the
                // marks.
                cursor.close();
                cursor = mValnoDorDatabaseHelper.getProjectsListCursor();
            }

            // The cursor is handed to the adapter and not closed here. A tap records the position,
            // opens the project through the permission wrapper and shows the wait indicator, which
            // the sync listener or onResume hides.
            profileMyProjectsAdapter = new ProfileMyProjectsAdapter(cursor, new OnFileClickListener() {
                @Override
                public void onClick(File file, int position) {
                    positionClicked = position;
                    ProfileMyProjectsPermissions.openProjectWithPermission(ProfileMyProjectsFragment.this, file.getName());
                    if (getActivity() instanceof BaseActivity) {
                        ((BaseActivity)getActivity()).showWait();
                    }
                }
            });
            success = true;
        } else {
            // An empty list closes its cursor and falls through to the no-projects message.
            cursor.close();
        }
        ((BaseActivity)getActivity()).hideWait();
        if (success) {
            feedRecycler.setVisibility(View.VISIBLE);
            feedRecycler.setAdapter(profileMyProjectsAdapter);
            noContent.setVisibility(View.INVISIBLE);
        } else {
            feedRecycler.setVisibility(View.INVISIBLE);
            noContent.setVisibility(View.VISIBLE);
            noContentText.setText(getResources().getText(R.string.no_projects));
        }
    }
}
