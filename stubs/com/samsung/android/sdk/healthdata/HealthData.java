/*
 * STAND-IN for Samsung's Health Data SDK (see SamsungHealthApp): one item of health data, its
 * values by property name.
 */
package com.samsung.android.sdk.healthdata;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class HealthData {

    private final Map<String, Object> values = new HashMap<>();

    public void putString(String property, String value) {
        values.put(property, value);
    }

    public void putLong(String property, long value) {
        values.put(property, value);
    }

    public void putInt(String property, int value) {
        values.put(property, value);
    }

    public String getString(String property) {
        Object value = values.get(property);
        return value == null ? null : value.toString();
    }

    /**
     * Returns 0 for a property the item does not have.
     */
    public long getLong(String property) {
        Object value = values.get(property);
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    public Object get(String property) {
        return values.get(property);
    }

    public Set<String> keySet() {
        return values.keySet();
    }

    /**
     * The uuid of the device that recorded the item, kept as its deviceuuid property.
     */
    public String getSourceDevice() {
        return getString("deviceuuid");
    }

    public void setSourceDevice(String deviceUuid) {
        putString("deviceuuid", deviceUuid);
    }
}
