/*
 * Shows the files of one section in a grid, with a lock overlay for locked sections. newInstance
 * stores the section id under "section_id". onCreateView binds the views, sets a grid whose column
 * count comes from resources, and subscribes to getFiles. Each Cursor that arrives on the main
 * thread becomes a new FeedSectionPageAdapter carrying the section's locked flag. The overlay's
 * visibility is decided right away, while the query may still be running. onDestroyView cancels
 * the subscription before it clears the recycler.
 */
package tech.valnodor.huawei.feed;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import rx.android.schedulers.AndroidSchedulers;
import rx.Subscription;
import rx.functions.Action1;

import tech.valnodor.huawei.R;
import tech.valnodor.huawei.application.BaseActivity;
import tech.valnodor.huawei.application.BaseFragment;
import tech.valnodor.huawei.database.table.ValnoDorDatabaseHelper;
import tech.valnodor.huawei.purchase.Products;
import tech.valnodor.huawei.view.L;

public class FeedSectionPageFragment extends BaseFragment {

    int type;
    private FeedSectionPageAdapter feedSectionPageAdapter;
    /**
     * The subscription is kept so that onDestroyView can cancel the query.
     */
    private Subscription filesSubscription;

    @BindView(R.id.feed_recycler)
    RecyclerView feedRecycler;
    @BindView(R.id.purchase_lock)
    View lock;

    public static Fragment newInstance(int id) {
        Fragment fragment = new FeedSectionPageFragment();
        Bundle args = new Bundle();
        args.putInt("section_id", id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.feed_section_fragment_page, null);
        ButterKnife.bind(this, rootView);
        // The column count is a resource integer, so it can differ between resource
        // configurations.
        int columnCount = getResources().getInteger(R.integer.feed_column_count);
        feedRecycler.setLayoutManager(new GridLayoutManager(getContext(),columnCount));
        // sectionId is effectively final, which lets the anonymous callback below use it.
        int sectionId = getArguments().getInt("section_id");
        final ValnoDorDatabaseHelper mDbHelper  = new ValnoDorDatabaseHelper(getActivity().getApplicationContext());
        try {
            filesSubscription = mDbHelper.getFiles(sectionId)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Action1<Cursor>() {
                                @Override
                                public void call(Cursor c) {
                                    // Every emitted Cursor replaces the adapter and asks
                                    // isLockedSection again for the same id.
                                    feedSectionPageAdapter = new FeedSectionPageAdapter(c,mDbHelper.isLockedSection(sectionId));
                                    feedRecycler.setAdapter(feedSectionPageAdapter);
                            }
                            }, new Action1<Throwable>() {
                                @Override
                                public void call(Throwable t) {
                                    L.e("ValnoDorApi", "ERROR:"+t.getMessage());
                                }
                            });

        } catch (Exception e) {
            e.printStackTrace();
            L.e("ValnoDorApi", "ERROR:"+e.getMessage());
        }
        lock.setVisibility(View.INVISIBLE);
        // The overlay shows only when all three hold: isSamsungVersion is false, the section is
        // locked and the product is not unlocked. This is the same test the adapter applies on a
        // click.
        if (!BaseActivity.isSamsungVersion && mDbHelper.isLockedSection(sectionId) && !Products.PRODUCTS.isUnlocked())
            lock.setVisibility(View.VISIBLE);
        else lock.setVisibility(View.INVISIBLE);

        return rootView;
    }



    @Override
    public void onDestroyView() {
        // The field stays null if building the query threw inside the try, hence the check.
        if (filesSubscription != null) {
            // Once unsubscribed, no late Cursor can reach the recycler that is set to null below.
            filesSubscription.unsubscribe();
            filesSubscription = null;
        }
        feedSectionPageAdapter = null;
        feedRecycler.setAdapter(null);
        feedRecycler = null;
        super.onDestroyView();
    }

}
