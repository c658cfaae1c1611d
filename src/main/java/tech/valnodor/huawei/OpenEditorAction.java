/*
 * Final subscriber step of the asset-to-sketch chain. It clears the wait indicator and, when a
 * file path arrives, opens the sketch editor with that path and the runnable's asset index.
 */
package tech.valnodor.huawei;

import rx.functions.Action1;

import tech.valnodor.huawei.pictureedit.SketchEditActivity;

class OpenEditorAction implements Action1<String> {
    final SketchConversionRunnable runnable;
    OpenEditorAction(SketchConversionRunnable runnable){
        this.runnable = runnable;
    }
    @Override
    public void call(String s) {
        runnable.activity.hideWait();
        if (s != null) {
            SketchEditActivity.startActivity(runnable.activity, s, runnable.assetIndex);
        }
    }
}
