/*
 * Rebuilds a DeprecatedBinderParcel from a safe-parcel. The object header gives the end position,
 * and field headers are read and dispatched by id until then. Field 1 is the boolean, fields 2 and
 * 3 are two separate binders, and all three go to the constructor.
 */
package app.parcel;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class DeprecatedBinderParcelCreator implements Parcelable.Creator<DeprecatedBinderParcel> {
    @Override
    public final DeprecatedBinderParcel createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        boolean enabled = false;
        IBinder serviceBinder = null;
        IBinder binder = null;

        // Fields are read in any order; a binder left out stays null.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
            case 1:
                enabled = SafeParcelReader.readBoolean(parcel, header);
                break;
            case 2:
                // Fields 2 and 3 have the same type, so only the id decides which constructor
                // argument each binder fills.
                serviceBinder = SafeParcelReader.readIBinder(parcel, header);
                break;
            case 3:
                binder = SafeParcelReader.readIBinder(parcel, header);
                break;
            default:
                // Unknown ids are skipped by their declared size, so later fields are still found.
                SafeParcelReader.skipUnknownField(parcel, header);
            }
        }

        // Fails unless reading stopped exactly at end, so an overrun field cannot yield a partly
        // read object.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new DeprecatedBinderParcel(enabled, serviceBinder, binder);
    }

    @Override
    public final DeprecatedBinderParcel[] newArray(int size) {
        return new DeprecatedBinderParcel[size];
    }
}
