package com.huawei.hmf.tasks;

/**
 * Stand-in for HMS tasks' success listener (com.huawei.hmf.tasks).
 */
public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
