/*
 * Middle step of FeedPageFragment's query chain. It receives section ids from getSectionsIds and
 * queries getPreviewFiles with them. The resulting cursors, the ids and the names kept from the
 * earlier step then go to PreviewCursorsSubscriber on the main thread. An exception thrown while
 * building the query is not caught in this class.
 */
package tech.valnodor.huawei.feed;

import java.util.ArrayList;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

import tech.valnodor.huawei.view.L;

class PreviewFilesSubscriber implements Action1<ArrayList<Integer>> {
    final SectionIdsSubscriber parent;
    final ArrayList sectionNames;

    PreviewFilesSubscriber(SectionIdsSubscriber parent, ArrayList names) {
        this.parent = parent;
        this.sectionNames = names;
    }

    @Override
    public void call(ArrayList<Integer> sectionIds) {
        // mDbHelper is read from the fragment when this runs, so it is whatever helper the latest
        // loadFromDb created.
        parent.fragment.mDbHelper.getPreviewFiles(sectionIds)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new PreviewCursorsSubscriber(this, sectionIds), new Action1<Throwable>() {
                    @Override
                    public void call(Throwable t) {
                        L.e("ValnoDorApi", "ERROR:"+t.getMessage());
                    }
                });
    }
}
