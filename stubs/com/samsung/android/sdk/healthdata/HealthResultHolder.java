/*
 * STAND-IN for Samsung's Health Data SDK (see SamsungHealthApp): the pending result of a request,
 * handed to its listener on the request's handler.
 */
package com.samsung.android.sdk.healthdata;

import android.os.Handler;

public class HealthResultHolder<T> {

    public interface ResultListener<T> {
        void onResult(T result);
    }

    private final Handler handler;
    private final T result;

    HealthResultHolder(Handler handler, T result) {
        this.handler = handler;
        this.result = result;
    }

    public void setResultListener(final ResultListener<T> listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(result);
            }
        });
    }
}
