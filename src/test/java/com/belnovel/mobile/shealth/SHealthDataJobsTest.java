/*
 * Tests that drive SHealthService with intents and then check what reached the client listener
 * through the permissions, summaries, history and errors lists. Each test first sets the granted
 * types and inserted items with SamsungHealthApp's allow and insert, then starts the service. For
 * live updates, a test inserts more data and calls idle so the service's pending work, including
 * the new reads, runs before the assertions.
 */
package com.belnovel.mobile.shealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.belnovel.mobile.record.Record;
import com.samsung.android.sdk.healthdata.HealthData;
import com.samsung.android.sdk.healthdata.HealthDevice;
import com.samsung.android.sdk.healthdata.SamsungHealthApp;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Subscriptions, live updates, sleeps and history, from the intent to the app's listener.
 */
public class SHealthDataJobsTest extends SHealthTestCase {

    private static final String SLEEP = "com.samsung.health.sleep";
    private static final String SLEEP_STAGE = "com.samsung.health.sleep_stage";
    private static final String EXERCISE = "com.samsung.health.exercise";
    private static final String STEP_TREND = "com.samsung.shealth.step_daily_trend";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1,000 = 86,400,000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Test
    public void addedSubscriptionsAskPermissionAndReadTodaysDataOfGrantedTypes() {
        // The manager records the subscription on the client side before any service runs.
        manager.addSubscriptions(new HashSet<>(Arrays.asList(STEPS, HEART_RATE)));
        assertEquals(new HashSet<>(Arrays.asList(STEPS, HEART_RATE)), manager.getCurrentSubscriptions());

        // Only steps is granted, so heart rate comes back denied.
        SamsungHealthApp.allow(STEPS);
        SamsungHealthApp.addDevice(new HealthDevice("watch-1", "Galaxy Watch"));
        HealthData today = item("start_time", System.currentTimeMillis());
        today.putInt("count", 420);
        today.setSourceDevice("watch-1");
        SamsungHealthApp.insert(STEPS, today);
        // This item is dated two days back, so the read of today's data must leave it out.
        HealthData yesterday = item("update_time", System.currentTimeMillis() - 2 * DAY);
        SamsungHealthApp.insert(STEPS, yesterday);

        SHealthService service = startService(intent(SHealthManagerImpl.ACTION_ADD_SUBSCRIPTIONS, STEPS, HEART_RATE)).get();

        // In the permissions list the granted types come first and the denied types second.
        assertEquals(Arrays.asList(STEPS), Arrays.asList(permissions.get(0)));
        assertEquals(Arrays.asList(HEART_RATE), Arrays.asList(permissions.get(1)));
        // Only the granted type ends up observed by the service.
        assertEquals(Collections.singleton(STEPS), service.subscriptionManager.getCurrentSubscriptions());
        List<Record> records = recordsOf(summaries);
        assertEquals(1, records.size());
        // The record keeps the raw count, and its device name comes from the device registered
        // under the item's source id.
        assertEquals(420, records.get(0).getFields().get("count"));
        assertEquals("Galaxy Watch", records.get(0).getDevice());
    }

    @Test
    public void requestedSubscriptionsObserveOnlyGrantedTypesWithoutAsking() {
        SamsungHealthApp.allow(STEPS);
        manager.requestSubscriptions(new HashSet<>(Arrays.asList(STEPS, HEART_RATE)));

        SHealthService service = startService(intent(SHealthManagerImpl.ACTION_REQUEST_SUBSCRIPTIONS, STEPS, HEART_RATE)).get();

        // Requesting, unlike adding, shows no permission screen, so no permission callback is
        // recorded.
        assertTrue(permissions.isEmpty());
        assertEquals(Collections.singleton(STEPS), service.subscriptionManager.getCurrentSubscriptions());
        // INVALID_LICENSE is expected as well, because the licence check refuses every feature in
        // these tests.
        assertTrue(errors.contains(SHealthError.INVALID_LICENSE));

        // A type that could not be observed while disconnected is observed once connected.
        service.subscriptionManager.removeSubscription(STEPS);
        // While disconnected, addSubscription throws IllegalStateException; after reconnecting,
        // the same call returns true.
        service.store.disconnectService();
        try {
            service.subscriptionManager.addSubscription(STEPS);
            fail();
        } catch (IllegalStateException expected) {
        }
        service.store.connectService();
        assertTrue(service.subscriptionManager.addSubscription(STEPS));
    }

    @Test
    public void newDataIsReadSinceTheLastReadTime() {
        SamsungHealthApp.allow(STEPS);
        SamsungHealthApp.insert(STEPS, item("update_time", System.currentTimeMillis() - 60_000));
        SHealthService service = startService(intent(SHealthManagerImpl.ACTION_REQUEST_SUBSCRIPTIONS, STEPS)).get();
        // The last read time is kept per data type in READ_TIMES_PREFS; a value above 0 shows that
        // the first read stored one.
        long readTime = app.getSharedPreferences(SHealthManagerImpl.READ_TIMES_PREFS, Context.MODE_PRIVATE)
                .getLong(STEPS, 0);
        assertTrue(readTime > 0);
        // Clearing here leaves only what the later insert produces.
        summaries.clear();

        HealthData later = item("start_time", System.currentTimeMillis());
        later.putInt("count", 15);
        SamsungHealthApp.insert(STEPS, later);
        // idle runs the service's pending work so the new item gets read.
        idle(service);

        List<Record> records = recordsOf(summaries);
        // Only the new item comes back, because the read starts from the stored time.
        assertEquals(1, records.size());
        assertEquals(15, records.get(0).getFields().get("count"));
    }

