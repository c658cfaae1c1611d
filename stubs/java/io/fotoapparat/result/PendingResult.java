package io.fotoapparat.result;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Fotoapparat 1.x's pending result: hands the result to the callback on the main
 * thread.
 */
public class PendingResult<T> {
    private final T result;

    PendingResult(T result) {
        this.result = result;
    }

    public void whenAvailable(final Callback<T> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }

    public interface Callback<T> {
        void onResult(T result);
    }
}
