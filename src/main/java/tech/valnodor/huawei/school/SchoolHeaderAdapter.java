/*
 * Shows the header tab titles as checkable text items in a RecyclerView and reports taps by
 * position. Each holder receives the adapter's click listener when it is created and passes its
 * current adapter position to it. In the fragment, that listener changes the pager page, and page
 * changes call setSelected to move the check mark.
 */
package tech.valnodor.huawei.school;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import tech.valnodor.huawei.R;
import tech.valnodor.huawei.view.CheckableTextView;
import tech.valnodor.huawei.view.OnRecyclerItemClickListener;

public class SchoolHeaderAdapter extends RecyclerView.Adapter<SchoolHeaderAdapter.ViewHolder> {
    private String[] mDataset;
    private OnRecyclerItemClickListener mOnItemClick = null;
    /**
     * Index of the checked tab; it starts at 0, the first title.
     */
    int mClickedId = 0;

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public CheckableTextView mTextView;
        OnRecyclerItemClickListener onItemClick;

        public ViewHolder(CheckableTextView v) {
            super(v);
            mTextView = v;
            mTextView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Uses the holder's current adapter position rather than the one it was bound at, so
            // the reported index follows later changes.
            onItemClick.onClick(getAdapterPosition());
        }
    }

    public SchoolHeaderAdapter(String[] myDataset, OnRecyclerItemClickListener onItemClick) {
        mDataset = myDataset;
        mOnItemClick = onItemClick;
    }

    @Override
    public SchoolHeaderAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                       int viewType) {
        CheckableTextView v = (CheckableTextView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.feed_fragment_header_item, parent, false);
        ViewHolder vh = new ViewHolder(v);
        vh.onItemClick = mOnItemClick;
        return vh;
    }

    @Override
    public void onBindViewHolder(SchoolHeaderAdapter.ViewHolder holder,
                                 int position) {
        holder.mTextView.setText(mDataset[position]);
        // Both branches set the checked state, because a recycled holder may still carry the check
        // from another row.
        if (position == mClickedId) {
            holder.mTextView.setChecked(true);
        } else {
            holder.mTextView.setChecked(false);
        }
    }

    @Override
    public int getItemCount() {
        // The tab count is the length of the titles array given to the constructor.
        return mDataset.length;
    }

    /**
     * Rebinds only the newly checked row and the previously checked one; selecting the row that is
     * already checked does nothing. Example: moving from 0 to 1 rebinds row 1, then row 0.
     */
    public void setSelected(int position) {
        if (position != mClickedId) {
            int i = mClickedId;
            mClickedId = position;
            notifyItemChanged(mClickedId);
            notifyItemChanged(i);
        }
    }
}
