/*
 * STAND-IN for Samsung's Health Data SDK (see SamsungHealthApp): looks up the devices known to
 * Samsung Health.
 */
package com.samsung.android.sdk.healthdata;

public class HealthDeviceManager {

    public HealthDeviceManager(HealthDataStore store) {
    }

    /**
     * Returns null for a device Samsung Health does not know.
     */
    public HealthDevice getDeviceByUuid(String uuid) {
        return SamsungHealthApp.device(uuid);
    }
}
