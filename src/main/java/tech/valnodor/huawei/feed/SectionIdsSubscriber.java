/*
 * First callback of FeedPageFragment's query chain. It receives the section names from
 * getSectionsNames, queries getSectionsIds for the same parent, and passes the names along with
 * the ids to PreviewFilesSubscriber on the main thread.
 */
package tech.valnodor.huawei.feed;

import java.util.ArrayList;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

import tech.valnodor.huawei.view.L;

class SectionIdsSubscriber implements Action1<ArrayList<String>> {
    final FeedPageFragment fragment;

    SectionIdsSubscriber(FeedPageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void call(ArrayList<String> sectionNames) {
        try {
            // parentId and searchWord are read from the fragment when this call runs, not when
            // loadFromDb started the chain.
            fragment.mDbHelper.getSectionsIds(fragment.parentId,fragment.searchWord)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new PreviewFilesSubscriber(this, sectionNames), new Action1<Throwable>() {
                        @Override
                        public void call(Throwable t) {
                            L.e("ValnoDorApi", "ERROR:"+t.getMessage());
                        }
                    });
        } catch (Exception e) {
            L.e("ValnoDorApi", "ERROR:"+e.getMessage());
            e.printStackTrace();
        }
    }
}
