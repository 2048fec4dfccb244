/*
 * Round-trips NamedCount through a Parcel in the SafeParcel format. It then checks how the reader
 * handles an unknown field id, an absent field, and an object header that claims too few bytes.
 */
package common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NamedCountTest {
    @Test
    public void roundTripsNameAndCount() {
        Parcel parcel = Parcel.obtain();
        new NamedCount("carte", 108).writeToParcel(parcel, 0);
        // The Parcel is rewound to the start so the CREATOR reads from the first byte that was
        // written.
        parcel.setDataPosition(0);
        NamedCount copy = NamedCount.CREATOR.createFromParcel(parcel);
        assertEquals("carte", copy.getName());
        assertEquals(108, copy.getCount());
        // The read must stop exactly where the writer ended, with no bytes left over or read past.
        assertEquals(parcel.dataSize(), parcel.dataPosition());
    }

    @Test
    public void skipsUnknownFieldsKeepsDefaultsAndFailsOnAReadPastTheObjectEnd() {
        Parcel parcel = Parcel.obtain();
        // The object is written by hand: field 99 is unknown and must be skipped, field 2 is read
        // as the count, and the missing name stays null.
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeLong(parcel, 99, 1L);
        SafeParcelWriter.writeInt(parcel, 2, 7);
        SafeParcelWriter.finishObjectHeader(parcel, start);
        parcel.setDataPosition(0);
        NamedCount copy = NamedCount.CREATOR.createFromParcel(parcel);
        assertNull(copy.getName());
        assertEquals(7, copy.getCount());

        // the object claims 4 bytes, its first field takes more
        parcel.setDataPosition(4);
        // The int at offset 4 is the object's length just after the header word. Setting it to 4
        // puts the object's end inside its first field, so reading throws ParseException.
        parcel.writeInt(4);
        parcel.setDataPosition(0);
        assertThrows(SafeParcelReader.ParseException.class, () -> NamedCount.CREATOR.createFromParcel(parcel));
    }
}
