/*
 * STAND-IN for Samsung's Health Data SDK (see SamsungHealthApp): the connection to Samsung Health.
 */
package com.samsung.android.sdk.healthdata;

import android.content.Context;

public class HealthDataStore {

    public interface ConnectionListener {
        void onConnected();

        void onConnectionFailed(HealthConnectionErrorResult error);

        void onDisconnected();
    }

    private final ConnectionListener listener;
    private volatile boolean connected;

    public HealthDataStore(Context context, ConnectionListener listener) {
        this.listener = listener;
    }

    /**
     * Connects, or fails with the error that SamsungHealthApp was given, and tells the listener.
     */
    public void connectService() {
        // The listener is called before this returns, on the caller's thread, whereas the real SDK
        // binds to Samsung Health and answers later.
        HealthConnectionErrorResult error = SamsungHealthApp.connectionError();
        if (error != null) {
            connected = false;
            listener.onConnectionFailed(error);
        } else {
            connected = true;
            listener.onConnected();
        }
    }

    public void disconnectService() {
        connected = false;
    }

    void checkConnected() {
        if (!connected) {
            throw new IllegalStateException("Samsung Health is not connected");
        }
    }
}
