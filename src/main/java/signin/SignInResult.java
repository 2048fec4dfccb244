package signin;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

/**
 * Sign-in result carrying a status code and an optional Intent.
 */
public final class SignInResult extends l3.ParcelableBase implements i3.StatusResult
{
	public static final Parcelable.Creator<SignInResult> CREATOR = new SignInResultCreator();
	final int version;
	private int statusCode;
	private Intent intent;

	public SignInResult()
	{
		// Defaults are version 2, status code 0 and no intent.
		this(2, 0, null);
	}

	SignInResult(int version, int statusCode, Intent intent)
	{
		this.version = version;
		this.statusCode = statusCode;
		this.intent = intent;
	}

	@Override
	public final Status getStatus()
	{
		// Only status code 0 maps to Status.s; any other code, negative included, maps to
		// Status.w.
		return (statusCode == 0) ? Status.s : Status.w;
	}

	@Override
	public final void writeToParcel(Parcel dest, int flags)
	{
		// Ids 1 to 3 must match the cases in SignInResultCreator.
		int start = l3.ParcelWriter.beginObject(dest);
		l3.ParcelWriter.writeInt(dest, 1, version);
		l3.ParcelWriter.writeInt(dest, 2, statusCode);
		l3.ParcelWriter.writeParcelable(dest, 3, intent, flags, false);
		l3.ParcelWriter.finishObject(dest, start);
	}
}
