/*
 * Tests of the manager's client side: what a session stop clears, and which errors it reports
 * instead of starting the service.
 */
package com.belnovel.mobile.shealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;

import com.belnovel.mobile.NotificationParams;
import com.belnovel.mobile.Session;
import com.belnovel.mobile.User;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

/**
 * The client's side of the manager: what it keeps, and the checks before it sends anything.
 */
public class SHealthManagerImplTest extends SHealthTestCase {

    @Test
    public void stoppingTheSessionDropsSubscriptionsReadTimesAndParams() {
        manager.addSubscriptions(new NotificationParams(7, new Notification()),
                new HashSet<>(Arrays.asList(STEPS, HEART_RATE)));
        // commit writes synchronously, so the read time is stored before stop runs.
        app.getSharedPreferences(SHealthManagerImpl.READ_TIMES_PREFS, Context.MODE_PRIVATE)
                .edit().putLong(STEPS, 1L).commit();

        // Stopping the session must clear the subscriptions, every stored read time and the
        // notification params.
        Session.getInstance().stop();

        assertTrue(manager.getCurrentSubscriptions().isEmpty());
        assertTrue(app.getSharedPreferences(SHealthManagerImpl.READ_TIMES_PREFS, Context.MODE_PRIVATE)
                .getAll().isEmpty());
        assertNull(manager.getNotificationParams());
    }

    @Test
    public void noUserOrNoLicenceSendsNothingAndReportsWhy() {
        // With no user, the manager reports MISSING_USER and nothing else.
        Session.getInstance().stop();
        manager.requestPermissions(Collections.singleton(STEPS));
        assertEquals(Collections.singletonList(SHealthError.MISSING_USER), errors);

        errors.clear();
        // With a user but no licence grant, the manager reports INVALID_LICENSE.
        Session.getInstance().start(new User("user-2"));
        manager.requestPermissions(Collections.singleton(STEPS));
        // The licence server's stand-in refuses every feature.
        assertEquals(Collections.singletonList(SHealthError.INVALID_LICENSE), errors);
        // No service was started, so neither request reached the service.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
