/*
 * Checks requested data types against a fixed set of history-capable types and starts one resolver
 * read per type, each going back a fixed window. All reads report to the same caller-supplied
 * listener, so it may receive several results for one call.
 */
package com.belnovel.mobile.shealth;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.threeten.bp.Instant;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.Period;
import org.threeten.bp.ZoneId;

class SHealthHistoryManager {

    private static final Set<String> historyDataTypes;
    //Add any dataTypes you want to support on request of history here.
    static {
        historyDataTypes = new HashSet<>();
        historyDataTypes.add("com.samsung.shealth.step_daily_trend");
        historyDataTypes.add("com.samsung.health.exercise");
        historyDataTypes.add("com.samsung.health.step_count");
    }

    private final SHealthDataResolver sHealthDataResolver;

    SHealthHistoryManager(SHealthDataResolver sHealthDataResolver) {
        this.sHealthDataResolver = sHealthDataResolver;
    }

    /**
     * containsAll on an empty collection is true, so an empty request passes this check and then
     * makes no read at all.
     */
    boolean doesSupportHistory(Collection<String> dataTypes) {
        return historyDataTypes.containsAll(dataTypes);
    }

    void fetchHistory(Set<String> dataTypes, SHealthDataResolver.SHealthDataListener listener) {
        if (!doesSupportHistory(dataTypes)) {
            listener.onError(SHealthError.INVALID_DATA_TYPE);
            return;
        }

        for (String dataType: dataTypes) {
            //Default to retrieve the last six months, or last 7days of step data
            long sinceTime = LocalDateTime.now().minusMonths(6)
                    .atZone(ZoneId.systemDefault())
                    .toInstant().toEpochMilli();

            // Step count is capped at 7 × 24 hours back. Every other supported type goes back six
            // calendar months in the system zone.
            if (dataType.equals("com.samsung.health.step_count")) {
                sinceTime = Instant.now().minus(Period.ofDays(7)).toEpochMilli();
            }

            sHealthDataResolver.readStartSinceTime(dataType, sinceTime, listener);
        }
    }
}