    @Test
    public void newSleepStagesReadTheSleepsTheyBelongTo() {
        SamsungHealthApp.allow(SLEEP_STAGE, SLEEP);
        // The sleep with id sleep-1 spans 1,000 to 9,000; a second sleep at 20,000 exists to check
        // that it is left out.
        HealthData sleep = item("start_time", 1_000L);
        sleep.putLong("end_time", 9_000L);
        sleep.putString("datauuid", "sleep-1");
        SamsungHealthApp.insert(SLEEP, sleep);
        SamsungHealthApp.insert(SLEEP, item("start_time", 20_000L));
        // Only sleep stages are subscribed; sleeps themselves are read through a stage's sleep_id.
        SHealthService service = startService(intent(SHealthManagerImpl.ACTION_REQUEST_SUBSCRIPTIONS, SLEEP_STAGE)).get();
        summaries.clear();

        HealthData stage = item("start_time", 2_000L);
        stage.putString("sleep_id", "sleep-1");
        SamsungHealthApp.insert(SLEEP_STAGE, stage);
        idle(service);

        // One summary whose span is sleep-1's, 1,000 to 9,000, not the stage's own start of 2,000,
        // and whose record is sleep-1 itself.
        assertEquals(1, summaries.size());
        assertEquals(1_000L, summaries.get(0).getStartTime());
        assertEquals(9_000L, summaries.get(0).getEndTime());
        Record read = summaries.get(0).getRecords().get(0);
        assertEquals(SLEEP, read.getDataType());
        assertEquals("sleep-1", read.getFields().get("datauuid"));
    }

    @Test
    public void historyReadsEachTypeFromItsOwnStartAndRefusesOtherTypes() {
        // Steps go back 7 days and other types 184 days. So the step item 10 days old and the
        // exercise item 200 days old are left out, giving three records, one per type.
        long now = System.currentTimeMillis();
        SamsungHealthApp.allow(STEPS, EXERCISE, STEP_TREND);
        SamsungHealthApp.insert(STEPS, item("start_time", now - 3 * DAY));
        SamsungHealthApp.insert(STEPS, item("start_time", now - 10 * DAY));
        SamsungHealthApp.insert(EXERCISE, item("start_time", now - 150 * DAY));
        SamsungHealthApp.insert(EXERCISE, item("start_time", now - 200 * DAY));
        SamsungHealthApp.insert(STEP_TREND, item("day_time", now - 30 * DAY));

        startService(intent(SHealthManagerImpl.ACTION_FETCH_HISTORY, STEPS, EXERCISE, STEP_TREND));

        assertEquals(3, history.size());
        List<Record> records = recordsOf(history);
        assertEquals(3, records.size());
        for (Record record : records) {
            // The daily step trend item is dated by day_time, and toRecord uses day_time as its
            // start, so it still passes the 184-day check.
            long oldest = record.getDataType().equals(STEPS) ? now - 7 * DAY : now - 184 * DAY;
            assertTrue(record.getDataType(), record.getStartTime() >= oldest);
        }

        history.clear();
        // A request that includes heart rate fetches nothing at all. The empty set below also
        // reports INVALID_DATA_TYPE, which gives two errors.
        startService(intent(SHealthManagerImpl.ACTION_FETCH_HISTORY, STEPS, HEART_RATE));
        manager.fetchHistoricalSets(Collections.<SHealthSubscription.SHealthHistoricalSet>emptySet());
        assertTrue(history.isEmpty());
        assertEquals(Arrays.asList(SHealthError.INVALID_DATA_TYPE, SHealthError.INVALID_DATA_TYPE), errors);
    }

    @Test
    public void readsWithoutPermissionOrConnectionReportWhy() {
        // Sleep stage is granted but sleep is not, so reading the sleep a new stage belongs to
        // fails with INVALID_PERMISSION.
        SamsungHealthApp.allow(SLEEP_STAGE, STEPS);
        SHealthService service = startService(intent(SHealthManagerImpl.ACTION_REQUEST_SUBSCRIPTIONS, SLEEP_STAGE, STEPS)).get();
        HealthData stage = item("start_time", 2_000L);
        stage.putString("sleep_id", "sleep-1");
        SamsungHealthApp.insert(SLEEP_STAGE, stage);
        idle(service);
        assertEquals(Collections.singletonList(SHealthError.INVALID_PERMISSION), errors);

        errors.clear();
        // With the store disconnected, reading the new steps item fails with CONNECTION_FAILED.
        service.store.disconnectService();
        SamsungHealthApp.insert(STEPS, item("start_time", System.currentTimeMillis()));
        idle(service);
        assertEquals(Collections.singletonList(SHealthError.CONNECTION_FAILED), errors);
    }
}
