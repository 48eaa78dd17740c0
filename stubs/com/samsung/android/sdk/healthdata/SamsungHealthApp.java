/*
 * STAND-IN for the Samsung Health app that Samsung's Health Data SDK talks to. No registry serves
 * the SDK or the app, so the classes of this package stand in for both, with only the members that
 * this project calls. This class is the app's side: it keeps the health data put into it, the
 * devices that recorded it, the types the user allows on the permission screen, and the observers
 * to tell when data of their type arrives. A test or an example plays the user and the app through
 * its public calls.
 */
package com.samsung.android.sdk.healthdata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SamsungHealthApp {

    private static final Map<String, List<HealthData>> DATA = new ConcurrentHashMap<>();
    private static final Map<String, HealthDevice> DEVICES = new ConcurrentHashMap<>();
    private static final Set<String> ALLOWED = ConcurrentHashMap.newKeySet();
    private static final Map<HealthDataObserver, String> OBSERVERS = new ConcurrentHashMap<>();
    private static volatile HealthConnectionErrorResult connectionError;

    private SamsungHealthApp() {
    }

    /**
     * Forgets all data, devices, allowed types, observers and connection errors.
     */
    public static void reset() {
        DATA.clear();
        DEVICES.clear();
        ALLOWED.clear();
        OBSERVERS.clear();
        connectionError = null;
    }

    /**
     * Stores an item as the app does: it gets a datauuid, and a create_time and update_time of now
     * unless it already has them. The observers of its type are then told.
     */
    public static void insert(String dataType, HealthData item) {
        long now = System.currentTimeMillis();
        if (item.getString("datauuid") == null) {
            item.putString("datauuid", UUID.randomUUID().toString());
        }
        if (item.get("create_time") == null) {
            item.putLong("create_time", now);
        }
        if (item.get("update_time") == null) {
            item.putLong("update_time", now);
        }
        DATA.computeIfAbsent(dataType, type -> new CopyOnWriteArrayList<>()).add(item);
        for (Map.Entry<HealthDataObserver, String> entry : OBSERVERS.entrySet()) {
            if (entry.getValue().equals(dataType)) {
                entry.getKey().notifyChange(dataType);
            }
        }
    }

    public static void addDevice(HealthDevice device) {
        DEVICES.put(device.getUuid(), device);
    }

    /**
     * The types the user allows to be read. The permission screen grants these and denies others.
     */
    public static void allow(String... dataTypes) {
        ALLOWED.addAll(Arrays.asList(dataTypes));
    }

    /**
     * Makes every later connection fail with the given error; null lets connections succeed again.
     */
    public static void failConnection(HealthConnectionErrorResult error) {
        connectionError = error;
    }

    static HealthConnectionErrorResult connectionError() {
        return connectionError;
    }

    static boolean isAllowed(String dataType) {
        return ALLOWED.contains(dataType);
    }

    static HealthDevice device(String uuid) {
        return uuid == null ? null : DEVICES.get(uuid);
    }

    static List<HealthData> read(String dataType, HealthDataResolver.Filter filter) {
        List<HealthData> matches = new ArrayList<>();
        for (HealthData item : DATA.getOrDefault(dataType, new ArrayList<HealthData>())) {
            if (filter == null || filter.matches(item)) {
                matches.add(item);
            }
        }
        return matches;
    }

    static void observe(String dataType, HealthDataObserver observer) {
        OBSERVERS.put(observer, dataType);
    }

    static void stopObserving(HealthDataObserver observer) {
        OBSERVERS.remove(observer);
    }
}
