package com.belnovel.mobile.shealth;

import android.content.SharedPreferences;
import android.os.Handler;

import com.samsung.android.sdk.healthdata.HealthData;
import com.samsung.android.sdk.healthdata.HealthDataResolver;
import com.samsung.android.sdk.healthdata.HealthResultHolder;
import com.belnovel.common.BelnovelLog;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * SHealth Sleep Stage Subscription is basically the same as a typical subscription, but is for interacting
 * specifically with sleep stages within Samsung Health.  When sleep stages change, the sleeps they belong to are
 * read again.
 */
public abstract class SHealthSleepStageSubscription extends SHealthDataSubscription {

    /**
     * The data type is passed to the base class unchanged. onChange always reads sleep stages,
     * whatever type it is given.
     */
    SHealthSleepStageSubscription(Handler handler, String dataType, SHealthDataResolver resolver, SharedPreferences sharedPreferences) {
        super(handler, dataType, resolver, sharedPreferences);
    }

    /**
     * Overrides the onChange method of
     * {@link com.samsung.android.sdk.healthdata.HealthDataObserver}; will attempt to read in sleep stage data when it
     * changes and updates our record of the last read time.
     *
     * @param dataType The data type that changed to trigger this observation
     */
    @Override
    public void onChange(String dataType) {
        try {
            // The filter captures lastReadTime when the request is built. updateLastReadTime runs
            // right after the read is issued, not when its result arrives, so the next change
            // reads from the new time.
            HealthDataResolver.ReadRequest readRequest = new HealthDataResolver.ReadRequest.Builder()
                    .setDataType("com.samsung.health.sleep_stage")
                    .setFilter(SHealthDataResolver.createdOrUpdatedFilter(lastReadTime))
                    .build();

            resolver.getNativeResolver().read(readRequest).setResultListener(new HealthResultHolder.ResultListener<HealthDataResolver.ReadResult>() {
                @Override
                public void onResult(HealthDataResolver.ReadResult sleepStages) {
                    // Unique sleep Ids that we will need to read in the data for
                    Set<String> uniqueSleepIds = new HashSet<>();

                    Iterator<HealthData> healthDataIterator = sleepStages.iterator();
                    while (healthDataIterator.hasNext()) {
                        uniqueSleepIds.add(healthDataIterator.next().getString("sleep_id"));
                    }
                    sleepStages.close();

                    // Read each sleep
                    for (String sleepId : uniqueSleepIds) {

                        // All sleeps are delivered through the subscription's shared dataListener.
                        resolver.readSleep(
                                SHealthDataResolver.createIdentifierFilter(sleepId),
                                dataListener);
                    }
                }
            });

            // Update our record of when we last read data from this observer since we saw changes
            updateLastReadTime();

        } catch (SecurityException securityException) {
            BelnovelLog.w("Invalid additional request/response: %s", securityException.getMessage());
            BelnovelLog.w(securityException.getMessage());
            onError(SHealthError.INVALID_PERMISSION);

        } catch (IllegalStateException illegalStateException) {
            BelnovelLog.w("Samsung Health is not connected: %s", illegalStateException.getMessage());
            onError(SHealthError.CONNECTION_FAILED);
        } catch (Exception e) {
            BelnovelLog.e(e);
        }
    }

}
