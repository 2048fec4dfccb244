/*
 * Rebuilds a BooleanBinderParcel from a safe-parcel. The object header gives the position where
 * its data ends, and each field header up to that point is dispatched by field id. Field 1 fills
 * the boolean and field 2 the binder, then both go to the constructor.
 */
package app.parcel;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class BooleanBinderParcelCreator implements Parcelable.Creator<BooleanBinderParcel> {
    @Override
    public final BooleanBinderParcel createFromParcel(Parcel parcel) {
        // The returned end position bounds the loop, so fields of whatever follows this object are
        // never read.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        boolean enabled = false;
        IBinder binder = null;

        // Fields are read in any order; a binder left out stays null.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
            case 1:
                enabled = SafeParcelReader.readBoolean(parcel, header);
                break;
            case 2:
                binder = SafeParcelReader.readIBinder(parcel, header);
                break;
            default:
                // An unknown id is skipped by its declared size, so extra fields do not stop the
                // read.
                SafeParcelReader.skipUnknownField(parcel, header);
            }
        }

        // Fails if the reader is not exactly at end, instead of returning a value read past the
        // object.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new BooleanBinderParcel(enabled, binder);
    }

    @Override
    public final BooleanBinderParcel[] newArray(int size) {
        return new BooleanBinderParcel[size];
    }
}
