/*
 * Builds and starts the RxJava chain that turns one asset bitmap into an editable sketch.
 * ConvertBitmapToSketch runs on the io scheduler, ShowWaitAction fires when subscribe is called,
 * and OpenEditorAction or the error action runs on the main thread. All three reach MainActivity
 * through this runnable's fields.
 */
package tech.valnodor.huawei;

import android.graphics.Bitmap;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import tech.valnodor.huawei.view.L;

class SketchConversionRunnable implements Runnable {
    final int assetIndex;
    final MainActivity activity;
    private final Bitmap bitmap;

    SketchConversionRunnable(MainActivity activity, final Bitmap bitmap, final int assetIndex){
        this.activity = activity;
        this.bitmap = bitmap;
        this.assetIndex = assetIndex;
    }

    @Override
    public void run() {
        // currentObservables becomes null in onDestroy, so a run after that starts nothing.
        // Otherwise the subscription is kept so that onDestroy can unsubscribe it.
        if (activity.currentObservables != null) {
            activity.currentObservables.add(
                    Observable.just(bitmap)
                    .map(new ConvertBitmapToSketch(this))
                    .doOnError(new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            L.e("error", "error occured: " + throwable.getMessage());
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(new ShowWaitAction(this))
                    .subscribe(new OpenEditorAction(this), new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            // already logged in doOnError above
                            activity.hideWait();
                        }
                    })
            );
        }
    }
}
