/*
 * Rebuilds a NamedCount from a safe-parcel. It reads field headers up to the end given by the
 * object header: field 1 is the name string and field 2 the int count. Unknown fields are skipped.
 */
package common;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class NamedCountCreator implements Parcelable.Creator<NamedCount>
{
	@Override
	public final NamedCount createFromParcel(Parcel parcel)
	{
		int end = SafeParcelReader.validateObjectHeader(parcel);
		String name = null;
		int count = 0;

		// Fields are read in any order; a missing name stays null and a missing count 0.
		while (parcel.dataPosition() < end)
		{
			int header = SafeParcelReader.readHeader(parcel);
			switch (SafeParcelReader.getFieldId(header))
			{
			case 1:
				name = SafeParcelReader.createString(parcel, header);
				break;
			case 2:
				count = SafeParcelReader.readInt(parcel, header);
				break;
			default:
				SafeParcelReader.skipUnknownField(parcel, header);
			}
		}

		// Fails unless the position is exactly end, so a field that overran the object is not
		// accepted.
		SafeParcelReader.ensureAtEnd(parcel, end);
		return new NamedCount(name, count);
	}

	@Override
	public final NamedCount[] newArray(int size)
	{
		return new NamedCount[size];
	}
}
