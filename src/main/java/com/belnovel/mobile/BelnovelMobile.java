/*
 * Holds the process-wide application context in a static volatile field. initialize stores it and
 * the static getter hands it to the rest of the SDK, so the getter returns null until initialize
 * has run.
 */
package com.belnovel.mobile;

import android.content.Context;

/**
 * The SDK's entry point. A client app initialises it once with a context before it uses any other
 * part.
 */
public final class BelnovelMobile {

    private static final BelnovelMobile INSTANCE = new BelnovelMobile();
    private static volatile Context applicationContext;

    private BelnovelMobile() {
    }

    public static BelnovelMobile getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps the application context, never an activity's, so no activity is leaked.
     */
    public void initialize(Context context) {
        // context must not be null, and each call replaces the stored context.
        applicationContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
