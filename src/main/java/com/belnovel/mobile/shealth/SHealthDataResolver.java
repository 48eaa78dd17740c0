/*
 * Wraps the Samsung Health data resolver. Each read builds a ReadRequest for one data type and
 * filter. When the asynchronous result arrives, every item is copied into a Record and the whole
 * list goes to the listener as one batch. A SecurityException or IllegalStateException thrown
 * while the request is built or issued is reported to the listener as an SHealthError rather than
 * thrown. The device manager turns each item's source device id into a model name.
 */
package com.belnovel.mobile.shealth;

import android.os.Handler;

import com.samsung.android.sdk.healthdata.HealthData;
import com.samsung.android.sdk.healthdata.HealthDataResolver;
import com.samsung.android.sdk.healthdata.HealthDevice;
import com.samsung.android.sdk.healthdata.HealthDeviceManager;
import com.samsung.android.sdk.healthdata.HealthResultHolder;
import com.belnovel.common.BelnovelLog;
import com.belnovel.mobile.record.Record;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads Samsung Health data and turns each item into a {@link Record}.
 */
class SHealthDataResolver {

    /**
     * Only sleep and the daily step trend need special handling here; all other types are read the
     * same way.
     */
    private static final String SLEEP = "com.samsung.health.sleep";
    private static final String STEP_DAILY_TREND = "com.samsung.shealth.step_daily_trend";

    /**
     * Receives the records of one read, or the error that stopped it.
     */
    interface SHealthDataListener {
        void onError(SHealthError error);

        void onSHealthDataResult(Collection<Record> records);
    }

    private final HealthDataResolver nativeResolver;
    private final HealthDeviceManager deviceManager;

    /**
     * @param handler The thread the native resolver delivers its results on, and so the thread the
     *                listeners are called on; the native resolver already holds it.
     */
    SHealthDataResolver(HealthDataResolver nativeResolver, HealthDeviceManager deviceManager, Handler handler) {
        this.nativeResolver = nativeResolver;
        this.deviceManager = deviceManager;
    }

    HealthDataResolver getNativeResolver() {
        return nativeResolver;
    }

    /**
     * Items created or updated at or after the given time. An item's update time is never before
     * its creation time, so the update time alone decides.
     */
    static HealthDataResolver.Filter createdOrUpdatedFilter(long time) {
        // Example: with time 1,000, an item updated at 1,000 or later is kept, whatever its
        // creation time.
        return HealthDataResolver.Filter.greaterThanEquals("update_time", time);
    }

    static HealthDataResolver.Filter createIdentifierFilter(String id) {
        return HealthDataResolver.Filter.eq("datauuid", id);
    }

    /**
     * Each type is read on its own, and each read's records reach the listener as one batch.
     */
    void read(Set<String> dataTypes, HealthDataResolver.Filter filter, SHealthDataListener listener) {
        // An empty set issues no read and never calls the listener. Otherwise the listener gets
        // one callback per type, each either a batch or an error.
        for (String dataType : dataTypes) {
            read(dataType, filter, listener);
        }
    }

    void readSleep(HealthDataResolver.Filter filter, SHealthDataListener listener) {
        read(SLEEP, filter, listener);
    }

    /**
     * Items that start at or after the given time. Daily step trends have no start time and are
     * dated by their day instead.
     */
    void readStartSinceTime(String dataType, long sinceTime, SHealthDataListener listener) {
        // Example: for the daily step trend the filter is day_time >= sinceTime; for any other
        // type it is start_time >= sinceTime.
        read(dataType, HealthDataResolver.Filter.greaterThanEquals(startProperty(dataType), sinceTime), listener);
    }

    private void read(final String dataType, HealthDataResolver.Filter filter, final SHealthDataListener listener) {
        // Only failures thrown while the request is built or issued are caught here; anything
        // thrown later inside onResult is outside this try.
        try {
            HealthDataResolver.ReadRequest request = new HealthDataResolver.ReadRequest.Builder()
                    .setDataType(dataType)
                    .setFilter(filter)
                    .build();

            nativeResolver.read(request).setResultListener(new HealthResultHolder.ResultListener<HealthDataResolver.ReadResult>() {
                @Override
                public void onResult(HealthDataResolver.ReadResult result) {
                    // An empty result still calls the listener, with an empty list.
                    List<Record> records = new ArrayList<>();
                    for (HealthData item : result) {
                        records.add(toRecord(dataType, item));
                    }
                    // The result is closed after every item is copied and before the listener
                    // runs, so it is closed even if the listener throws.
                    result.close();
                    listener.onSHealthDataResult(records);
                }
            });
        } catch (SecurityException securityException) {
            BelnovelLog.w("No permission to read %s: %s", dataType, securityException.getMessage());
            listener.onError(SHealthError.INVALID_PERMISSION);
        } catch (IllegalStateException illegalStateException) {
            BelnovelLog.w("Samsung Health is not connected: %s", illegalStateException.getMessage());
            listener.onError(SHealthError.CONNECTION_FAILED);
        }
    }

    /**
     * An item without an end time ends when it starts.
     */
    private Record toRecord(String dataType, HealthData item) {
        // Every property the item reports is copied by name as its raw value, so the record's
        // fields mirror the item.
        Map<String, Object> fields = new HashMap<>();
        for (String property : item.keySet()) {
            fields.put(property, item.get(property));
        }
        // The start property is chosen the same way as the filter in readStartSinceTime, so
        // records and filters agree on dates.
        long start = item.getLong(startProperty(dataType));
        // Example: an item with start_time 2,000 and no end_time gives a record spanning 2,000 to
        // 2,000.
        long end = item.get("end_time") != null ? item.getLong("end_time") : start;
        // A source device the device manager does not know gives a null device name rather than a
        // failure.
        HealthDevice device = deviceManager.getDeviceByUuid(item.getSourceDevice());
        return new Record(dataType, start, end, fields, device != null ? device.getModel() : null);
    }

    private static String startProperty(String dataType) {
        return STEP_DAILY_TREND.equals(dataType) ? "day_time" : "start_time";
    }
}
