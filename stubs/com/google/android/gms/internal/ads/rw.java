package com.google.android.gms.internal.ads;

import android.os.IInterface;

/**
 * Stand-in for an obfuscated remote interface of the ads SDK (AdMob is a remote service, not
 * rebuilt): only the binder it stands for.
 */
public interface rw extends IInterface {
    String DESCRIPTOR = "com.google.android.gms.ads.internal.rw";
}
