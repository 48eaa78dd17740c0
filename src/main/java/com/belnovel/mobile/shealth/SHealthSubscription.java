/*
 * Non-instantiable holder of the request types a client passes to the manager;
 * SHealthHistoricalSet wraps a set of data type names, stored as given without copying.
 */
package com.belnovel.mobile.shealth;

import java.util.Set;

/**
 * What a client app asks of Samsung Health.
 */
public final class SHealthSubscription {

    private SHealthSubscription() {
    }

    /**
     * A set of data types that a client asks history for.
     */
    public static class SHealthHistoricalSet {

        public final Set<String> dataTypes;

        public SHealthHistoricalSet(Set<String> dataTypes) {
            this.dataTypes = dataTypes;
        }
    }
}
