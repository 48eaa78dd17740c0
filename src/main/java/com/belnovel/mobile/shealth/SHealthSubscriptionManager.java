package com.belnovel.mobile.shealth;

import com.samsung.android.sdk.healthdata.HealthDataObserver;
import com.samsung.android.sdk.healthdata.HealthDataStore;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manager for the native Health Data Observers used by subscriptions for data tracked by Samsung Health.
 */
class SHealthSubscriptionManager {

    private final HealthDataStore dataStore;
    private final SHealthObserverProvider observerProvider;

    /**
     * Keyed by data type, this map holds at most one subscription, and so one observer, per type.
     */
    private final Map<String, SHealthDataSubscription> subscriptions = new ConcurrentHashMap<>();

    /**
     * Creates a new subscriptionManager with the given HealthDataStore to be used to create and retain observers.
     *
     * @param dataStore A data store for an interface to SHealth
     * @param provider  A provider to get the appropriate subscriptions for the data type
     */
    SHealthSubscriptionManager(HealthDataStore dataStore, SHealthObserverProvider provider) {
        this.dataStore = dataStore;
        observerProvider = provider;
    }

    /**
     * Add an observer for the given data type, unless one is already registered.
     *
     * @param dataType The data type for which we are adding an observer (ex: HealthConstants.Steps.HEALTH_DATA_TYPE)
     * @return Returns whether a new observer was added
     */
    boolean addSubscription(String dataType) throws IllegalStateException, IllegalArgumentException {

        boolean addedSubscription = false;

        // Checking, registering and storing happen under one lock, so concurrent adds or removes
        // for a type cannot create a second observer. A type is stored only once its observer is
        // registered, so a failed registration can be tried again.
        synchronized (subscriptions) {
            if (!subscriptions.containsKey(dataType)) {

                // Provide the subscription associated with the data type
                SHealthDataSubscription subscription = observerProvider.provide(dataType);

                HealthDataObserver.addObserver(getDataStore(), dataType, subscription);
                subscriptions.put(dataType, subscription);
                addedSubscription = true;
            }
        }

        return addedSubscription;
    }

    public Set<String> getCurrentSubscriptions() {
        // This returns a live view, not a copy. Removing a key through it drops the entry without
        // unregistering its observer.
        return subscriptions.keySet();
    }

    public HealthDataStore getDataStore() {
        return dataStore;
    }

    /**
     * Removes an observer from the current set of subscriptions
     *
     * @param dataType The data type for which we would like to remove an observer.
     */
    boolean removeSubscription(String dataType) {
        boolean removedSubscription = false;

        synchronized (subscriptions) {
            // An unknown or already removed type returns false, and the SDK is not called.
            SHealthDataSubscription subscription = subscriptions.remove(dataType);

            if (subscription != null) {
                HealthDataObserver.removeObserver(getDataStore(), subscription);
                removedSubscription = true;
            }
        }

        return removedSubscription;
    }

}
