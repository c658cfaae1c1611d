/*
 * Shows the user's media as a grid backed by a database cursor. getPhotosList makes sure the
 * configured photo folder exists and can add that folder's files to the database. It fills in
 * durations for media rows that lack one, then queries the media to show, and either sets a new
 * ProfileGalleryAdapter on the recycler or shows the empty-state view. The view fields are bound
 * in onCreateView before the first load and nulled in onDestroyView, so getPhotosList and
 * cancelSelecting must run only while the view exists.
 */
package tech.valnodor.huawei.profile.photogallery;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.io.File;

import tech.valnodor.huawei.R;
import tech.valnodor.huawei.application.BaseActivity;
import tech.valnodor.huawei.application.BaseFragment;
import tech.valnodor.huawei.application.EnvironmentStatics;
import tech.valnodor.huawei.database.table.ValnoDorDatabaseHelper;
import tech.valnodor.huawei.profile.ProfileFragment;
import tech.valnodor.huawei.profile.ProfileMyProjectsAdapter;

public class ProfileGalleryFragment extends BaseFragment {

	@BindView(R.id.feed_recycler) RecyclerView galleryRecycler;
	@BindView(R.id.no_content_container) View noContent;
	@BindView(R.id.no_content_text) TextView noContentText;

	/**
	 * Replaced on each load that finds media, kept as it was when the query finds none, and nulled
	 * with the view.
	 */
	private ProfileGalleryAdapter profileGalleryAdapter;

	public static Fragment newInstance(int position) {
		return new ProfileGalleryFragment();
	}

	/**
	 * Ends a selection by reloading the list first. It then tells the adapter that each file in
	 * the shared ProfileMyProjectsAdapter.selectedProjects set was removed (withDelete true) or
	 * changed (false). The set is cleared only when an adapter exists, so a selection survives an
	 * empty gallery.
	 */
	public void cancelSelecting(boolean withDelete) {
		getPhotosList();
		if (profileGalleryAdapter != null) {
			if (withDelete) {
				for (File file : ProfileMyProjectsAdapter.selectedProjects) {
					profileGalleryAdapter.notifyItemRemoved(file);
				}
			} else {
				for (File file : ProfileMyProjectsAdapter.selectedProjects) {
					profileGalleryAdapter.notifyItemChanged(file);
				}
			}
			// Clearing after the loops keeps the next selection from starting with these files.
			ProfileMyProjectsAdapter.selectedProjects.clear();
		}
	}

	/**
	 * Reload that skips the folder scan.
	 */
	public void getPhotosList() {
		getPhotosList(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.feed_fragment_page, null);
		// Binding must come before the load, which reads galleryRecycler, noContent and
		// noContentText.
		ButterKnife.bind(this, root);
		getPhotosList(false);
		return root;
	}

	@Override
	public void onDestroyView() {
		// The adapter is detached before the fields are nulled, so the recycler keeps no link to
		// it once the view goes away.
		galleryRecycler.setAdapter(null);
		galleryRecycler = null;
		profileGalleryAdapter = null;

		noContent = null;
		noContentText = null;
		super.onDestroyView();
	}

	/**
	 * With force true, every file in the folder, in the order ProfileFragment.getSortedFiles
	 * returns, is inserted unless a media row with that name already exists, so repeated forced
	 * loads add no duplicates by name.
	 */
	public void getPhotosList(boolean force) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String mTargetPath = preferences.getString("photofolder", EnvironmentStatics.DEFAULT_PHOTOFOLDER);

		File file = new File(mTargetPath);
		// A missing folder is created one level deep so the scan below has a directory to list.
		if (!file.exists()) {
			file.mkdir();
		}


		ValnoDorDatabaseHelper databaseHelper = new ValnoDorDatabaseHelper(getActivity());

				if (force) {
					for (File f : ProfileFragment.getSortedFiles(file)) {
						if (!databaseHelper.existsMedia(f.getName())) {
							databaseHelper.putMedia(f);
						}
					}
				}
				// Both cursors start null so the catch block can tell which ones were opened.
				Cursor noDuration = null;
				Cursor all = null;
				try {
					noDuration = databaseHelper.getMediasWithoutDuration();
					noDuration.moveToFirst();
					while (!noDuration.isAfterLast()) {
						String filename = noDuration.getString(noDuration.getColumnIndex("filename"));
						String projectFolder = preferences.getString("projectfolder", BaseActivity.DEFAULT_PROJECTFOLDER);
						// pictures are looked up in the thumbs subfolder
						File photo = noDuration.getString(noDuration.getColumnIndex("type")).equals("BRPicture")? new File(projectFolder + "/thumbs/" + filename) : new File(projectFolder + filename);
						// Non-picture types join the folder and the name with no separator, so the
						// folder value must end with one: "/p/" and "a.mp4" give "/p/a.mp4".
						databaseHelper.updateMedia(photo);
						noDuration.moveToNext();
					}
					// Closed before the second query; on success the cursor all stays open because
					// it is handed to the adapter.
					noDuration.close();

					all = databaseHelper.getMediasToShow();
					// The column count comes from a resource, so it can differ per device
					// configuration.
					galleryRecycler.setLayoutManager(new GridLayoutManager(getContext(), getResources().getInteger(R.integer.feed_column_count)));

					if (all.getCount() > 0) {
						galleryRecycler.setVisibility(View.VISIBLE);
						profileGalleryAdapter = new ProfileGalleryAdapter(all);

						galleryRecycler.setAdapter(profileGalleryAdapter);

						noContent.setVisibility(View.INVISIBLE);
					} else {
						galleryRecycler.setVisibility(View.INVISIBLE);

						noContent.setVisibility(View.VISIBLE);
						noContentText.setText(getResources().getText(R.string.no_photos));
					}
				} catch (SQLiteDatabaseLockedException e) {
					// Only a locked database is caught: any opened cursor and the helper are
					// closed, and the views keep the state they already had.
					Log.e("syncProjects", "db was busy");
					if (noDuration != null && !noDuration.isClosed()) {
						noDuration.close();
					}
					if (all != null) {
						all.close();
					}
					databaseHelper.close();
				}

	}
}
