/*
 * Safe-parcel Parcelable that holds a flag, a RemoteService and a second optional binder. The
 * constructor wraps the service binder through RemoteServiceStub.asInterface, and writeToParcel
 * unwraps it again with asBinder. The parcel itself therefore holds raw binders in fields 2 and 3,
 * next to the flag in field 1.
 */
package app.parcel;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.internal.ads.qw;
import com.google.android.gms.internal.ads.rw;

import adclient.RemoteService;
import adclient.RemoteServiceStub;

@Deprecated
public final class DeprecatedBinderParcel extends AbstractSafeParcelable {
    public static final Parcelable.Creator<DeprecatedBinderParcel> CREATOR = new DeprecatedBinderParcelCreator();
    private final IBinder binder;
    private final boolean enabled;
    private final RemoteService service;

    DeprecatedBinderParcel(boolean enabled, IBinder serviceBinder, IBinder binder) {
        this.enabled = enabled;
        // A null service binder stays null and never reaches asInterface; writeToParcel turns it
        // back into a null binder.
        this.service = serviceBinder != null ? RemoteServiceStub.asInterface(serviceBinder) : null;
        this.binder = binder;
    }

    public final RemoteService getService() {
        return this.service;
    }

    public final rw getRemoteInterface() {
        IBinder iBinder = this.binder;
        if (iBinder == null) {
            return null;
        }
        return qw.O5(iBinder);
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeBoolean(parcel, 1, this.enabled);
        IInterface service = this.service;
        // Field 2 is left out when there is no service, and field 3 is left out when binder is
        // null.
        SafeParcelWriter.writeIBinder(parcel, 2, service == null ? null : service.asBinder(), false);
        SafeParcelWriter.writeIBinder(parcel, 3, this.binder, false);
        SafeParcelWriter.finishObjectHeader(parcel, header);
    }
}
