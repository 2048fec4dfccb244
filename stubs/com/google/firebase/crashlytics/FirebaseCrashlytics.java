package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Stand-in for Firebase Crashlytics (a remote crash-report service, not rebuilt). Same names as the
 * real API; custom keys are written to the log only.
 */
public final class FirebaseCrashlytics {
    private static FirebaseCrashlytics instance;

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null)
            instance = new FirebaseCrashlytics();
        return instance;
    }

    public void setCustomKey(String key, String value) {
        Log.i("FirebaseCrashlytics", key + " = " + value);
    }
}
