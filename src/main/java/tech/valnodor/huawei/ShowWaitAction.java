/*
 * Shows the activity's wait indicator when the sketch conversion chain is subscribed, before any
 * conversion work runs.
 */
package tech.valnodor.huawei;

import rx.functions.Action0;

class ShowWaitAction implements Action0 {
    final SketchConversionRunnable runnable;
    ShowWaitAction(SketchConversionRunnable runnable){
        this.runnable = runnable;
    }
    @Override
    public void call() {
        runnable.activity.showWait();
    }
}
