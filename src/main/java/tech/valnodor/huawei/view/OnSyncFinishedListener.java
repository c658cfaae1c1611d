package tech.valnodor.huawei.view;

/**
 * Called once a single project or media sync has ended.
 */
public interface OnSyncFinishedListener {
    void onFinish();
}
