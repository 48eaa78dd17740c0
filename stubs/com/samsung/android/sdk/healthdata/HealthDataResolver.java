/*
 * STAND-IN for Samsung's Health Data SDK (see SamsungHealthApp): reads the items of one data type
 * that match a filter. Reading needs a connection and the user's permission for that type.
 */
package com.samsung.android.sdk.healthdata;

import android.os.Handler;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class HealthDataResolver {

    private final HealthDataStore store;
    private final Handler handler;

    public HealthDataResolver(HealthDataStore store, Handler handler) {
        this.store = store;
        this.handler = handler;
    }

    /**
     * The items are chosen when the request is made; the result comes on this resolver's handler.
     */
    public HealthResultHolder<ReadResult> read(ReadRequest request) {
        store.checkConnected();
        if (!SamsungHealthApp.isAllowed(request.dataType)) {
            throw new SecurityException("No permission to read " + request.dataType);
        }
        return new HealthResultHolder<>(handler,
                new ReadResult(SamsungHealthApp.read(request.dataType, request.filter)));
    }

    /**
     * A condition on one property of an item.
     */
    public abstract static class Filter {

        abstract boolean matches(HealthData item);

        public static Filter eq(final String property, final String value) {
            return new Filter() {
                @Override
                boolean matches(HealthData item) {
                    return value.equals(item.getString(property));
                }
            };
        }

        public static Filter greaterThanEquals(final String property, final Long value) {
            return new Filter() {
                @Override
                boolean matches(HealthData item) {
                    return item.get(property) != null && item.getLong(property) >= value;
                }
            };
        }
    }

    public static class ReadRequest {

        private final String dataType;
        private final Filter filter;

        ReadRequest(String dataType, Filter filter) {
            this.dataType = dataType;
            this.filter = filter;
        }

        public static class Builder {

            private String dataType;
            private Filter filter;

            public Builder setDataType(String dataType) {
                this.dataType = dataType;
                return this;
            }

            public Builder setFilter(Filter filter) {
                this.filter = filter;
                return this;
            }

            public ReadRequest build() {
                return new ReadRequest(dataType, filter);
            }
        }
    }

    public static class ReadResult implements Iterable<HealthData> {

        private List<HealthData> items;

        ReadResult(List<HealthData> items) {
            this.items = items;
        }

        /**
         * Releases the items; the real result holds a cursor until it is closed.
         */
        public void close() {
            items = Collections.emptyList();
        }

        @Override
        public Iterator<HealthData> iterator() {
            return items.iterator();
        }
    }
}
