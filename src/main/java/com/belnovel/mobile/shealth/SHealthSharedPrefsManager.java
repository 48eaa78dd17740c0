/*
 * Persists the subscribed data type names as one string set in a private preferences file. Add and
 * remove each read the stored set into a copy, change the copy and write it back.
 */
package com.belnovel.mobile.shealth;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the subscribed data types in SharedPreferences, so they survive a restart of the app or of
 * {@link SHealthService}.
 */
class SHealthSharedPrefsManager {

    private static final String PREFS_NAME = "shealth.prefs";
    private static final String SUBSCRIPTIONS_KEY = "subscriptions";

    private final SharedPreferences preferences;

    SHealthSharedPrefsManager(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns a copy, since the set SharedPreferences returns must not be changed.
     */
    Set<String> getSHealthSubscriptions() {
        return new HashSet<>(preferences.getStringSet(SUBSCRIPTIONS_KEY, Collections.<String>emptySet()));
    }

    /**
     * Synchronized, so two concurrent read-modify-write calls cannot lose each other's change;
     * apply writes to disk in the background.
     */
    synchronized void addSHealthSubscriptions(Set<String> subscriptions) {
        Set<String> stored = getSHealthSubscriptions();
        stored.addAll(subscriptions);
        preferences.edit().putStringSet(SUBSCRIPTIONS_KEY, stored).apply();
    }

    synchronized void removeSHealthSubscriptions(Set<String> subscriptions) {
        Set<String> stored = getSHealthSubscriptions();
        // Removing types that are not stored leaves the set unchanged, but it is still written
        // back.
        stored.removeAll(subscriptions);
        preferences.edit().putStringSet(SUBSCRIPTIONS_KEY, stored).apply();
    }
}
