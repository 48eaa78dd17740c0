/*
 * Prepares each Robolectric test of the Samsung Health integration. SamsungHealthApp and the
 * manager singleton are cleared, the SDK is initialised for one user, and a listener appends each
 * callback into lists that the test reads. A test sets up data and permissions through
 * SamsungHealthApp, runs the service with intent and startService, and then checks those lists.
 */
package com.belnovel.mobile.shealth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.belnovel.mobile.BelnovelMobile;
import com.belnovel.mobile.Session;
import com.belnovel.mobile.User;
import com.belnovel.mobile.record.Record;
import com.samsung.android.sdk.healthdata.HealthData;
import com.samsung.android.sdk.healthdata.SamsungHealthApp;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Starts the SDK as an app does and records what reaches the app's listener. Samsung Health is
 * played through the stand-in's SamsungHealthApp.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SHealthTestCase {

    /**
     * SamsungHealthApp matches data types by exact string, so the intent and the insert or allow
     * calls must use the same constant.
     */
    static final String STEPS = "com.samsung.health.step_count";
    static final String HEART_RATE = "com.samsung.health.heart_rate";

    /**
     * These are concurrent lists because callbacks may run on the service's handler thread while
     * the test thread reads them.
     */
    final List<SHealthError> errors = new CopyOnWriteArrayList<>();
    /**
     * Each callback adds two entries: after one onPermissionsChanged call, get(0) holds the
     * granted types and get(1) the denied ones.
     */
    final List<String[]> permissions = new CopyOnWriteArrayList<>();
    final List<Record> summaries = new CopyOnWriteArrayList<>();
    final List<Record> history = new CopyOnWriteArrayList<>();
    Application app;
    SHealthManager manager;

    @Before
    public void startSdk() {
        // SamsungHealthApp's static state outlives a test, so it is cleared first. Otherwise
        // earlier data, allowed types, observers or connection failures would carry over into this
        // test.
        SamsungHealthApp.reset();
        // Each test has a new application, so the manager made for the last one is dropped.
        SHealthManager.instance = null;
        app = RuntimeEnvironment.getApplication();
        BelnovelMobile.getInstance().initialize(app);
        Session.getInstance().start(new User("user-1"));
        manager = SHealthManager.getInstance();
        manager.setListener(new SHealthManager.SHealthListener() {
            @Override
            public void onError(SHealthError error) {
                errors.add(error);
            }

            @Override
            public void onPermissionsChanged(String[] granted, String[] denied) {
                permissions.add(granted);
                permissions.add(denied);
            }

            @Override
            public void onRecordSummary(Record summary) {
                summaries.add(summary);
            }

            @Override
            public void onHistoricalFetch(Record summary) {
                history.add(summary);
            }
        });
    }

    /**
     * The intent that SHealthManagerImpl.launchSHealthService sends once the licence allows it.
     */
    Intent intent(String action, String... dataTypes) {
        // When no types are given, the extra is an empty array, not null.
        return new Intent(app, SHealthService.class).setAction(action)
                .putExtra(SHealthManagerImpl.SUBSCRIPTION_INTENT_KEY, dataTypes);
    }

    /**
     * Android's part: creates the service and hands it the intent, then lets Samsung Health answer.
     */
    ServiceController<SHealthService> startService(Intent intent) {
        ServiceController<SHealthService> controller =
                Robolectric.buildService(SHealthService.class, intent).create().startCommand(0, 1);
        // Without this step, work that the service queued on either thread would still be pending
        // when the test makes its checks.
        idle(controller.get());
        return controller;
    }

    /**
     * Runs what the service thread and the main thread post to each other until both are idle.
     */
    static void idle(SHealthService service) {
        // Each round drains the service looper and then the main one, so up to four
        // service-to-main hand-offs complete. A longer chain stays queued after this returns.
        for (int round = 0; round < 4; round++) {
            shadowOf(service.handlerThread.getLooper()).idle();
            ShadowLooper.idleMainLooper();
        }
    }

    static HealthData item(String property, long value) {
        // Only this property is set; SamsungHealthApp.insert adds datauuid, create_time and
        // update_time if they are absent.
        HealthData item = new HealthData();
        item.putLong(property, value);
        return item;
    }

    /**
     * The records of all summaries, in the order they came.
     */
    static List<Record> recordsOf(List<Record> summaries) {
        // Summaries holding 2 and 3 records give a list of 5, with the first summary's records
        // first. No summaries give an empty list.
        List<Record> records = new ArrayList<>();
        for (Record summary : summaries) {
            records.addAll(summary.getRecords());
        }
        return records;
    }
}
