/*
 * Turns each subscription request into an intent for SHealthService, after persisting the
 * subscribed data types through SHealthSharedPrefsManager. Every public entry point first checks
 * that the S Health SDK classes load, then calls launchSHealthService. That method requires a
 * session user and the AGGREGATOR feature, and callers turn its exceptions into MISSING_USER or
 * INVALID_LICENSE errors. The last notification parameters are kept in currentParams. A session
 * stop clears the subscriptions, the read-time preferences and those parameters.
 */
package com.belnovel.mobile.shealth;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.samsung.android.sdk.healthdata.HealthPermissionManager;
import com.belnovel.common.BelnovelLog;
import com.belnovel.mobile.InvalidUserException;
import com.belnovel.mobile.NotificationParams;
import com.belnovel.mobile.Session;
import com.belnovel.mobile.User;
import com.belnovel.mobile.BelnovelMobile;
import com.belnovel.mobile.auth.PackageAccess;
import com.belnovel.mobile.auth.PackageAccessException;
import com.belnovel.mobile.record.Record;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Manages S Health subscriptions by persisting them and dispatching the matching actions to {@link SHealthService}.
 */
class SHealthManagerImpl extends SHealthManager {

    /**
     * Intent actions that SHealthService receives. The chosen data types go in the extra named by
     * SUBSCRIPTION_INTENT_KEY as a String[].
     */
    static final String ACTION_REQUEST_PERMISSIONS = "com.belnovel.mobile.shealth.requestPermissions";
    static final String ACTION_REQUEST_SUBSCRIPTIONS = "com.belnovel.mobile.shealth.requestSubscriptions";
    static final String ACTION_ADD_SUBSCRIPTIONS = "com.belnovel.mobile.shealth.addSubscriptions";
    static final String ACTION_OBSERVE_SUBSCRIPTIONS = "com.belnovel.mobile.shealth.observeSubscriptions";
    static final String ACTION_REMOVE_SUBSCRIPTIONS = "com.belnovel.mobile.shealth.removeSHealthSubscriptions";
    static final String ACTION_FETCH_HISTORY = "com.belnovel.mobile.shealth.fetchHistory";
    static final String NOTIFICATION_INTENT_KEY = "notification";
    static final String NOTIFICATION_ID_INTENT_KEY = "notificationId";
    static final String SUBSCRIPTION_INTENT_KEY = "subscriptions";
    /**
     * Name of the preferences file that is cleared when the session stops.
     */
    static final String READ_TIMES_PREFS = "readTimes.prefs";

    private final SHealthSharedPrefsManager sharedPrefsManager;

    /**
     * Utility method which checks if the S Health jar is linked to the application
     * @return true if S Health data observation may occur, false otherwise
     */
    public static boolean isDefined() {
        // Building a PermissionKey needs the SDK classes. If the SDK jar is absent, the JVM throws
        // NoClassDefFoundError here and the method returns false.
        try {
            new HealthPermissionManager.PermissionKey("TEST", HealthPermissionManager.PermissionType.READ);
            return true;
        } catch (NoClassDefFoundError error) {
            return false;
        }
    }

    @Override
    public void addSubscriptions(Set<String> subscriptions) {
        // Passes null params, which also clears any previously stored currentParams.
        addSubscriptions(null, subscriptions);
    }

    @Override
    public void fetchHistoricalSets(Set<SHealthSubscription.SHealthHistoricalSet> historicalSets) {
        if (isDefined()) {
            // An empty set reports INVALID_DATA_TYPE. A non-empty set whose entries hold no types
            // still launches the service with an empty array.
            if (!historicalSets.isEmpty()) {
                //Flatten the multi-map into a single Set<String>
                Set<String> allDataTypes = new HashSet<>();
                for (SHealthSubscription.SHealthHistoricalSet historicalSet: historicalSets) {
                    allDataTypes.addAll(historicalSet.dataTypes);
                }
                try {
                    launchSHealthService(BelnovelMobile.getApplicationContext(), ACTION_FETCH_HISTORY, allDataTypes);
                } catch (InvalidUserException e) {
                    onError(SHealthError.MISSING_USER);
                } catch (PackageAccessException e) {
                    onError(SHealthError.INVALID_LICENSE);
                }
            } else {
                onError(SHealthError.INVALID_DATA_TYPE);
            }
        } else {
            onError(SHealthError.MISSING_SHEALTH_JAR);
        }
    }

    @Override
    public Set<String> getCurrentSubscriptions() {
        return sharedPrefsManager.getSHealthSubscriptions();
    }

