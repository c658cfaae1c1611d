/*
 * A base fragment that restores and saves Icepick state. It also sends a "screen end" analytics
 * event when a known subclass's view is destroyed, and supplies keyboard hiding plus back-button
 * handling. Each screen-end log casts the host activity to BaseActivity, so these fragments must
 * live inside one.
 */
package tech.valnodor.huawei.application;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.activity.ComponentActivity;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Optional;

import icepick.Icepick;

import tech.valnodor.huawei.R;
import tech.valnodor.huawei.browser.BrowserFragment;
import tech.valnodor.huawei.profile.ProfileFragment;
import tech.valnodor.huawei.school.SchoolLessonPageFragment;
import tech.valnodor.huawei.school.SchoolLessonsFragment;

@SuppressWarnings("WeakerAccess")
public class BaseFragment extends Fragment {

  //***************************************
  // LIFECYCLE
  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }


  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    // Icepick-annotated fields are restored before the view is built, so binding and setup code
    // already sees the saved values.
    Icepick.restoreInstanceState(this, savedInstanceState);

    View view = super.onCreateView(inflater, container, savedInstanceState);

    // The Unbinder returned here is not stored, so this class never unbinds. Subclasses that bind
    // their own views, like BrowserFragment, keep their own Unbinder.
    ButterKnife.bind(this, view);

    return view;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();


    // The screen name depends on the concrete subclass. A ProfileFragment closes two screens at
    // once.
    if (this instanceof ProfileFragment) {
      ((BaseActivity) getActivity()).logScreenEnd("projects_list");

      ((BaseActivity) getActivity()).logScreenEnd("gallery_list");
    }

    if (this instanceof SchoolLessonPageFragment) {
      ((BaseActivity) getActivity()).logScreenEnd("lesson");
    }

    if (this instanceof SchoolLessonsFragment) {

      // A typeDb of 1 logs the courses list, and any other value logs the lessons list.
      if (((SchoolLessonsFragment)this).typeDb == 1) {
        ((BaseActivity) getActivity()).logScreenEnd("courses_list");
      } else {
        ((BaseActivity) getActivity()).logScreenEnd("lessons_list");
      }
    }

    if (this instanceof BrowserFragment) {
      ((BaseActivity) getActivity()).logScreenEnd("web_view");
    }

  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Icepick writes its fields after the framework has saved its own state into the same bundle.
    Icepick.saveInstanceState(this, outState);
  }
  //***************************************

  //***************************************
  // INPUT
  public static void hideKeyboard(Activity activity) {
    // Static, so any screen can call it with just an activity. The flags value 0 adds no extra
    // hide conditions.
    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
    //Find the currently focused view, so we can grab the correct window token from it.
    View view = activity.getCurrentFocus();
    //If no view currently has focus, create a new one, just so we can grab a window token from it
    if (view == null) {
      view = new View(activity);
    }
    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
  }
  //***************************************

  //***************************************


  @Optional @OnClick(R.id.back_button)
  public void onBackPressed() {
    // getActivity is null once the fragment is detached, and a click then does nothing. @Optional
    // lets layouts without a back button bind without error.
    ComponentActivity activity = getActivity();
    if (activity != null) {
      activity.onBackPressed();
    }
  }
  //***************************************
}
