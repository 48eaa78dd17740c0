/*
 * STAND-IN for the SDK's licence server, which this project does not have. It always refuses:
 * no feature is granted, and nothing here can change that.
 */
package com.belnovel.mobile.auth;

final class LicenseServer {

    private LicenseServer() {
    }

    static boolean grants(PackageAccess.Feature feature) {
        return false;
    }
}
