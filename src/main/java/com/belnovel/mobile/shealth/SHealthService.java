package com.belnovel.mobile.shealth;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.provider.Settings;

import com.samsung.android.sdk.healthdata.HealthConnectionErrorResult;
import com.samsung.android.sdk.healthdata.HealthDataResolver;
import com.samsung.android.sdk.healthdata.HealthDataStore;
import com.samsung.android.sdk.healthdata.HealthDeviceManager;
import com.samsung.android.sdk.healthdata.HealthPermissionManager;
import com.samsung.android.sdk.healthdata.HealthResultHolder;
import com.belnovel.common.IntentHelper;
import com.belnovel.common.BelnovelLog;
import com.belnovel.mobile.BelnovelMobile;
import com.belnovel.mobile.record.Record;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * {@link SHealthService} is responsible for coordinating between Samsung Health and our client app.  Upon creation,
 * it will connect to Samsung Health and set up the internal managers used to serve the requests sent to it through
 * intents.
 */
public class SHealthService extends Service {

    private static final String SHEALTH_PACKAGE_NAME = "com.sec.android.app.shealth";

    SHealthDataResolver dataResolver;
    Handler handler;
    SHealthHistoryManager historyManager;
    SHealthObserverProvider observerProvider;
    HealthPermissionManager permissionManager;
    HandlerThread handlerThread;
    SHealthSubscriptionManager subscriptionManager;
    HealthDataStore store;
    /**
     * Intents wait here until Samsung Health is connected. The queue is also locked by
     * onStartCommand and processQueue, so adding and draining never interleave.
     */
    final Queue<Intent> intentQueue = new ConcurrentLinkedQueue<>();
    boolean isConnected = false;
    boolean tearingDown = false;
    private boolean runningAsForeground = false;
    private SHealthManager sHealthManager;
    private SHealthSharedPrefsManager sharedPreferencesManager;

    /**
     * Handles connection, connection failure and disconnection of Samsung Health
     */
    final HealthDataStore.ConnectionListener CONNECTION_LISTENER = new HealthDataStore.ConnectionListener() {
        @Override
        public void onConnected() {
            BelnovelLog.i("Samsung Health connected");
            // The flag is set before draining. An intent that arrives during the drain is then
            // handled by its own onStartCommand, not left in the queue.
            isConnected = true;
            processQueue();
        }

        @Override
        public void onConnectionFailed(HealthConnectionErrorResult healthConnectionErrorResult) {
            BelnovelLog.w("Failed to connect to Samsung Health. Status: %d", healthConnectionErrorResult.getErrorCode());

            // Only errors the SDK marks as resolvable launch a user-facing screen. All other
            // errors are reported as CONNECTION_FAILED.
            if (healthConnectionErrorResult.hasResolution()) {
                BelnovelLog.i("Attempting to resolve connection error with status code %d", healthConnectionErrorResult.getErrorCode());

                Intent intent = null;

                // Each error maps to an action that will resolve it (if possible)
                switch (healthConnectionErrorResult.getErrorCode()) {
                    case HealthConnectionErrorResult.PLATFORM_NOT_INSTALLED:
                    case HealthConnectionErrorResult.OLD_VERSION_PLATFORM:
                        // The Samsung Apps store page is preferred over the Play Store link, but
                        // only when that store app is present and enabled.
                        String detailsUri = "market://details?id=com.sec.android.app.shealth";
                        if (isSamsungAppsEnabled()) {
                            detailsUri = "samsungapps://ProductDetail/com.sec.android.app.shealth";
                        }
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(detailsUri));
                        break;
                    case HealthConnectionErrorResult.PLATFORM_DISABLED:
                        Uri settingsUri = Uri.parse("package:com.sec.android.app.shealth");
                        intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settingsUri);
                        break;
                    case HealthConnectionErrorResult.USER_AGREEMENT_NEEDED:
                        intent = new Intent(Intent.ACTION_MAIN);
                        intent.setPackage(SHEALTH_PACKAGE_NAME);
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        break;
                }

                if (intent != null) {
                    // The Service context has no task of its own, so starting an activity from it
                    // needs FLAG_ACTIVITY_NEW_TASK.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }

                // This is reported even when a resolution screen was opened. Queued intents are
                // kept until a later onConnected.
                sHealthManager.onError(SHealthError.RESOLVING_CONNECTION_FAILED);

            } else {
                sHealthManager.onError(SHealthError.CONNECTION_FAILED);
            }

            isConnected = false;
        }

