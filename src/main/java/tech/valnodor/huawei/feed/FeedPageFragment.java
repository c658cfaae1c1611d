/*
 * Lists the sections under one parent id in a vertical list, filtered by a search word.
 * newInstance stores the id in the arguments, and onCreateView restores the saved word, binds the
 * views, reads the id and calls loadFromDb. loadFromDb starts a chain of queries:
 * SectionIdsSubscriber, PreviewFilesSubscriber and PreviewCursorsSubscriber each run the next
 * query on the main thread. The last one fills feedPageAdapter or shows notFoundContainer. The
 * subscribers read mDbHelper, parentId, searchWord and the bound views straight off this fragment,
 * and setSearch reruns the whole chain with a new word.
 */
package tech.valnodor.huawei.feed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import icepick.Icepick;
import icepick.State;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

import tech.valnodor.huawei.R;
import tech.valnodor.huawei.application.BaseFragment;
import tech.valnodor.huawei.database.table.ValnoDorDatabaseHelper;
import tech.valnodor.huawei.view.L;

public class FeedPageFragment extends BaseFragment {

    FeedPageAdapter feedPageAdapter;
    ValnoDorDatabaseHelper mDbHelper;
    private static final String PARENT_ID = "bundle_parent_id";

    @BindView(R.id.feed_recycler)
    RecyclerView feedRecycler;
    @BindView(R.id.not_found_container)
    View notFoundContainer;
    @State
    String searchWord = "";

    public int parentId;

    /**
     * Each call replaces mDbHelper with a new helper, and the later steps of the chain read that
     * field. parentId and searchWord must therefore be set before calling. Query errors go to the
     * error callback, while exceptions thrown while the query is being built land in the catch.
     */
    private void loadFromDb(){
        mDbHelper  = new ValnoDorDatabaseHelper(getActivity().getApplicationContext());
        try {
            mDbHelper.getSectionsNames(parentId,searchWord)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SectionIdsSubscriber(this), new Action1<Throwable>() {
                        @Override
                        public void call(Throwable t) {
                            L.e("ValnoDorApi", "ERROR:"+t.getMessage());
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            L.e("ValnoDorApi", "ERROR:"+e.getMessage());
        }
    }

    public static Fragment newInstance(int id) {
        Fragment fragment = new FeedPageFragment();
        Bundle args = new Bundle();
        args.putInt(PARENT_ID, id);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Restoring before loadFromDb means the first query uses the saved search word rather than
        // the empty default.
        Icepick.restoreInstanceState(this, savedInstanceState);
        View rootView = inflater.inflate(R.layout.feed_fragment_page, null);
        ButterKnife.bind(this, rootView);
        feedRecycler.setLayoutManager(new LinearLayoutManager(getContext(),LinearLayoutManager.VERTICAL,false));
        // The id must be read before loadFromDb, which passes it to getSectionsNames.
        parentId = getArguments().getInt(PARENT_ID);
        loadFromDb();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Setting feedRecycler to null here is what PreviewCursorsSubscriber checks for, so it can
        // drop answers that arrive after the view is gone.
        feedPageAdapter = null;
        feedRecycler.setAdapter(null);
        feedRecycler = null;
        super.onDestroyView();
    }

    /**
     * The query reads searchWord from the field directly, so the new word takes effect at once,
     * even before any save runs.
     */
    public void setSearch(String search){
        this.searchWord = search;
        loadFromDb();
    }

}
