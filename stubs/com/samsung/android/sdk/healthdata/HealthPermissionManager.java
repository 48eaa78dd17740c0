/*
 * STAND-IN for Samsung's Health Data SDK (see SamsungHealthApp): the user's permissions to read
 * Samsung Health data, and the permission screen, which grants the types that the user allows.
 */
package com.samsung.android.sdk.healthdata;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class HealthPermissionManager {

    public enum PermissionType {
        READ
    }

    public static class PermissionKey {

        private final String dataType;
        private final PermissionType permissionType;

        public PermissionKey(String dataType, PermissionType permissionType) {
            this.dataType = dataType;
            this.permissionType = permissionType;
        }

        public String getDataType() {
            return dataType;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof PermissionKey
                    && Objects.equals(dataType, ((PermissionKey) other).dataType)
                    && permissionType == ((PermissionKey) other).permissionType;
        }

        @Override
        public int hashCode() {
            return Objects.hash(dataType, permissionType);
        }
    }

    public static class PermissionResult {

        private final Map<PermissionKey, Boolean> resultMap;

        PermissionResult(Map<PermissionKey, Boolean> resultMap) {
            this.resultMap = resultMap;
        }

        public Map<PermissionKey, Boolean> getResultMap() {
            return resultMap;
        }
    }

    private final HealthDataStore store;

    public HealthPermissionManager(HealthDataStore store) {
        this.store = store;
    }

    public Map<PermissionKey, Boolean> isPermissionAcquired(Set<PermissionKey> keys) {
        store.checkConnected();
        Map<PermissionKey, Boolean> acquired = new HashMap<>();
        for (PermissionKey key : keys) {
            acquired.put(key, SamsungHealthApp.isAllowed(key.getDataType()));
        }
        return acquired;
    }

    /**
     * Shows the permission screen; the result comes on the main thread once the user has answered.
     */
    public HealthResultHolder<PermissionResult> requestPermissions(Set<PermissionKey> keys, Activity activity) {
        // No screen is shown and the activity is ignored. The answer is fixed at once by the types
        // given to SamsungHealthApp.allow, whereas the real SDK opens Samsung Health's permission
        // screen for the user to choose.
        return new HealthResultHolder<>(new Handler(Looper.getMainLooper()),
                new PermissionResult(isPermissionAcquired(keys)));
    }
}
