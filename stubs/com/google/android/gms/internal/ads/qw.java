package com.google.android.gms.internal.ads;

import android.os.IBinder;
import android.os.IInterface;

/**
 * Stand-in for the obfuscated stub of rw in the ads SDK (AdMob is a remote service, not rebuilt):
 * O5 turns a binder into an rw, the local object when there is one.
 */
public final class qw {
    private qw() {
    }

    public static rw O5(final IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface(rw.DESCRIPTOR);
        if (local instanceof rw) {
            return (rw) local;
        }
        return new rw() {
            @Override
            public IBinder asBinder() {
                return binder;
            }
        };
    }
}
