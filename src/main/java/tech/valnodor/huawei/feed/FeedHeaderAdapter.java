/*
 * Shows one checkable title per cursor row in a RecyclerView and keeps at most one row checked.
 * Binding moves the cursor to the row's position and reads its "title" column. Taps go from the
 * ViewHolder to the listener as an adapter position. The adapter does not change the checked row
 * itself; the caller must call setSelected, which redraws the old and new rows.
 */
package tech.valnodor.huawei.feed;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import tech.valnodor.huawei.R;
import tech.valnodor.huawei.selectgallery.helpers.AlbumsHelper;
import tech.valnodor.huawei.view.CheckableTextView;
import tech.valnodor.huawei.view.OnRecyclerItemClickListener;

public class FeedHeaderAdapter extends RecyclerView.Adapter<FeedHeaderAdapter.ViewHolder> {

    /**
     * The cursor must have a "title" column. Each bind moves its position, so any other code
     * reading this cursor finds it at the last bound row.
     */
    private Cursor mDataset;
    private OnRecyclerItemClickListener mOnItemClick = null;
    /**
     * Position of the checked row; it starts at 0, so the first title is checked until setSelected
     * is called.
     */
    int mClickedId = 0;

    public FeedHeaderAdapter(Cursor myDataset, OnRecyclerItemClickListener listener) {
        mDataset = myDataset;
        mOnItemClick = listener;
    }

    @Override
    public FeedHeaderAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CheckableTextView v = (CheckableTextView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.feed_fragment_header_item, parent, false);

        ViewHolder vh = new ViewHolder(v);
        vh.onItemClick = mOnItemClick;
        return vh;
    }

    @Override
    public void onBindViewHolder(FeedHeaderAdapter.ViewHolder holder, int position) {

        Context context = AlbumsHelper.getContextFromView(holder.mTextView);
        mDataset.moveToPosition(position);
        String title = mDataset.getString(mDataset.getColumnIndex("title"));
        holder.mTextView.setText(title);


        // Both states are set because recycled holders keep whatever checked state they had for
        // their previous row.
        if (position == mClickedId) {
            holder.mTextView.setChecked(true);
        } else {
            holder.mTextView.setChecked(false);
        }
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.mTextView.getLayoutParams();
        // Only the first title gets the left margin, which lines the list up with the page edge.
        // Other rows are reset to 0 because a recycled holder may still carry the first row's
        // margin.
        if (position == 0) {
            params.setMarginStart((int) context.getResources().getDimension(R.dimen.main_left_margin));
        } else {
            params.setMarginStart(0);
        }
        holder.mTextView.setLayoutParams(params);
    }

    @Override
    public int getItemCount() {
        return mDataset.getCount();
    }

    /**
     * The new and old positions are both redrawn, so the check moves. For example, setSelected(3)
     * while row 1 is checked rebinds rows 3 and 1. Selecting the row that is already checked just
     * redraws it twice.
     */
    public void setSelected(int i) {
        int oldPosition = mClickedId;
        mClickedId = i;
        notifyItemChanged(mClickedId);
        notifyItemChanged(oldPosition);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public CheckableTextView mTextView;
        OnRecyclerItemClickListener onItemClick;

        public ViewHolder(CheckableTextView textView) {
            super(textView);
            mTextView = textView;
            mTextView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition returns -1 (NO_POSITION) while the holder is being removed, and
            // that value is passed to the listener unchanged.
            onItemClick.onClick(getAdapterPosition());
        }
    }
}
