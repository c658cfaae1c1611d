/*
 * Shows one lesson page: its steps list, its title and a purchase lock that hides or reveals the
 * two draw buttons. The lesson id travels from newInstance through the fragment arguments into
 * lessonId, which every load and click handler uses. onCreateView loads the steps synchronously
 * and starts an Rx query for the title. Each onResume first refreshes the banner-blocked list and
 * then re-queries the lesson row to decide the lock and store the image path that the buy click
 * uses. Every Rx subscription is kept in currentObservables and cancelled in onDestroyView.
 */
package tech.valnodor.huawei.school;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.util.ArrayList;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;

import tech.valnodor.huawei.MainActivity;
import tech.valnodor.huawei.R;
import tech.valnodor.huawei.application.BaseActivity;
import tech.valnodor.huawei.application.BaseFragment;
import tech.valnodor.huawei.database.table.ValnoDorDatabaseHelper;
import tech.valnodor.huawei.hints.PopupManager;
import tech.valnodor.huawei.purchase.BuyProVersionActivity;
import tech.valnodor.huawei.purchase.Products;
import tech.valnodor.huawei.server.response.schoolnet.Step;
import tech.valnodor.huawei.view.L;

public class SchoolLessonPageFragment extends BaseFragment {

    @BindView(R.id.steps_recyclerview)
    RecyclerView stepsRecyclerView;

    @BindView(R.id.lesson_title)
    TextView titleView;

    @BindView(R.id.purchase_lock_group)
    Group purchaseGroup;

    @BindView(R.id.draw_screen)
    View drawScreenButton;

    @BindView(R.id.draw_ar_text)
    View drawArButton;

    /**
     * Filled by checkPurchase and loadTitleFromDb, one entry per call, so onDestroyView can cancel
     * every query still in flight.
     */
    ArrayList<Subscription> currentObservables=new ArrayList<>();

    /**
     * Set once in onCreateView from the arguments and read by every loader and click handler.
     */
    private int lessonId;
    private String mainStepImage;
    /**
     * Ids that PopupManager reports as blocked; replaced on each onResume just before
     * checkPurchase reads it.
     */
    private ArrayList<Integer> bannerBlockedLessons = new ArrayList<>();

