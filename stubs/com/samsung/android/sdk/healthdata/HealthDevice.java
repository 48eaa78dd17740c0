/*
 * STAND-IN for Samsung's Health Data SDK (see SamsungHealthApp): a device that records health data.
 */
package com.samsung.android.sdk.healthdata;

public class HealthDevice {

    private final String uuid;
    private final String model;

    public HealthDevice(String uuid, String model) {
        this.uuid = uuid;
        this.model = model;
    }

    public String getUuid() {
        return uuid;
    }

    public String getModel() {
        return model;
    }
}
