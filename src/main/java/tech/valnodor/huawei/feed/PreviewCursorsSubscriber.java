/*
 * Last step of FeedPageFragment's query chain. It receives the list of preview cursors for the
 * section ids and either fills the fragment's list or shows its not-found view. It reaches the
 * fragment through parent.parent, takes the section names from PreviewFilesSubscriber and uses its
 * own sectionIds.
 */
package tech.valnodor.huawei.feed;

import android.database.Cursor;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;

class PreviewCursorsSubscriber implements Action1<List<Cursor>> {
    final PreviewFilesSubscriber parent;
    final ArrayList sectionIds;

    PreviewCursorsSubscriber(PreviewFilesSubscriber parent, ArrayList sectionIds) {
        this.parent = parent;
        this.sectionIds = sectionIds;
    }

    @Override
    public void call(List<Cursor> cursors) {
        // The page may have been left before the query answered.
        if (parent.parent.fragment.feedRecycler == null) return;
        if (cursors.size()>0){
            // Besides the cursors, names and ids, the adapter gets getUnlockedSectionsIds for the
            // fragment's parentId, together with the parentId itself.
            parent.parent.fragment.feedPageAdapter = new FeedPageAdapter(cursors,parent.sectionNames,sectionIds,parent.parent.fragment.mDbHelper.getUnlockedSectionsIds(parent.parent.fragment.parentId),parent.parent.fragment.parentId);
            parent.parent.fragment.feedRecycler.setAdapter(parent.parent.fragment.feedPageAdapter);
            parent.parent.fragment.feedRecycler.setVisibility(View.VISIBLE);
            parent.parent.fragment.notFoundContainer.setVisibility(View.INVISIBLE);
        }
        else {
            // An empty list, for example from a search word that matches no section, hides the
            // list and shows notFoundContainer.
            parent.parent.fragment.feedRecycler.setVisibility(View.INVISIBLE);
            parent.parent.fragment.notFoundContainer.setVisibility(View.VISIBLE);
        }
    }
}