    /**
     * Throws InvalidUserException when no user is in session. Calls throwAccessException when the
     * AGGREGATOR feature is unavailable. Otherwise it starts SHealthService with the action, plus
     * the data types when they are non-null.
     */
    void launchSHealthService(Context context, String action, Set<String> dataTypes) throws PackageAccessException, InvalidUserException {
        /*Don't want to launch the shared service if session isn't started,
        as we can't guarantee that the app cleared its subscriptions */
        if (session.getUser() == null) {
            throw new InvalidUserException(session.getUser());
        }
        if (!PackageAccess.hasAccess(PackageAccess.Feature.AGGREGATOR)) {
            PackageAccess.throwAccessException(PackageAccess.Feature.AGGREGATOR);
        }

        Intent intent = new Intent(context, SHealthService.class);
        intent.setAction(action);
        if (dataTypes != null) {
            String[] subscriptionArray = dataTypes.toArray(new String[dataTypes.size()]);
            BelnovelLog.i("Putting subscriptions in intent...");
            intent.putExtra(SHealthManagerImpl.SUBSCRIPTION_INTENT_KEY, subscriptionArray);
        }
        // On Android O and later, a service started with startForegroundService must soon show a
        // notification. It is used only when notification params exist and falls back to
        // startService otherwise.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getNotificationParams() != null) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    @Override
    public void observeCurrentSubscriptions(NotificationParams params) {
        this.currentParams = params;
        // Unlike the other entry points, a missing SDK here is silent and reports no error.
        if (isDefined()) {
            try {
                launchSHealthService(BelnovelMobile.getApplicationContext(), ACTION_OBSERVE_SUBSCRIPTIONS, getCurrentSubscriptions());
            } catch (InvalidUserException e) {
                onError(SHealthError.MISSING_USER);
            } catch (PackageAccessException e) {
                onError(SHealthError.INVALID_LICENSE);
            }
        }
    }

    @Override
    public void removeAllSubscriptions() {
        // Nothing is launched when no subscriptions are stored.
        if (!getCurrentSubscriptions().isEmpty()) {
            removeSubscriptions(getCurrentSubscriptions());
        }
    }

    @Override
    public void removeSubscriptions(Set<String> subscriptions) {
        // Removal from preferences happens before the SDK and session checks, so the stored set
        // shrinks even if the service cannot be started.
        sharedPrefsManager.removeSHealthSubscriptions(subscriptions);
        if (isDefined()) {
            try {
                launchSHealthService(BelnovelMobile.getApplicationContext(), ACTION_REMOVE_SUBSCRIPTIONS, subscriptions);
            } catch (InvalidUserException e) {
                onError(SHealthError.MISSING_USER);
            } catch (PackageAccessException e) {
                onError(SHealthError.INVALID_LICENSE);
            }
        } else {
            onError(SHealthError.MISSING_SHEALTH_JAR);
        }
    }

    @Override
    public void requestPermissions(Set<String> subscriptions) {
        if (isDefined()) {
            try {
                launchSHealthService(BelnovelMobile.getApplicationContext(), ACTION_REQUEST_PERMISSIONS, subscriptions);
            } catch (InvalidUserException e) {
                onError(SHealthError.MISSING_USER);
            } catch (PackageAccessException e) {
                onError(SHealthError.INVALID_LICENSE);
            }
        } else {
            onError(SHealthError.MISSING_SHEALTH_JAR);
        }
    }

    @Override
    public void requestSubscriptions(Set<String> subscriptions) {
        // Reuses the notification params stored by the last call that set them.
        requestSubscriptions(currentParams, subscriptions);
    }

    @Override
    public void addSubscriptions(NotificationParams params, Set<String> subscriptions) {
        this.currentParams = params;
        // Persisting happens only after the SDK check. The add and request paths differ only in
        // the intent action they send.
        if (isDefined()) {
            //Make sure we persist these subscriptions in case we restart
            sharedPrefsManager.addSHealthSubscriptions(subscriptions);
            try {
                launchSHealthService(BelnovelMobile.getApplicationContext(), ACTION_ADD_SUBSCRIPTIONS, subscriptions);
            } catch (InvalidUserException e) {
                onError(SHealthError.MISSING_USER);
            } catch (PackageAccessException e) {
                onError(SHealthError.INVALID_LICENSE);
            }
        } else {
            onError(SHealthError.MISSING_SHEALTH_JAR);
        }
    }

    @Override
    public void requestSubscriptions(NotificationParams params, Set<String> subscriptions) {
        this.currentParams = params;
        if (isDefined()) {
            //Make sure we persist these subscriptions in case we restart
            sharedPrefsManager.addSHealthSubscriptions(subscriptions);

            try {
                launchSHealthService(BelnovelMobile.getApplicationContext(), ACTION_REQUEST_SUBSCRIPTIONS, subscriptions);
            } catch (InvalidUserException e) {
                onError(SHealthError.MISSING_USER);
            } catch (PackageAccessException e) {
                onError(SHealthError.INVALID_LICENSE);
            }
        } else {
            onError(SHealthError.MISSING_SHEALTH_JAR);
        }
    }

    private SHealthManagerImpl() {
        // Uses the application context and the Session singleton.
        this(BelnovelMobile.getApplicationContext(), Session.getInstance());
    }
    protected SHealthManagerImpl(final Context context, Session session) {
        super(session);
        // The listener is registered on the session before sharedPrefsManager is assigned.
        session.addSessionConnectionListener(new Session.SessionConnectionListener() {
            @Override
            public void onSessionStarted(User user) {

            }

            @Override
            public void onSessionStopped(User user, List<Record> records) {
                // Removes the stored subscriptions and sends a remove action before the read times
                // are cleared, so later subscriptions start without saved read times.
                removeAllSubscriptions();

                context.getApplicationContext()
                        .getSharedPreferences(READ_TIMES_PREFS, Context.MODE_PRIVATE)
                        .edit().clear().apply();
                currentParams = null;
            }
        });
        sharedPrefsManager = new SHealthSharedPrefsManager(context);
    }
}
