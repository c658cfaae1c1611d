package tech.valnodor.huawei.view;

/**
 * Receives the adapter position of the tapped item.
 */
public interface OnRecyclerItemClickListener {
    void onClick(int position);
}
