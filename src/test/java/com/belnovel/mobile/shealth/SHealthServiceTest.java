/*
 * Tests of SHealthService's own jobs: permission requests, restoring stored subscriptions after a
 * restart with a null intent, and dropping observers until the service stops. They also cover
 * connection failures and their resolutions, and running in the foreground. Each test starts the
 * service with an intent made of an action and data types, runs the queued work with idle where
 * needed, and checks the listener lists and Robolectric's shadows.
 */
package com.belnovel.mobile.shealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.belnovel.mobile.NotificationParams;
import com.samsung.android.sdk.healthdata.HealthConnectionErrorResult;
import com.samsung.android.sdk.healthdata.SamsungHealthApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

/**
 * The service's own jobs: permissions, stored subscriptions, removal, connection and foreground.
 */
public class SHealthServiceTest extends SHealthTestCase {

    @Test
    public void permissionScreenReportsGrantedAndDeniedTypes() {
        SamsungHealthApp.allow(STEPS);
        // Steps is granted and heart rate is denied, so one callback gives the granted types first
        // and the denied ones second.
        startService(intent(SHealthManagerImpl.ACTION_REQUEST_PERMISSIONS, STEPS, HEART_RATE));
        assertEquals(Arrays.asList(STEPS), Arrays.asList(permissions.get(0)));
        assertEquals(Arrays.asList(HEART_RATE), Arrays.asList(permissions.get(1)));

        permissions.clear();
        // An intent with no types shows no permission screen and reports nothing.
        startService(intent(SHealthManagerImpl.ACTION_REQUEST_PERMISSIONS));
        assertTrue(permissions.isEmpty());

        // After the process is recreated an array extra can come back as an Object[].
        startService(new Intent(app, SHealthService.class).setAction(SHealthManagerImpl.ACTION_REQUEST_PERMISSIONS)
                .putExtra(SHealthManagerImpl.SUBSCRIPTION_INTENT_KEY, (Serializable) new Object[] {STEPS}));
        // The Object[] extra is read just like a String[] one.
        assertEquals(Arrays.asList(STEPS), Arrays.asList(permissions.get(0)));
    }

    @Test
    public void storedSubscriptionsAreObservedAgainAfterAStickyRestart() {
        SamsungHealthApp.allow(STEPS);
        // Requesting through the manager stores the subscription, which a restarted service can
        // read back.
        manager.requestSubscriptions(Collections.singleton(STEPS));
        SHealthService service = startService(intent(SHealthManagerImpl.ACTION_OBSERVE_SUBSCRIPTIONS, STEPS)).get();
        assertEquals(Collections.singleton(STEPS), service.subscriptionManager.getCurrentSubscriptions());

        // A new instance given a null intent behaves like a sticky restart by the system, so it
        // must restore steps from storage.
        SHealthService restarted = Robolectric.buildService(SHealthService.class).create().get();
        idle(restarted);
        // The null intent carries no types, so only the stored ones can be observed.
        restarted.onStartCommand(null, 0, 1);
        idle(restarted);
        assertEquals(Collections.singleton(STEPS), restarted.subscriptionManager.getCurrentSubscriptions());
    }

