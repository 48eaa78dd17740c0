/*
 * Static helper that returns an array extra typed as T[], copying an Object[] into the requested
 * array type when the extra lost its type.
 */
package com.belnovel.common;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Reads values back out of intent extras.
 */
public final class IntentHelper {

    private IntentHelper() {
    }

    /**
     * Returns an array extra as a {@code T[]}. After the process is recreated an array extra can come
     * back as an {@code Object[]}; its elements are then copied into a new array of the given type.
     *
     * @param value     The extra, as {@code getSerializableExtra} returns it
     * @param type      The element type
     * @param arrayType The array type to return
     * @return The array, or null when there was no extra
     */
    public static <T> T[] parseSerializable(Serializable value, Class<T> type, Class<T[]> arrayType) {
        if (value == null) {
            return null;
        }
        if (arrayType.isInstance(value)) {
            return arrayType.cast(value);
        }
        // A value that is not an Object[] fails this cast with ClassCastException, and copyOf
        // throws ArrayStoreException if an element does not fit the array type. Example: new
        // Object[] {"a"} with String[].class gives a String[] of length 1.
        Object[] objects = (Object[]) value;
        return Arrays.copyOf(objects, objects.length, arrayType);
    }
}
