/*
 * Process-wide singleton that holds the current user and a list of listeners. start stores the
 * user and then tells each listener; stop tells each listener with the old user and an empty
 * record list, and only then clears the user.
 */
package com.belnovel.mobile;

import com.belnovel.mobile.record.Record;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The session of the signed-in user. A client app starts it for a user and stops it when that user
 * leaves; the SDK's parts listen for both.
 */
public class Session {

    private static final Session INSTANCE = new Session();

    /**
     * A copy-on-write list, so a listener added while start or stop is looping is not seen by that
     * loop and causes no ConcurrentModificationException.
     */
    private final List<SessionConnectionListener> listeners = new CopyOnWriteArrayList<>();
    private volatile User user;

    public interface SessionConnectionListener {
        void onSessionStarted(User user);

        void onSessionStopped(User user, List<Record> records);
    }

    public static Session getInstance() {
        return INSTANCE;
    }

    public User getUser() {
        return user;
    }

    public void addSessionConnectionListener(SessionConnectionListener listener) {
        listeners.add(listener);
    }

    public void start(User user) {
        // The user is stored before the listeners run, so a listener that calls getUser already
        // sees the new user.
        this.user = user;
        for (SessionConnectionListener listener : listeners) {
            listener.onSessionStarted(user);
        }
    }

    /**
     * The listeners are told while the user is still set, so they can still act for that user.
     */
    public void stop() {
        User stoppedUser = user;
        for (SessionConnectionListener listener : listeners) {
            // Every listener gets the same empty, immutable record list.
            listener.onSessionStopped(stoppedUser, Collections.<Record>emptyList());
        }
        user = null;
    }
}
