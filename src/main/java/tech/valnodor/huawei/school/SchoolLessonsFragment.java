/*
 * Shows a list of school lessons, either every lesson of one list type or the lessons of one
 * course, filtered by a search word. onCreateView reads the arguments that newInstance set,
 * restores the search word and starts a database query. The query's Cursor arrives on the main
 * thread, where it either gets a new LessonsListAdapter or brings up the not-found view. The
 * adapter, the displayed cursor, the banner data and followClicked are shared by these callbacks,
 * and each query subscription is kept until onDestroyView cancels it. The try-again button fetches
 * lessons and lesson sets from the server, writes them to the database, reloads purchases and then
 * runs the same query again.
 */
package tech.valnodor.huawei.school;

import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.facebook.FacebookSdk;

import icepick.Icepick;
import icepick.State;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import tech.valnodor.huawei.MainActivity;
import tech.valnodor.huawei.R;
import tech.valnodor.huawei.application.BaseActivity;
import tech.valnodor.huawei.application.BaseFragment;
import tech.valnodor.huawei.database.table.ValnoDorDatabaseHelper;
import tech.valnodor.huawei.hints.PopupManager;
import tech.valnodor.huawei.purchase.BuyProVersionActivity;
import tech.valnodor.huawei.server.response.schoolnet.LessonsResponse;
import tech.valnodor.huawei.server.response.schoolpack.LessonpackResponse;
import tech.valnodor.huawei.server.service.ValnoDorApi;
import tech.valnodor.huawei.view.L;

public class SchoolLessonsFragment extends BaseFragment {

    /**
     * One of these four values is read from preferences into followClicked and handed to every new
     * LessonsListAdapter.
     */
    public static final int FOLLOW_NOT_CLICKED = 0; //здесь еще не нажатали на Follow
    public static final int FOLLOW_INST_CLICKED = 1; //здесь нажали на кнопку follow в instagram
    public static final int FOLLOW_TIK_CLICKED = 2; //здесь нажали на кнопку follow в tiktok
    public static final int FOLLOW_BOTH_CLICKED = 3; //здесь нажали на кнопку follow и в инсте и в тиктоке

    /**
     * Rebuilt on every non-empty query result, and kept so that onResume can refresh its rows.
     */
    private LessonsListAdapter lessonsListAdapter;
    /**
     * The cursor that backs the current adapter. The fragment closes it only when a different
     * non-empty cursor replaces it.
     */
    private Cursor lessonsCursor;

    @BindView(R.id.lessons_list)
    RecyclerView recyclerView;

    @BindView(R.id.not_found_container)
    View notFoundContainer;

    @BindView(R.id.lessonlist_title)
    TextView title;

    private LinearLayoutManager layoutManager;
    /**
     * Set from the LIST_TYPE argument in onCreateView, and used both as the query key in list mode
     * and as an adapter argument.
     */
    public int typeDb;
    /**
     * Equals -1 when no PARENT_ID argument was given, which selects list mode instead of course
     * mode.
     */
    int courseId;
    public static final String EXTRA_FREELESSON_ONCE_TRIED = "freelesson_once_tried";

    /**
     * Kept across recreation by the generated Icepick injector and passed as the filter to both
     * queries. Its default is the empty string.
     */
    @State
    String searchWord = "";

    /**
     * Both banner fields are overwritten from PopupManager each time a query result arrives, just
     * before the adapter is built.
     */
    private int bannerLessonId = 0;
    private ArrayList<Integer> bannerBlockedLessons = new ArrayList<Integer>();

    /**
     * Each load adds its subscription here so that onDestroyView can cancel it.
     */
    ArrayList<Subscription> currentObservables = new ArrayList<>();

    private static final String LIST_TYPE = "list_type";
    private static final String PARENT_ID = "parent_id";

