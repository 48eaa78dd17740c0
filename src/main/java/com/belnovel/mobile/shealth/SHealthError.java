/*
 * Fixed set of failure kinds the SDK reports to the client app's listener instead of throwing.
 */
package com.belnovel.mobile.shealth;

/**
 * The errors reported to the client app through {@link SHealthManager.SHealthListener#onError}.
 */
public enum SHealthError {
    RESOLVING_CONNECTION_FAILED,
    CONNECTION_FAILED,
    INVALID_DATA_TYPE,
    MISSING_USER,
    INVALID_LICENSE,
    MISSING_SHEALTH_JAR,
    INVALID_PERMISSION
}
