package tech.valnodor.huawei.pictureedit;

/**
 * Callback that receives a single scroll offset.
 */
public interface OnExpandListener {
    void onScroll(int offset);
}
