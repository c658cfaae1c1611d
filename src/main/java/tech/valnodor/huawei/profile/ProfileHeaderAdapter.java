/*
 * Shows a fixed array of strings as checkable text items, with exactly one checked item tracked by
 * position in mClickedId, which starts at 0. Each holder forwards its click, with the adapter
 * position, to the listener given to the constructor. The check mark moves only when setSelected
 * is called.
 */
package tech.valnodor.huawei.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import tech.valnodor.huawei.R;
import tech.valnodor.huawei.view.CheckableTextView;
import tech.valnodor.huawei.view.OnRecyclerItemClickListener;

public class ProfileHeaderAdapter extends RecyclerView.Adapter<ProfileHeaderAdapter.ViewHolder> {

    private String[] mDataset;
    private OnRecyclerItemClickListener mOnItemClick = null;
    /**
     * Position of the checked item, not an id; only setSelected changes it.
     */
    int mClickedId = 0;

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        public CheckableTextView mTextView;
        OnRecyclerItemClickListener onItemClick;

        public ViewHolder(CheckableTextView v) {
            super(v);
            mTextView = v;
            mTextView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            onItemClick.onClick(getAdapterPosition());
        }
    }

    public ProfileHeaderAdapter(String[] myDataset, OnRecyclerItemClickListener onItemClick) {
        mDataset = myDataset;
        mOnItemClick = onItemClick;
    }

    @Override
    public int getItemCount() {
        return mDataset.length;
    }

    /**
     * Rebinds only the old and new positions. Example: with 0 checked, setSelected(2) sets
     * mClickedId to 2 and refreshes items 2 and 0, while a second setSelected(2) does nothing.
     */
    public void setSelected(int id){
        if (id != mClickedId) {
            int p = mClickedId;
            mClickedId = id;
            notifyItemChanged(id);
            notifyItemChanged(p);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.mTextView.setText(mDataset[position]);
        if (position == mClickedId){
            holder.mTextView.setChecked(true);
        } else {
            holder.mTextView.setChecked(false);
        }
    }

    @Override
    public ProfileHeaderAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        CheckableTextView v = (CheckableTextView) inflater.inflate(R.layout.feed_fragment_header_item, parent, false);
        ViewHolder vh = new ViewHolder(v);
        // The listener is copied into each holder because the static holder class cannot reach the
        // adapter's field.
        vh.onItemClick = mOnItemClick;
        return vh;
    }
}