    @Test
    public void removingSubscriptionsDropsObserversAndStopsWhenNoneAreLeft() {
        SamsungHealthApp.allow(STEPS, HEART_RATE);
        manager.requestSubscriptions(new HashSet<>(Arrays.asList(STEPS, HEART_RATE)));
        ServiceController<SHealthService> controller =
                startService(intent(SHealthManagerImpl.ACTION_REQUEST_SUBSCRIPTIONS, STEPS, HEART_RATE));
        SHealthService service = controller.get();

        // The client side drops steps at once; the service learns of it only through the remove
        // intent below.
        manager.removeSubscriptions(Collections.singleton(STEPS));
        assertEquals(Collections.singleton(HEART_RATE), manager.getCurrentSubscriptions());
        controller.withIntent(intent(SHealthManagerImpl.ACTION_REMOVE_SUBSCRIPTIONS, STEPS)).startCommand(0, 2);
        idle(service);
        assertEquals(Collections.singleton(HEART_RATE), service.subscriptionManager.getCurrentSubscriptions());
        // Heart rate is still observed, so the service keeps running.
        assertNull(shadowOf(app).getNextStoppedService());

        controller.withIntent(intent(SHealthManagerImpl.ACTION_REMOVE_SUBSCRIPTIONS, HEART_RATE)).startCommand(0, 3);
        idle(service);
        assertTrue(service.subscriptionManager.getCurrentSubscriptions().isEmpty());
        // With no observer left, the service stops itself.
        assertEquals(SHealthService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // onDestroy removes what is left.
        controller = startService(intent(SHealthManagerImpl.ACTION_REQUEST_SUBSCRIPTIONS, STEPS));
        // The check reads the destroyed instance's own subscription manager.
        controller.destroy();
        assertTrue(controller.get().subscriptionManager.getCurrentSubscriptions().isEmpty());
    }

    @Test
    public void connectionFailuresAreResolvedOrReportedAndIntentsWait() {
        SamsungHealthApp.allow(STEPS);
        // Error code 0 with false as the second argument gives only CONNECTION_FAILED, and the
        // permission intent waits.
        SamsungHealthApp.failConnection(new HealthConnectionErrorResult(0, false));
        SHealthService service = startService(intent(SHealthManagerImpl.ACTION_REQUEST_PERMISSIONS, STEPS)).get();
        assertEquals(Collections.singletonList(SHealthError.CONNECTION_FAILED), errors);
        assertTrue(permissions.isEmpty());

        // Each row gives an error code, the action of the activity the service opens for it and
        // that activity's data; the last row has no data.
        String[][] resolutions = {
                {"" + HealthConnectionErrorResult.PLATFORM_NOT_INSTALLED, Intent.ACTION_VIEW,
                        "market://details?id=com.sec.android.app.shealth"},
                {"" + HealthConnectionErrorResult.PLATFORM_DISABLED, "android.settings.APPLICATION_DETAILS_SETTINGS",
                        "package:com.sec.android.app.shealth"},
                {"" + HealthConnectionErrorResult.USER_AGREEMENT_NEEDED, Intent.ACTION_MAIN, null}};
        for (String[] resolution : resolutions) {
            errors.clear();
            // With true as the second argument, the service opens a screen for the error and
            // reports RESOLVING_CONNECTION_FAILED.
            SamsungHealthApp.failConnection(new HealthConnectionErrorResult(Integer.parseInt(resolution[0]), true));
            service.store.connectService();
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(resolution[1], started.getAction());
            assertEquals(resolution[2], started.getDataString());
            assertEquals(Collections.singletonList(SHealthError.RESOLVING_CONNECTION_FAILED), errors);
        }

        // Once Samsung Health connects, the waiting intent runs.
        SamsungHealthApp.failConnection(null);
        service.store.connectService();
        idle(service);
        // The permission intent held since the first failure now runs and reports steps as
        // granted.
        assertEquals(Arrays.asList(STEPS), Arrays.asList(permissions.get(0)));

        errors.clear();
        Intent unknown = new Intent(app, SHealthService.class).setAction("com.belnovel.mobile.shealth.unknown");
        // An action the service does not know is reported as INVALID_DATA_TYPE.
        service.onStartCommand(unknown, 0, 2);
        assertEquals(Collections.singletonList(SHealthError.INVALID_DATA_TYPE), errors);

        // Losing the connection makes the service stop itself.
        service.CONNECTION_LISTENER.onDisconnected();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void notificationParamsPutTheServiceInTheForeground() {
        Notification notification = new Notification();
        // Params with id 42 reach the manager before the service starts.
        manager.observeCurrentSubscriptions(new NotificationParams(42, notification));

        SHealthService service = startService(intent(SHealthManagerImpl.ACTION_OBSERVE_SUBSCRIPTIONS)).get();

        // The service goes to the foreground with the same id and the very Notification object
        // that the client passed.
        assertEquals(42, shadowOf(service).getLastForegroundNotificationId());
        assertSame(notification, shadowOf(service).getLastForegroundNotification());
        // This path reports no connection failure.
        assertFalse(errors.contains(SHealthError.CONNECTION_FAILED));
    }
}
