/*
 * Checked exception whose message names the feature that the licence does not grant.
 */
package com.belnovel.mobile.auth;

/**
 * Thrown when the app's licence does not grant a feature it uses.
 */
public class PackageAccessException extends Exception {

    public PackageAccessException(String message) {
        super(message);
    }
}