    /**
     * Without PARENT_ID the fragment later reads courseId as -1 and shows the whole list for
     * typeDb.
     */
    public static Fragment newInstance(int typeDb){
        Fragment fragment = new SchoolLessonsFragment();

        Bundle args = new Bundle();
        args.putInt(LIST_TYPE, typeDb);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Storing a parentId puts the fragment into course mode, unless parentId is itself -1, which
     * behaves like the one-argument factory.
     */
    public static Fragment newInstance(int typeDb, int parentId){
        Fragment fragment = new SchoolLessonsFragment();

        Bundle args = new Bundle();
        args.putInt(LIST_TYPE, typeDb);
        args.putInt(PARENT_ID, parentId);
        fragment.setArguments(args);

        return fragment;
    }
    /**
     * onCreateView overwrites this only after the first load has started. The result callback
     * reads it when the Cursor is delivered through observeOn on the main thread, after
     * onCreateView has returned.
     */
    int followClicked = FOLLOW_NOT_CLICKED;

    /**
     * Makes a new PopupManager for the current activity on each call, and refreshes the id of the
     * next free lesson and the list of blocked lessons.
     */
    public void freeLessonInfoUpdate(){
        FragmentActivity activity = getActivity();
        PopupManager popupManager = new PopupManager(activity);
        bannerLessonId = popupManager.getNextFreeLessonId();
        bannerBlockedLessons = popupManager.getBlockedLessons();
    }



    /**
     * Course mode: reads the course row for courseId, shows its name as the title, then queries
     * only the lessons whose ids are stored in the row. Returns early when the fragment is
     * detached or the course row is missing.
     */
    private void loadCourseFromDb() {
        FragmentActivity activity = getActivity();
        if (activity == null)
            return;
        ValnoDorDatabaseHelper databaseHelper = new ValnoDorDatabaseHelper(activity.getApplicationContext());

        // The row is closed on both paths below, once its three columns have been copied into
        // locals.
        Cursor course = databaseHelper.getSimpleCourse(courseId);
        course.moveToFirst();
        if (course.getCount() == 0) {
            course.close();
            return;
        }
        if (course.getCount() > 0)
        {
            final String lessonids = course.getString(course.getColumnIndex("lessonids"));
            String coursename = course.getString(course.getColumnIndex("name"));
            // The course description is handed to the adapter, whereas list mode passes an empty
            // string.
            final String description = course.getString(course.getColumnIndex("description"));
            title.setText(coursename);
            course.close();

            // strip the surrounding brackets from the stored id list
            String ids = lessonids.substring(1, lessonids.length() - 1);

            // Catches anything thrown while building or subscribing to the query, so that the wait
            // indicator is still hidden.
            try {
                Subscription subscription = databaseHelper.getLessonsList(ids, searchWord)
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe(new Action0() {
                            @Override
                            public void call() {
                            }
                        })
                        .subscribe(new Action1<Cursor>() {
                            @Override
                            public void call(Cursor cursor) {
                                // Refreshed before the adapter is built so that it gets the
                                // current banner lesson and blocked list.
                                freeLessonInfoUpdate();

                                // A non-empty result replaces the adapter. An empty one closes its
                                // cursor at once and only swaps visibility, so the previous
                                // adapter and lessonsCursor stay as they were behind the not-found
                                // view.
                                if (cursor.getCount() > 0) {
                                    lessonsListAdapter = new LessonsListAdapter(cursor, typeDb, description, bannerLessonId, bannerBlockedLessons, followClicked);
                                    recyclerView.setAdapter(lessonsListAdapter);
                                    // The old cursor is closed only after the new adapter has
                                    // replaced it, so the RecyclerView no longer reads from it.
                                    // The identity check keeps a repeated emission of the same
                                    // cursor from closing the one just installed.
                                    if (lessonsCursor != null && lessonsCursor != cursor) lessonsCursor.close();
                                    lessonsCursor = cursor;
                                    recyclerView.setVisibility(View.VISIBLE);
                                    notFoundContainer.setVisibility(View.INVISIBLE);
                                } else {
                                    cursor.close();
                                    recyclerView.setVisibility(View.INVISIBLE);
                                    notFoundContainer.setVisibility(View.VISIBLE);
                                }

                                ((BaseActivity) activity).hideWait();
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                // On a query error the list and the not-found view keep their
                                // current visibility, and only the wait indicator is hidden.
                                L.e("ValnoDorApi", "ERROR:" + throwable.getMessage());
                                ((BaseActivity) activity).hideWait();
                            }
                        });
                // Kept so that onDestroyView can stop this callback from touching views after they
                // are unbound.
                currentObservables.add(subscription);
            } catch (Exception ex){
                ex.printStackTrace();
                L.e("ValnoDorApi", "ERROR:" + ex.getMessage());
                ((BaseActivity) activity).hideWait();
            }
        }
    }

    /**
     * List mode: the same flow as the course query, but keyed by typeDb and searchWord, with an
     * empty description. Callers hide the title themselves.
     */
    private void loadFromDb() {
        FragmentActivity activity = getActivity();
        if (activity == null)
            return;
        ValnoDorDatabaseHelper databaseHelper = new ValnoDorDatabaseHelper(activity.getApplicationContext());

        try {
            Subscription subscription = databaseHelper.getLessonsList(typeDb, searchWord)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(new Action0() {
                        @Override
                        public void call() {
                        }
                    })
                    .subscribe(new Action1<Cursor>() {
                        @Override
                        public void call(Cursor cursor) {
                            freeLessonInfoUpdate();

                            if (cursor.getCount() > 0) {
                                lessonsListAdapter = new LessonsListAdapter(cursor, typeDb, "", bannerLessonId, bannerBlockedLessons, followClicked);
                                recyclerView.setAdapter(lessonsListAdapter);
                                if (lessonsCursor != null && lessonsCursor != cursor) lessonsCursor.close();
                                lessonsCursor = cursor;
                                recyclerView.setVisibility(View.VISIBLE);
                                notFoundContainer.setVisibility(View.INVISIBLE);
                            } else {
                                cursor.close();
                                recyclerView.setVisibility(View.INVISIBLE);
                                notFoundContainer.setVisibility(View.VISIBLE);
                            }

                            ((BaseActivity) activity).hideWait();
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            L.e("ValnoDorApi", "ERROR:" + throwable.getMessage());
                            ((BaseActivity) activity).hideWait();
                        }
                    });
            currentObservables.add(subscription);
        } catch (Exception ex){
            ex.printStackTrace();
            L.e("ValnoDorApi", "ERROR:" + ex.getMessage());
            ((BaseActivity) activity).hideWait();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The search word is restored before any load starts, so the first query already uses it.
        // A null bundle leaves the default empty string.
        Icepick.restoreInstanceState(this, savedInstanceState);
        // With a null parent the root's layout_ attributes are not applied.
        View view = inflater.inflate(R.layout.school_fragment_lessons, null);
        ButterKnife.bind(this, view);
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // The arguments must exist, so the fragment has to be created through one of the
        // newInstance factories.
        typeDb = getArguments().getInt(LIST_TYPE);
        // -1 is the "no course" marker that every later branch on courseId tests.
        courseId = getArguments().getInt(PARENT_ID, -1);

        if (courseId != -1)
        {
            loadCourseFromDb();
        }
        else {
            loadFromDb();
            title.setVisibility(View.GONE);
        }

        int defaultValue = FOLLOW_NOT_CLICKED;
        // Reads the follow state from default shared preferences, falling back to
        // FOLLOW_NOT_CLICKED when the key is absent.
        followClicked = PreferenceManager.getDefaultSharedPreferences(this.getContext()).getInt("extra_follow_clicked_int", defaultValue);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Cancels every query started by this view, so that no result arrives after the bound
        // views are cleared.
        for(Subscription subscription : currentObservables)
            subscription.unsubscribe();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebinds the rows from the same cursor, so that values read at bind time are picked up
        // again when the fragment returns to the foreground.
        if ( null != lessonsListAdapter )
            lessonsListAdapter.notifyDataSetChanged();
    }

    /**
     * Refetches content from the server in two steps. First lessons are fetched and stored
     * (progress 10, then 80). Then the lesson sets are fetched and stored, purchases are reloaded,
     * the list query runs again and progress reaches 100. An error in either request only logs and
     * hides the progress.
     */
    @OnClick(R.id.school_try_again_button)
    public void onTryAgainClick() {
        ((MainActivity) getActivity()).showProgressWait();
        ((MainActivity) getActivity()).restartProgressWait();

        // Maps the device language to a request language. For example, ru_RU gives "ru", zh_TW
        // gives "zh", and de_DE or any other language falls back to "en". Locale.CHINESE also has
        // the language "zh", so the second test already covers it.
        Configuration config = getResources().getConfiguration();
        Locale locale = config.locale;
        String lang;
        if (locale.getLanguage().equals("ru"))
            lang = "ru";
        else if (locale == Locale.CHINESE || locale.getLanguage().equals("zh"))
            lang = "zh";
        else lang = "en";
        // Built from the Facebook SDK's application context, so it does not depend on
        // getActivity() inside the callbacks below.
        ValnoDorDatabaseHelper databaseHelper =
                new ValnoDorDatabaseHelper(FacebookSdk.getApplicationContext());

        // Requires the host to be MainActivity, which owns the API client.
        ValnoDorApi valnoDorApi = ((MainActivity) getActivity()).valnoDorApi;
        Subscription subscription = valnoDorApi.getLessons(lang)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<LessonsResponse>() {
                               @Override
                               public void call(LessonsResponse lessonsResponse) {
                                   // The fragment may have been detached by the time the response
                                   // arrives, so every progress update checks for a null activity.
                                   BaseActivity activity = (BaseActivity) getActivity();
                                   if (activity != null) {
                                       activity.changeProgress(10);
                                   }
                                   // A failed write is only printed, and the flow still continues
                                   // to the lesson-set request.
                                   try {
                                       databaseHelper.putLessons(lessonsResponse);
                                       if (activity != null) {
                                           activity.changeProgress(80);
                                       }
                                   } catch (Exception e) {
                                       e.printStackTrace();
                                   }

                                   // Collects the non-null, non-empty product ids of the lessons,
                                   // and later those of the lesson sets.
                                   List<String> items = new ArrayList<>();

                                   for (tech.valnodor.huawei.server.response.schoolnet.Datum item : lessonsResponse.getData())
                                   {
                                       String prodId = item.getProductId();
                                       if ((prodId != null) && (!prodId.isEmpty()))
                                           items.add(prodId);
                                   }

                                   // The lesson-set request starts only after the lesson response
                                   // has been handled, so the two server results reach the
                                   // database in that order.
                                   Subscription subscriptions = valnoDorApi.getLessonsSetObservable()
                                           .subscribeOn(Schedulers.newThread())
                                           .observeOn(AndroidSchedulers.mainThread())
                                           .subscribe(new Action1<LessonpackResponse>() {
                                                          @Override
                                                          public void call(LessonpackResponse lessonpackResponse) {
                                                              for (tech.valnodor.huawei.server.response.schoolpack.Datum item : lessonpackResponse.getData()) {
                                                                  String prodId = item.getProductId();
                                                                  if ((prodId != null) && (!prodId.isEmpty()))
                                                                      items.add(prodId);
                                                              }

                                                              try{
                                                                  // As with lessons, a failed write of the sets is
                                                                  // printed and the reload below still runs.
                                                                  databaseHelper.putLessonsSets(lessonpackResponse);
                                                              } catch (Exception e){
                                                                  e.printStackTrace();
                                                              }

                                                              L.d("purchases", "queryPlayStoreForPurchases before");

                                                              BuyProVersionActivity.loadPurchasedItems((BaseActivity) getActivity());
                                                              // Reruns the same query branch as onCreateView, so
                                                              // the list shows the freshly stored data under the
                                                              // current search word.
                                                              if(courseId != -1)
                                                                  loadCourseFromDb();
                                                              else {
                                                                  loadFromDb();
                                                                  title.setVisibility(View.GONE);
                                                              }

                                                              BaseActivity activity1 = (BaseActivity) getActivity();
                                                              if (activity1 != null) {
                                                                  activity1.changeProgress(100);
                                                                  activity1.hideProgressWait();
                                                              }
                                                          }
                                                      },
                                                      new Action1<Throwable>()
                                                      {
                                                          @Override
                                                          public void call(Throwable throwable)
                                                          {
                                                              // Logs the lesson-set error at debug level, and only
                                                              // hides the progress when an activity is still
                                                              // attached.
                                                              L.d("ValnoDorApi", "ERROR:" + throwable.getMessage());
                                                              BaseActivity activity1 = (BaseActivity) getActivity();
                                                              if (null != activity1)
                                                                  activity1.hideProgressWait();
                                                          }
                                                      });
                               }
                           }

                        , new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                // A failed lesson request skips the lesson-set request entirely,
                                // and the list is not reloaded.
                                L.d("ValnoDorApi", "ERROR:" + throwable.getMessage());
                                BaseActivity activity1 = (BaseActivity) getActivity();
                                if (null != activity1)
                                    activity1.hideProgressWait();
                            }
                        });

    }

    /**
     * Replaces the filter and reruns the query for the current mode. It needs the bound views,
     * because the results and the title are applied to them, and each call adds another
     * subscription to currentObservables.
     */
    public void setSearch(String search){
        searchWord = search;
        if(courseId != -1)
            loadCourseFromDb();
        else {
            loadFromDb();
            title.setVisibility(View.GONE);
        }
    }
}
