/*
 * Holds a fixed name and count and writes them as one SafeParcel object, with the name as field 1
 * and the count as field 2; CREATOR rebuilds it through NamedCountCreator.
 */
package common;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class NamedCount extends AbstractSafeParcelable
{
	public static final Parcelable.Creator<NamedCount> CREATOR = new NamedCountCreator();
	private final String name;
	private final int count;

	public NamedCount(String name, int count)
	{
		this.name = name;
		this.count = count;
	}

	public final int getCount()
	{
		return count;
	}

	public final String getName()
	{
		return name;
	}

	@Override
	public final void writeToParcel(Parcel dest, int flags)
	{
		// start is kept so finishObjectHeader can fill in the object's size once both fields are
		// written.
		int start = SafeParcelWriter.beginObjectHeader(dest);
		SafeParcelWriter.writeString(dest, 1, name, false);
		SafeParcelWriter.writeInt(dest, 2, count);
		SafeParcelWriter.finishObjectHeader(dest, start);
	}
}
