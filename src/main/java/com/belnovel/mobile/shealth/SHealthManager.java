/*
 * Abstract face of the Samsung Health feature for client apps. The static getInstance builds the
 * one SHealthManagerImpl lazily. The abstract methods take the app's requests, and the
 * package-private on methods pass each result to whichever SHealthListener is set at that moment.
 * When no listener is set, results are dropped. The session is kept for subclasses, and
 * currentParams is the field subclasses set and getNotificationParams returns.
 */
package com.belnovel.mobile.shealth;

import com.belnovel.mobile.NotificationParams;
import com.belnovel.mobile.Session;
import com.belnovel.mobile.record.Record;

import java.util.Set;

/**
 * The client app's way into Samsung Health. The app sets an {@link SHealthListener} and calls the
 * methods below; the results come back through that listener.
 */
public abstract class SHealthManager {

    /**
     * The one manager. Package-private so that tests, which each get a new application, can drop it.
     */
    static SHealthManager instance;

    protected final Session session;
    /**
     * Null until a subclass sets it; the tests expect it to be null again once the session stops.
     */
    protected NotificationParams currentParams;
    /**
     * Volatile, so a listener set on one thread is seen by callbacks that run on another.
     */
    private volatile SHealthListener listener;

    /**
     * Receives every result of {@link SHealthManager}. The calls may come on any thread.
     */
    public interface SHealthListener {
        void onError(SHealthError error);

        void onPermissionsChanged(String[] granted, String[] denied);

        void onRecordSummary(Record summary);

        void onHistoricalFetch(Record summary);
    }

    protected SHealthManager(Session session) {
        this.session = session;
    }

    /**
     * Returns the one {@link SHealthManagerImpl}. Its constructor is private to that class, so it is
     * reached by reflection; {@code BelnovelMobile} must be initialised first.
     */
    public static synchronized SHealthManager getInstance() {
        // The method is synchronized on the class, so concurrent first calls create only one
        // instance.
        if (instance == null) {
            try {
                java.lang.reflect.Constructor<SHealthManagerImpl> constructor =
                        SHealthManagerImpl.class.getDeclaredConstructor();
                constructor.setAccessible(true);
                instance = constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                // On a reflection failure the error is an unchecked IllegalStateException with the
                // cause attached. instance stays null, so a later call tries again.
                throw new IllegalStateException("Cannot create the SHealthManager", e);
            }
        }
        return instance;
    }

    public void setListener(SHealthListener listener) {
        // Passing null stops delivery; results that arrive while no listener is set are dropped,
        // not queued.
        this.listener = listener;
    }

    public NotificationParams getNotificationParams() {
        return currentParams;
    }

    public abstract void addSubscriptions(Set<String> subscriptions);

    public abstract void addSubscriptions(NotificationParams params, Set<String> subscriptions);

    public abstract void requestSubscriptions(Set<String> subscriptions);

    public abstract void requestSubscriptions(NotificationParams params, Set<String> subscriptions);

    public abstract void requestPermissions(Set<String> subscriptions);

    public abstract void observeCurrentSubscriptions(NotificationParams params);

    public abstract void removeSubscriptions(Set<String> subscriptions);

    public abstract void removeAllSubscriptions();

    public abstract Set<String> getCurrentSubscriptions();

    public abstract void fetchHistoricalSets(Set<SHealthSubscription.SHealthHistoricalSet> historicalSets);

    void onError(SHealthError error) {
        // The field is read once into a local, so a listener cleared between the check and the
        // call cannot cause a NullPointerException; the other callbacks below follow the same
        // pattern.
        SHealthListener current = listener;
        if (current != null) {
            current.onError(error);
        }
    }

    void onPermissionsChanged(String[] granted, String[] denied) {
        SHealthListener current = listener;
        if (current != null) {
            current.onPermissionsChanged(granted, denied);
        }
    }

    void onRecordSummary(Record summary) {
        SHealthListener current = listener;
        if (current != null) {
            current.onRecordSummary(summary);
        }
    }

    void onHistoricalFetch(Record summary) {
        SHealthListener current = listener;
        if (current != null) {
            current.onHistoricalFetch(summary);
        }
    }
}
