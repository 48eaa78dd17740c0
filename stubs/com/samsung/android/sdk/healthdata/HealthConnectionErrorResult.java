/*
 * STAND-IN for Samsung's Health Data SDK (see SamsungHealthApp): why a connection to Samsung Health
 * failed, and whether the user can resolve it. The codes are this stand-in's own.
 */
package com.samsung.android.sdk.healthdata;

public class HealthConnectionErrorResult {

    public static final int PLATFORM_NOT_INSTALLED = 1;
    public static final int OLD_VERSION_PLATFORM = 2;
    public static final int PLATFORM_DISABLED = 3;
    public static final int USER_AGREEMENT_NEEDED = 4;

    private final int errorCode;
    private final boolean resolution;

    public HealthConnectionErrorResult(int errorCode, boolean hasResolution) {
        this.errorCode = errorCode;
        this.resolution = hasResolution;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean hasResolution() {
        return resolution;
    }
}
