/*
 * Builds the observer for a given data type. Sleep stage gets SHealthSleepStageSubscription, and
 * every other type gets the base SHealthDataSubscription. Each observer forwards errors to the
 * backing manager and reports each batch of records as one summary.
 */
package com.belnovel.mobile.shealth;

import android.content.SharedPreferences;
import android.os.Handler;

import com.belnovel.common.BelnovelLog;
import com.belnovel.mobile.record.Record;

import java.util.List;

class SHealthObserverProvider {

    private final SHealthDataResolver resolver;
    private final Handler handler;
    private final SHealthManager proxy;
    private final SharedPreferences preferences;

    SHealthObserverProvider(SHealthDataResolver resolver, Handler handler, SHealthManager backingClient,
                            SharedPreferences preferences) {
        this.resolver = resolver;
        this.handler = handler;
        this.preferences = preferences;
        this.proxy = backingClient;
    }

    /**
     * Constructing either subscription starts its first read from today's midnight, so this call
     * triggers a fetch as well as returning the observer.
     */
    SHealthDataSubscription provide(String dataType) {
        if (dataType.equals("com.samsung.health.sleep_stage")) {
            return new SHealthSleepStageSubscription(handler, dataType, resolver, preferences) {
                @Override
                void onError(SHealthError error) {
                    proxy.onError(error);
                }

                @Override
                void onRecords(String dataType, List<Record> records) {
                    BelnovelLog.d("Retrieved " + records.size() + " records for dataType: " + dataType);
                    // The whole batch is collapsed by Record.createSummary into a single summary
                    // before it reaches the manager.
                    proxy.onRecordSummary(Record.createSummary(records));
                }
            };
        } else {
            return new SHealthDataSubscription(handler, dataType, resolver, preferences) {
                @Override
                void onError(SHealthError error) {
                    proxy.onError(error);
                }

                @Override
                void onRecords(String dataType, List<Record> records) {
                    BelnovelLog.d("Retrieved " + records.size() + " records for dataType: " + dataType);
                    proxy.onRecordSummary(Record.createSummary(records));
                }
            };
        }
    }
}
