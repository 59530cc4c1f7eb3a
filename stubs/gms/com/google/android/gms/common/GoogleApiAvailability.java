/*
 * Stand-in for Google Play services' GoogleApiAvailability (not served by any registry here):
 * the stand-in services in this folder are always there.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public void showErrorNotification(Context context, int errorCode) {
        // Never reached: isGooglePlayServicesAvailable always answers SUCCESS.
    }
}
