/*
 * Watches one S Health data type and turns its changes into created-or-updated reads through the
 * resolver. The constructor at once reads everything changed since local midnight. Each onChange
 * callback then reads what changed since lastReadTime. Both paths start the read and then call
 * updateLastReadTime, so the next window begins at that moment and is saved in preferences under
 * the data type key. Results and failures pass through one shared listener to the abstract
 * onRecords and onError hooks.
 */
package com.belnovel.mobile.shealth;

import android.content.SharedPreferences;
import android.os.Handler;

import com.samsung.android.sdk.healthdata.HealthDataObserver;
import com.belnovel.mobile.record.Record;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.threeten.bp.Instant;

abstract class SHealthDataSubscription extends HealthDataObserver {

    private final String dataType;
    protected final SHealthDataResolver resolver;
    protected final SharedPreferences preferences;
    protected long lastReadTime;

    /**
     * Used by the constructor read and by every onChange read. It copies each result into a new
     * ArrayList and labels it with this subscription's own dataType, not the type that onChange
     * received.
     */
    protected final SHealthDataResolver.SHealthDataListener dataListener = new SHealthDataResolver.SHealthDataListener() {

        @Override
        public void onError(SHealthError error) {
            SHealthDataSubscription.this.onError(error);
        }

        @Override
        public void onSHealthDataResult(Collection<Record> records) {
            SHealthDataSubscription.this.onRecords(dataType, new ArrayList<>(records));
        }
    };

    SHealthDataSubscription(Handler handler, String dataType, SHealthDataResolver resolver, SharedPreferences preferences) {
        super(handler);
        this.dataType = dataType;
        this.resolver = resolver;
        this.preferences = preferences;

        // This is midnight of the current local day, so a subscription created at 14:30 first
        // reads everything created or updated since 00:00.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);

        //Just pull everything from today so we can aggregate both new and updated daily summaries
        lastReadTime = preferences.getLong(dataType, today.getTimeInMillis());
        resolver.read(Collections.singleton(dataType),
                SHealthDataResolver.createdOrUpdatedFilter(today.getTimeInMillis()), dataListener);

        updateLastReadTime();
    }

    public String getDataType() {
        return dataType;
    }

    @Override
    public void onChange(String dataType) {
        // Reads the type reported by the observer callback.
        resolver.read(Collections.singleton(dataType),
                SHealthDataResolver.createdOrUpdatedFilter(lastReadTime), dataListener);
        updateLastReadTime();
    }

    protected void updateLastReadTime() {
        lastReadTime = Instant.now().toEpochMilli();
        preferences.edit().putLong(getDataType(), lastReadTime).apply();
    }

    abstract void onError(SHealthError error);

    abstract void onRecords(String dataType, List<Record> records);
}
