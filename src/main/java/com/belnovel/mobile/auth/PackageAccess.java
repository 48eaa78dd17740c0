/*
 * Static licence checks. hasAccess returns what LicenseServer grants for a feature, and
 * throwAccessException always throws, naming the feature in the message.
 */
package com.belnovel.mobile.auth;

/**
 * Tells which of the SDK's features the app's licence grants. The licence comes from the SDK's
 * licence server; a feature it does not grant is not used.
 */
public final class PackageAccess {

    public enum Feature {
        AGGREGATOR
    }

    private PackageAccess() {
    }

    public static boolean hasAccess(Feature feature) {
        return LicenseServer.grants(feature);
    }

    public static void throwAccessException(Feature feature) throws PackageAccessException {
        // The method is declared void but never returns normally.
        throw new PackageAccessException("The licence does not grant " + feature);
    }
}