        @Override
        public void onDisconnected() {
            BelnovelLog.i("Samsung Health disconnected. Stopping service");
            isConnected = false;
            // The notification is removed only if this service put itself in the foreground.
            if (runningAsForeground) {
                stopForeground(true);
            }
            stopSelf();
        }
    };

    /**
     * Handles a FETCH_HISTORY action
     *
     * @param dataTypes A set of data types to fetch history for
     */
    private void actionFetchHistory(Set<String> dataTypes) {
        historyManager.fetchHistory(dataTypes, new SHealthDataResolver.SHealthDataListener() {
            @Override
            public void onError(SHealthError error) {
                sHealthManager.onError(error);
            }

            @Override
            public void onSHealthDataResult(Collection<Record> records) {
                sHealthManager.onHistoricalFetch(Record.createSummary(records));
            }
        });
    }

    /**
     * Check if the application has been granted the permissions to read the given Samsung Health data types. It will
     * return a map where the key is a PermissionKey, and the value indicates the permission acquisition status.
     *
     * @param dataTypes The Samsung Health data types to be checked for permissions.
     * @return A {@link Map} of {@link com.samsung.android.sdk.healthdata.HealthPermissionManager.PermissionKey}s.
     * The <code>Boolean</code> value indicates whether permission was granted
     */
    private Map<HealthPermissionManager.PermissionKey, Boolean> checkPermissions(Set<String> dataTypes) {

        // The same data type given twice yields one READ key.
        Set<HealthPermissionManager.PermissionKey> permissionKeySet = new HashSet<>();
        for (String dataType : dataTypes) {
            permissionKeySet.add(new HealthPermissionManager.PermissionKey(dataType, HealthPermissionManager.PermissionType.READ));
        }

        return permissionManager.isPermissionAcquired(permissionKeySet);
    }

    /**
     * Perform the action specified by the Intent input; In the event it is missing a specified action, it will default
     * to requesting subscriptions to any currently held permissions.
     *
     * @param intent Intent with the action to be performed, and any other needed data pieces to complete the action
     */
    private void doAction(Intent intent) {
        // A START_STICKY restart can deliver a null intent. The stored subscriptions are then
        // observed again, so observers come back after the process is recreated.
        if (intent == null || intent.getAction() == null) {
            // No action given, so observe the stored subscriptions
            actionRequestSubscriptions(sharedPreferencesManager.getSHealthSubscriptions());
            return;
        }

        // Every action reads the same "subscriptions" extra. Actions that need no types ignore it.
        String[] subscriptions = IntentHelper.parseSerializable(
                intent.getSerializableExtra(SHealthManagerImpl.SUBSCRIPTION_INTENT_KEY),
                String.class, String[].class);

        switch (intent.getAction()) {
            case SHealthManagerImpl.ACTION_REQUEST_PERMISSIONS:
                actionRequestPermissions(subscriptions);
                break;
            case SHealthManagerImpl.ACTION_ADD_SUBSCRIPTIONS:
                actionAddSubscriptions(subscriptions);
                break;
            case SHealthManagerImpl.ACTION_REMOVE_SUBSCRIPTIONS:
                actionRemoveSubscriptions(intent, subscriptions);
                break;
            case SHealthManagerImpl.ACTION_REQUEST_SUBSCRIPTIONS:
                actionRequestSubscriptions(new HashSet<>(Arrays.asList(subscriptions)));
                break;
            case SHealthManagerImpl.ACTION_OBSERVE_SUBSCRIPTIONS:
                actionRequestSubscriptions(sharedPreferencesManager.getSHealthSubscriptions());
                break;
            case SHealthManagerImpl.ACTION_FETCH_HISTORY:
                actionFetchHistory(new HashSet<>(Arrays.asList(subscriptions)));
                break;
            // Unrecognised actions are reported as INVALID_DATA_TYPE.
            default:
                sHealthManager.onError(SHealthError.INVALID_DATA_TYPE);
        }
    }

    /**
     * Returns if the Samsung Apps store is enabled or not on the device
     *
     * @return Boolean representing the Samsung Apps store's enabled state
     */
    private boolean isSamsungAppsEnabled() {
        if (getPackageManager() == null) {
            return false;
        }
        boolean enabled = false;
        try {
            // A missing store app throws NameNotFoundException, which is logged and counts as
            // disabled.
            enabled = getPackageManager().getPackageInfo("com.sec.android.app.samsungapps", 0).applicationInfo.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            BelnovelLog.w(e.getMessage());
        }

        return enabled;
    }

    /**
     * Executes a callback to the client app with the permissions we have at hand
     *
     * @param granted Set of data types that are granted
     * @param denied  Set of data types that are denied
     */
    private void notifyPermissions(Set<String> granted, Set<String> denied) {
        sHealthManager.onPermissionsChanged(granted.toArray(new String[0]), denied.toArray(new String[0]));
    }

    /**
     * Splits a permission result map into granted and denied data types and reports both to the
     * client.
     */
    private void onPermissionsAcquired(Map<HealthPermissionManager.PermissionKey, Boolean> permissionKeyBooleanMap) {
        // Create sets to hold data types that are either granted or denied.
        final Set<String> granted = new HashSet<String>();
        final Set<String> denied = new HashSet<String>();

        for (Map.Entry<HealthPermissionManager.PermissionKey, Boolean> entry :
                permissionKeyBooleanMap.entrySet()) {

            // Separate the permission results into granted and denied sets
            if (Boolean.TRUE.equals(entry.getValue())) {
                granted.add(entry.getKey().getDataType());
            } else {
                denied.add(entry.getKey().getDataType());
            }

        }

        notifyPermissions(granted, denied);
    }

    /**
     * Makes a request for the given permissions.
     *
     * @param permissionKeySet A set of {@link com.samsung.android.sdk.healthdata.HealthPermissionManager.PermissionKey}
     *                         that we will request permission for.
     */
    private void requestPermissions(final Set<HealthPermissionManager.PermissionKey> permissionKeySet) {
        // Show user permission UI for allowing user to change options
        requestPermissions(permissionKeySet, new HealthResultHolder.ResultListener<HealthPermissionManager.PermissionResult>() {
            @Override
            public void onResult(HealthPermissionManager.PermissionResult result) {
                onPermissionsAcquired(result.getResultMap());
            }
        });
    }

    /**
     * Requests read permissions for the given data types, then adds observers for those that were granted.
     *
     * @param subscriptions List of supported subscriptions to add observers for
     */
    @Deprecated
    void actionAddSubscriptions(final String[] subscriptions) {
        // Null or empty input is logged and ignored, and no permission request is made.
        if (subscriptions == null || subscriptions.length < 1) {
            BelnovelLog.e("No subscriptions to add!");
            return;
        }

        Set<HealthPermissionManager.PermissionKey> permissionKeys = new HashSet<>();
        for (String subscription: subscriptions) {
            permissionKeys.add(new HealthPermissionManager.PermissionKey(subscription, HealthPermissionManager.PermissionType.READ));
            BelnovelLog.d(subscription);
        }

        requestPermissions(permissionKeys, new HealthResultHolder.ResultListener<HealthPermissionManager.PermissionResult>() {
            @Override
            public void onResult(HealthPermissionManager.PermissionResult result) {
                // Permissions are reported first. actionRequestSubscriptions then checks
                // permissions again, so only types the user granted get observers.
                onPermissionsAcquired(result.getResultMap());
                actionRequestSubscriptions(new HashSet<>(Arrays.asList(subscriptions)));
            }
        });
    }

    /**
     * Removes the observers for the provided subscriptions and stops the service if none are left
     *
     * @param intent        The intent used to stop the service
     * @param subscriptions Data types whose observers should be removed
     */
    void actionRemoveSubscriptions(Intent intent, final String[] subscriptions) {
        // A null or empty array removes nothing, but the stop check below still runs.
        if (subscriptions != null) {
            if (subscriptions.length > 0) {
                BelnovelLog.i("have subscription types to remove");
                for (String subscription : subscriptions) {
                    removeObserver(subscription);
                }
            }
        }

        // No need to keep running if we have no subscriptions left to care about
        if (subscriptionManager.getCurrentSubscriptions().isEmpty() && intentQueue.isEmpty()) {
            BelnovelLog.i("No more permissions. Stopping SHealthService...");
            stopService(intent);
        }
    }

    /**
     * Requests read permissions for the given subscription types.
     *
     * @param subscriptions Data types to request read permission for
     */
    void actionRequestPermissions(String[] subscriptions) {
        // Null or empty input is logged and no permission UI is shown.
        if (subscriptions == null || subscriptions.length < 1) {
            BelnovelLog.e("No permissions to request!");
            return;
        }

        final Set<HealthPermissionManager.PermissionKey> permissionKeySet = new HashSet<>();
        for (String subscription: subscriptions) {
            permissionKeySet.add(new HealthPermissionManager.PermissionKey(
                    subscription, HealthPermissionManager.PermissionType.READ));
            BelnovelLog.d(subscription);
        }

        if (!permissionKeySet.isEmpty()) {
            requestPermissions(permissionKeySet);
        }

    }

    /**
     * Adds subscriptions for available types from Samsung Health for all types that have acquired permissions.
     *
     * @param subscriptions List of subscriptions that should have subscriptions added
     */
    void actionRequestSubscriptions(Set<String> subscriptions) {

        // An empty set skips the permission check entirely.
        if (!subscriptions.isEmpty()) {

            for (Map.Entry<HealthPermissionManager.PermissionKey, Boolean> entry : checkPermissions(subscriptions).entrySet()) {
                // only request a subscription if we actually have the permission to do so
                if (Boolean.TRUE.equals(entry.getValue())) {
                    // Each granted type is added on its own. A failure reports an error and the
                    // loop goes on with the next type. Adding an already observed type returns
                    // false and does nothing.
                    try {
                        subscriptionManager.addSubscription(entry.getKey().getDataType());
                    } catch (IllegalArgumentException e) {
                        BelnovelLog.w(e.getMessage());
                        sHealthManager.onError(SHealthError.INVALID_DATA_TYPE);
                    } catch (IllegalStateException e) {
                        BelnovelLog.w(e.getMessage());
                        sHealthManager.onError(SHealthError.CONNECTION_FAILED);
                    }
                }
            }
        }
    }

    /**
     * Removes all observers before disconnecting the store. Any exception is only logged, so the
     * handler thread is always quit.
     */
    void cleanup() {
        if (store != null) {
            try {
                // Disconnect our store and remove observer
                for (String subscription : subscriptionManager.getCurrentSubscriptions()) {
                    subscriptionManager.removeSubscription(subscription);
                }
                store.disconnectService();
            } catch (Exception exception) {
                BelnovelLog.e(exception);
            }
        }
        // quitSafely lets messages already due on the thread run. Later work posted to this
        // handler is dropped.
        handlerThread.quitSafely();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // This is a started-only service and binding is not supported.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        BelnovelLog.i("Belnovel SHealth Service created");
        // The SDK must be initialised before SHealthManager is used below.
        BelnovelMobile.getInstance().initialize(getApplicationContext());
        sHealthManager = SHealthManager.getInstance();

        // Create a thread to handle long operations in
        handlerThread = new HandlerThread("SHealth Service Thread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        // Attempt to connect our data store
        store = new HealthDataStore(getApplicationContext(), CONNECTION_LISTENER);
        // Connecting is posted to the handler thread. The listener reports the outcome later, and
        // intents queue until then.
        handler.post(new Runnable() {
            @Override
            public void run() {
                BelnovelLog.i("Attempting to connect to Samsung Health");
                store.connectService();
            }
        });

        // Use our new data store to create the backing objects
        HealthDataResolver nativeHealthDataResolver = new HealthDataResolver(store, handler);
        dataResolver = new SHealthDataResolver(nativeHealthDataResolver, new HealthDeviceManager(store), handler);
        // Last read times are kept in their own preferences file, so they persist across restarts.
        observerProvider = new SHealthObserverProvider(dataResolver, handler, sHealthManager, getSharedPreferences(SHealthManagerImpl.READ_TIMES_PREFS, MODE_PRIVATE));
        subscriptionManager = new SHealthSubscriptionManager(store, observerProvider);
        historyManager = new SHealthHistoryManager(dataResolver);
        permissionManager = new HealthPermissionManager(store);
        sharedPreferencesManager = new SHealthSharedPrefsManager(getApplicationContext());

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BelnovelLog.i("Belnovel SHealth Service destroyed");
        // The flag is set before cleanup starts removing observers and disconnecting.
        tearingDown = true;
        cleanup();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        BelnovelLog.i("Application low memory. Service might be stopped if not running in the foreground");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        BelnovelLog.i("SHealth onStartCommand");

        // check if we should continue running in "foreground mode"
        if (sHealthManager.getNotificationParams() != null) {
            startForeground(sHealthManager.getNotificationParams().getId(),
                    sHealthManager.getNotificationParams().getNotification());
            runningAsForeground = true;
        }

        // Queue the intent; it is handled once Samsung Health is connected. The queue takes no
        // null, so the null intent of a sticky restart goes in as an intent without an action.
        synchronized (intentQueue) {
            intentQueue.add(intent != null ? intent : new Intent());
        }

        if (isConnected) {
            processQueue();
        }

        // This makes sure we sticky around until we are explicitly stopped.
        return Service.START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        BelnovelLog.i("SHealth Service host app removed from Recent Tasks");
    }

    void processQueue() {
        // The lock lets only one caller drain at a time, so intents run in order, each exactly
        // once.
        synchronized (intentQueue) {
            // Handle every queued intent in order
            while (!intentQueue.isEmpty()) {
                doAction(intentQueue.poll());
            }
        }
    }

    /**
     * Remove observer from our subscriptions list
     */
    boolean removeObserver(String dataType) {
        return subscriptionManager.removeSubscription(dataType);
    }

    /**
     * Opens the Samsung Health permission request. The outcome arrives asynchronously through
     * resultListener.
     */
    private void requestPermissions(Set<HealthPermissionManager.PermissionKey> permissionKeySet, HealthResultHolder.ResultListener<HealthPermissionManager.PermissionResult> resultListener) {

        permissionManager.isPermissionAcquired(permissionKeySet);
        permissionManager.requestPermissions(permissionKeySet, null)
                .setResultListener(resultListener);
    }
}