    /**
     * Stores the number under "lesson_id", the same key onCreateView reads back.
     */
    public static Fragment newInstance(int lessonNum){
        Fragment fragment = new SchoolLessonPageFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("lesson_id", lessonNum);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Set from the lesson row's image_url by checkPurchase and passed as a Uri to the purchase
     * screen; stays empty until a row arrives.
     */
    String onlineFilePath="";
    /**
     * The wait indicator is shown when the subscription starts and hidden on a result or an error,
     * so each path below ends with hideWait.
     */
    private void checkPurchase(int lesson_id) {
        ValnoDorDatabaseHelper helper = new ValnoDorDatabaseHelper(getActivity().getApplicationContext());
        try {
            currentObservables.add(helper.getLesson(lesson_id)
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnSubscribe(new Action0() {
                                @Override
                                public void call() {
                                    ((BaseActivity) getActivity()).showWait();
                                }
                            })
                            .subscribe(new Action1<Cursor>() {
                                           @Override
                                           public void call(Cursor cursor) {
                                               // An empty cursor changes no visibility, so the lock
                                               // group keeps the INVISIBLE state set in
                                               // onCreateView.
                                               if (cursor.getCount() > 0) {
                                                   cursor.moveToFirst();
                                                   String lesson_product_id = cursor.getString(cursor.getColumnIndex("product_id"));
                                                   String set_product_id = cursor.getString(cursor.getColumnIndex("set_product_id"));

                                                   boolean lesson_purchased = Products.PRODUCTS.isPurchased(lesson_product_id);
                                                   boolean lessonIsBought = lesson_purchased || Products.PRODUCTS.isPurchased(set_product_id);
                                                   // A locked value of 0 marks a lesson that needs no
                                                   // purchase.
                                                   boolean free = cursor.getInt(cursor.getColumnIndex("locked"))==0;
                                                   boolean allLessonsBought = Products.PRODUCTS.isUnlocked();
                                                   boolean blocked = bannerBlockedLessons.contains(lesson_id);
                                                   // Example: locked=1, neither product bought, not all
                                                   // unlocked, not blocked gives false, so the lock
                                                   // shows; locked=0 but the id is in
                                                   // bannerBlockedLessons also gives false, because
                                                   // blocking overrides every other reason.
                                                   boolean showAsFree = !blocked && (free || lessonIsBought || allLessonsBought);
                                                   // The lock group and the two draw buttons always
                                                   // take opposite visibility, so a locked lesson
                                                   // offers only the purchase path.
                                                   purchaseGroup.setVisibility(showAsFree ? View.GONE : View.VISIBLE);
                                                   drawScreenButton.setVisibility(showAsFree ? View.VISIBLE : View.GONE);
                                                   drawArButton.setVisibility(showAsFree ? View.VISIBLE : View.GONE);
                                                   onlineFilePath = cursor.getString(cursor.getColumnIndex("image_url"));
                                                   // The purchase_lock screen event is sent only when
                                                   // the lock is shown, matching the name onDestroyView
                                                   // closes.
                                                   if (!showAsFree){
                                                       ((BaseActivity)getActivity()).sendScreenEvent("purchase_lock");
                                                   }
                                               }
                                               ((BaseActivity) getActivity()).hideWait();
                                           }
                                       }

                                    , new Action1<Throwable>() {
                                        @Override
                                        public void call(Throwable throwable) {
                                            L.e("ValnoDorApi", "ERROR:" + throwable.getMessage());
                                            ((BaseActivity) getActivity()).hideWait();
                                        }
                                    }));
        }catch (Exception e){
            e.printStackTrace();
            L.e("ERROR",e.getMessage());
            ((BaseActivity) getActivity()).hideWait();
        }
    }

    /**
     * Runs synchronously, unlike the title and purchase queries. The adapter is set only when at
     * least one step exists, and the first step's image URL is kept in mainStepImage.
     */
    public void loadStepsFromDb(int lesson_id){
        ValnoDorDatabaseHelper helper= new ValnoDorDatabaseHelper(getActivity().getApplicationContext());
        try {
            ArrayList<Step> steps = helper.getAllSteps(lesson_id);
            if (steps.size()>0) {
                SchoolStepsAdapter adapter= new SchoolStepsAdapter(steps, lesson_id);
                stepsRecyclerView.setAdapter(adapter);
            }
            mainStepImage = steps.get(0).getImage().getImageUrl();
            ((BaseActivity) getActivity()).hideWait();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the title from the first row of the same lesson query that checkPurchase uses and
     * shows it in titleView.
     */
    public void loadTitleFromDb(int lesson_id) {
        ValnoDorDatabaseHelper helper = new ValnoDorDatabaseHelper(getActivity().getApplicationContext());
        try {
            currentObservables.add(helper.getLesson(lesson_id)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(new Action0() {
                        @Override
                        public void call() {
                            ((BaseActivity) getActivity()).showWait();
                        }
                    })
                    .subscribe(new Action1<Cursor>() {
                                   @Override
                                   public void call(Cursor cursor) {
                                       cursor.moveToFirst();
                                       String title = cursor.getString(cursor.getColumnIndex("title"));
                                       titleView.setText(title);
                                       ((BaseActivity) getActivity()).hideWait();
                                   }
                               }
                            , new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    L.e("ValnoDorApi", "ERROR:" + throwable.getMessage());
                                    ((BaseActivity) getActivity()).hideWait();
                                }
                            }));
        } catch (Exception e) {
            e.printStackTrace();
            L.e("ERROR", e.getMessage());
            ((BaseActivity) getActivity()).hideWait();
        }
    }

    /**
     * Opens the purchase screen with the image path stored by checkPurchase, the lesson id and the
     * FROM_LESSONS origin.
     */
    @OnClick(R.id.buy_lesson_button)
    public void onBuyLessonClick(){
        BuyProVersionActivity.startActivity(getActivity(), Uri.parse(onlineFilePath), lessonId,BuyProVersionActivity.FROM_LESSONS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.school_fragment_lessonpage, null);
        ButterKnife.bind(this, root);

        Bundle args = getArguments();
        // Defaults to 0 when the fragment was created without newInstance.
        this.lessonId = args.getInt("lesson_id", 0);
        stepsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));

        // Views are bound by this point, so both loaders can write into them.
        loadStepsFromDb(lessonId);
        loadTitleFromDb(lessonId);
        // Hides the lock until checkPurchase decides it in onResume, which runs after this method.
        purchaseGroup.setVisibility(View.INVISIBLE);
        return root;
    }

    @Override
    public void onDestroyView() {
        // Cancelling here keeps query callbacks from writing to views after they are torn down.
        for (Subscription subscription : currentObservables) {
            subscription.unsubscribe();
        }
        ((BaseActivity)getActivity()).logScreenEnd("purchase_lock");
        super.onDestroyView();
    }

    /**
     * Both draw handlers pass the same arguments except the third: false here, true for the screen
     * button.
     */
    @OnClick(R.id.draw_ar_text)
    public void onDrawArClick(){
        ((MainActivity)getContext()).createNewProjectLessonWithCheck(lessonId,0,false,false);
    }

    @OnClick(R.id.draw_screen)
    public void onDrawScreenClick(View view){
        ((MainActivity)getContext()).createNewProjectLessonWithCheck(lessonId,0,true,false);
    }

    /**
     * The blocked list is reloaded before checkPurchase on every resume, so the lock decision
     * reflects a change made while the page was away.
     */
    @Override
    public void onResume() {
        super.onResume();
        bannerBlockedLessons = new PopupManager(getContext()).getBlockedLessons();
        checkPurchase(lessonId);
    }


}
