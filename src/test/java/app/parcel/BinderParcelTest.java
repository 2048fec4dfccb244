/*
 * Sends two Parcelable types through an Android Parcel under Robolectric and checks the SafeParcel
 * layout they write. write serializes a value and rewinds the parcel so a CREATOR can read it
 * back, and fieldIds walks the object header to list the field ids that were actually written. The
 * tests check that a binder comes back as the same object and that null binders and services are
 * left out of the parcel. They also check that the creators skip field ids they do not know, and
 * that they throw ParseException when a field runs past the declared end of the object.
 */
package app.parcel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import adclient.RemoteServiceStub;

@RunWith(RobolectricTestRunner.class)
public class BinderParcelTest {
    private static Parcel write(Parcelable value) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Rewinds to the object header at offset 0; without this, createFromParcel would start
        // reading at the end of the data.
        parcel.setDataPosition(0);
        return parcel;
    }

    /** The field ids of the object in parcel, in order; the parcel is left at its start. */
    private static List<Integer> fieldIds(Parcel parcel) {
        List<Integer> ids = new ArrayList<>();
        // Reads the header and returns the absolute position where the object's fields end; the
        // loop stops there.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            ids.add(SafeParcelReader.getFieldId(header));
            // Moves past the field's payload using the size in its header, so the next readHeader
            // lands on the next field.
            SafeParcelReader.skipUnknownField(parcel, header);
        }
        parcel.setDataPosition(0);
        return ids;
    }

    @Test
    public void booleanBinderParcelRoundTripsAndLeavesANullBinderOut() {
        Binder binder = new Binder();
        BooleanBinderParcel copy = BooleanBinderParcel.CREATOR.createFromParcel(write(new BooleanBinderParcel(true, binder)));
        assertTrue(copy.isEnabled());
        // The binder must come back as the very same object, not as an equal one.
        assertSame(binder, copy.getRemoteInterface().asBinder());

        Parcel parcel = write(new BooleanBinderParcel(false, null));
        // Only field 1, the boolean, is present: a null binder produces no field at all.
        assertEquals(Arrays.asList(1), fieldIds(parcel));
        copy = BooleanBinderParcel.CREATOR.createFromParcel(parcel);
        assertFalse(copy.isEnabled());
        assertNull(copy.getRemoteInterface());
    }

    @Test
    public void deprecatedBinderParcelBringsTheServiceBackAsAnInterface() {
        RemoteServiceStub service = new RemoteServiceStub() {
        };
        Binder binder = new Binder();
        DeprecatedBinderParcel copy = DeprecatedBinderParcel.CREATOR.createFromParcel(
                write(new DeprecatedBinderParcel(true, service, binder)));
        assertTrue(copy.isEnabled());
        assertSame(service, copy.getService());
        assertSame(binder, copy.getRemoteInterface().asBinder());

        Parcel parcel = write(new DeprecatedBinderParcel(false, null, null));
        assertEquals(Arrays.asList(1), fieldIds(parcel));
        copy = DeprecatedBinderParcel.CREATOR.createFromParcel(parcel);
        assertNull(copy.getService());
        assertNull(copy.getRemoteInterface());
    }

    @Test
    public void creatorsSkipUnknownFieldsAndFailOnAReadPastTheObjectEnd() {
        Parcel parcel = Parcel.obtain();
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        // Field 99 is not read by either creator, and it is written first, so both creators must
        // skip it to reach field 1.
        SafeParcelWriter.writeString(parcel, 99, "from a newer sender", false);
        SafeParcelWriter.writeBoolean(parcel, 1, true);
        SafeParcelWriter.finishObjectHeader(parcel, start);
        parcel.setDataPosition(0);
        assertTrue(BooleanBinderParcel.CREATOR.createFromParcel(parcel).isEnabled());
        parcel.setDataPosition(0);
        assertTrue(DeprecatedBinderParcel.CREATOR.createFromParcel(parcel).isEnabled());

        // the object claims 4 bytes, its first field takes more
        parcel.setDataPosition(4);
        // Offset 4 is the size word that follows the header int, so this sets the declared length
        // to 4 bytes, which is shorter than the string field.
        parcel.writeInt(4);
        for (Parcelable.Creator<?> creator : Arrays.asList(BooleanBinderParcel.CREATOR, DeprecatedBinderParcel.CREATOR)) {
            parcel.setDataPosition(0);
            // Each creator is rewound and must throw instead of reading field data past the
            // shortened end.
            assertThrows(SafeParcelReader.ParseException.class, () -> creator.createFromParcel(parcel));
        }
    }
}
