/*
 * STAND-IN for Samsung's Health Data SDK (see SamsungHealthApp): told on its handler when data of
 * the type it observes arrives in Samsung Health.
 */
package com.samsung.android.sdk.healthdata;

import android.os.Handler;

public abstract class HealthDataObserver {

    private final Handler handler;

    public HealthDataObserver(Handler handler) {
        this.handler = handler;
    }

    public abstract void onChange(String dataTypeName);

    public static void addObserver(HealthDataStore store, String dataTypeName, HealthDataObserver observer) {
        store.checkConnected();
        SamsungHealthApp.observe(dataTypeName, observer);
    }

    public static void removeObserver(HealthDataStore store, HealthDataObserver observer) {
        SamsungHealthApp.stopObserving(observer);
    }

    void notifyChange(final String dataTypeName) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onChange(dataTypeName);
            }
        });
    }
}
