/*
 * Parcelable that carries a flag and an optional binder in the safe-parcel format. writeToParcel
 * writes fields 1 and 2 between the begin and finish calls of an object header. getRemoteInterface
 * passes the stored binder to a static helper only when asked, and returns null when no binder is
 * stored.
 */
package app.parcel;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.internal.ads.qw;
import com.google.android.gms.internal.ads.rw;

public final class BooleanBinderParcel extends AbstractSafeParcelable {
    public static final Parcelable.Creator<BooleanBinderParcel> CREATOR = new BooleanBinderParcelCreator();
    private final IBinder binder;
    private final boolean enabled;

    /**
     * Package-private, so code outside app.parcel cannot construct one directly.
     */
    BooleanBinderParcel(boolean enabled, IBinder binder) {
        this.enabled = enabled;
        this.binder = binder;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public final rw getRemoteInterface() {
        IBinder iBinder = this.binder;
        if (iBinder == null) {
            return null;
        }
        return qw.O5(iBinder);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeBoolean(parcel, 1, isEnabled());
        // With writeNull set to false, a null binder leaves field 2 out instead of writing an
        // empty entry.
        SafeParcelWriter.writeIBinder(parcel, 2, this.binder, false);
        SafeParcelWriter.finishObjectHeader(parcel, header);
    }
}
